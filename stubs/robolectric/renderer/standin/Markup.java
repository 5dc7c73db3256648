/*
 * Stand-in for the native reader library ("renderer", System.loadLibrary in renderer.impl.RMSDKLoader), which is not
 * rebuilt: a small XML/XHTML tokenizer for the stand-in's EPUB reading (container.xml, OPF, NCX, nav, chapters).
 */
package renderer.standin;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Markup {

    interface Handler {
        /** name: local name in lower case; attrs: attribute names as written, in lower case */
        void start(String name, Map<String, String> attrs);

        void end(String name);

        void text(String text);
    }

    private static final Pattern NAME = Pattern.compile("^\\s*([^\\s/>]+)");
    private static final Pattern ATTR = Pattern.compile("([^\\s=/>]+)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)");
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");
    private static final Map<String, String> NAMED = new HashMap<>();
    static {
        String[] pairs = {"lt", "<", "gt", ">", "amp", "&", "quot", "\"", "apos", "'", "nbsp", "\u00a0",
                "mdash", "\u2014", "ndash", "\u2013", "hellip", "\u2026", "lsquo", "\u2018", "rsquo", "\u2019",
                "ldquo", "\u201c", "rdquo", "\u201d"};
        for (int i = 0; i < pairs.length; i += 2) {
            NAMED.put(pairs[i], pairs[i + 1]);
        }
    }
    private static final String VOID = " br hr img meta link input col area base wbr source ";

    private Markup() {
    }

    static void parse(String s, Handler h) {
        int i = 0;
        final int n = s.length();
        while (i < n) {
            int lt = s.indexOf('<', i);
            if (lt < 0) {
                h.text(decode(s.substring(i)));
                return;
            }
            if (lt > i) {
                h.text(decode(s.substring(i, lt)));
            }
            if (s.startsWith("<!--", lt)) {
                i = after(s, "-->", lt);
            } else if (s.startsWith("<![CDATA[", lt)) {
                int e = s.indexOf("]]>", lt);
                h.text(s.substring(lt + 9, e < 0 ? n : e));
                i = e < 0 ? n : e + 3;
            } else if (s.startsWith("<?", lt)) {
                i = after(s, "?>", lt);
            } else if (s.startsWith("<!", lt)) {
                // a declaration; an internal subset in [...] may hold '>'
                int bracket = s.indexOf('[', lt);
                int gt = s.indexOf('>', lt);
                i = bracket >= 0 && bracket < gt ? after(s, "]>", lt) : after(s, ">", lt);
            } else {
                int gt = tagEnd(s, lt);
                String tag = s.substring(lt + 1, gt);
                i = Math.min(n, gt + 1);
                if (tag.startsWith("/")) {
                    h.end(local(tag.substring(1).trim()));
                    continue;
                }
                Matcher m = NAME.matcher(tag);
                if (!m.find()) {
                    continue;
                }
                String name = local(m.group(1));
                Map<String, String> attrs = new HashMap<>();
                Matcher a = ATTR.matcher(tag.substring(m.end()));
                while (a.find()) {
                    String v = a.group(2);
                    if (v.startsWith("\"") || v.startsWith("'")) {
                        v = v.substring(1, v.length() - 1);
                    }
                    attrs.put(a.group(1).toLowerCase(), decode(v));
                }
                h.start(name, attrs);
                if (tag.endsWith("/") || VOID.contains(" " + name + " ")) {
                    h.end(name);
                }
            }
        }
    }

    /** Collects the text of every element with the given local name, in document order */
    static String firstText(String s, final String element) {
        final StringBuilder out = new StringBuilder();
        final int[] depth = {0, 0};
        parse(s, new Handler() {
            public void start(String name, Map<String, String> attrs) {
                if (name.equals(element) && depth[1] == 0) {
                    depth[0]++;
                }
            }

            public void end(String name) {
                if (name.equals(element) && depth[0] > 0 && --depth[0] == 0) {
                    depth[1] = 1;
                }
            }

            public void text(String text) {
                if (depth[0] > 0) {
                    out.append(text);
                }
            }
        });
        return collapse(out.toString());
    }

    static String collapse(String s) {
        return s.replaceAll("[\\s\u00a0]+", " ").trim();
    }

    static String local(String name) {
        int colon = name.indexOf(':');
        return (colon >= 0 ? name.substring(colon + 1) : name).toLowerCase();
    }

    static String decode(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        Matcher m = ENTITY.matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String r;
            try {
                if (e.startsWith("#x")) {
                    r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
                } else if (e.startsWith("#")) {
                    r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
                } else {
                    r = NAMED.getOrDefault(e, m.group());
                }
            } catch (IllegalArgumentException bad) {
                r = m.group();
            }
            m.appendReplacement(out, Matcher.quoteReplacement(r));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static int after(String s, String end, int from) {
        int e = s.indexOf(end, from);
        return e < 0 ? s.length() : e + end.length();
    }

    private static int tagEnd(String s, int lt) {
        char quote = 0;
        for (int i = lt + 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i;
            }
        }
        return s.length();
    }
}
