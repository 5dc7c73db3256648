/*
 * Expands {@name} placeholders in text into the string resources with those names, either in a raw
 * string or directly in a TextView's current text.
 */
package com.brilatec.android.util.ui;

import android.content.Context;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateHelper {

    private TemplateHelper() {
        throw new AssertionError();
    }

    // Replaces every {@name} placeholder with the string resource of that name.
    public static String replaceString(Context context, String raw) {
        Map<String, Integer> templates = new HashMap<String, Integer>();
        // Names may hold only letters and underscores and may be empty; for "Hi {@app_name}",
        // group 1 is app_name and group 0 is the whole placeholder.
        String pattern = "\\{@([A-Za-z_]*)\\}";
        Pattern p = Pattern.compile(pattern);
        Matcher matcher = p.matcher(raw);
        while (matcher.find()) {
            String resName = matcher.group(1);
            int id = AndroidUtil.getIdentifierFromR(context, "string", resName);
            // Keyed by the full placeholder, so a name used several times is looked up once;
            // String.replace then swaps every occurrence of it.
            templates.put(matcher.group(0), id);
            System.out.println(resName);
        }

        String result = raw;
        for (String r : templates.keySet()) {
            result = result.replace(r, context.getString(templates.get(r)));
        }
        return result;
    }

    /**
     * Overwrites the view's text with the expanded plain string, so any spans in the original text
     * are lost.
     */
    public static void replaceTextInView(TextView view) {
        String raw = view.getText().toString();
        String result = replaceString(view.getContext(), raw);
        view.setText(result);
    }
}
