/*
 * Stand-in for the native reader library ("renderer"), which is not rebuilt: reads a PDF's page count and the size
 * of its first page (in points) from the file: objects (also those in compressed object streams), the trailer's
 * /Root, the catalog's /Pages, its /Count and the first page's /MediaBox (inherited or its own). No text, no drawing.
 */
package renderer.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

final class PdfBook {

    private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b");
    private static final Pattern TYPE_PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
    private static final Pattern KID = Pattern.compile("/Kids\\s*\\[\\s*(\\d+)\\s+\\d+\\s+R");

    final int pageCount;
    final int width;
    final int height;

    static PdfBook open(File file) throws OpenError {
        String s;
        try {
            s = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new OpenError(OpenError.OPEN_FAILED, file + ": " + e);
        }
        int header = s.indexOf("%PDF-");
        if (header < 0 || header > 1024) {
            throw new OpenError(OpenError.OPEN_FAILED, file + " is no PDF");
        }
        return new PdfBook(s, file);
    }

    private PdfBook(String s, File file) throws OpenError {
        Map<Integer, String> objects = new HashMap<>();
        Matcher m = OBJ.matcher(s);
        String xref = null;
        for (int from = 0; m.find(from); ) {
            int end = s.indexOf("endobj", m.end());
            String body = s.substring(m.end(), end < 0 ? s.length() : end);
            objects.put(Integer.parseInt(m.group(1)), body); // a later (updated) object replaces an earlier one
            if (body.contains("/ObjStm")) {
                unpack(body, objects);
            } else if (body.matches("(?s)\\s*<<.*/Type\\s*/XRef.*")) {
                xref = body;
            }
            from = end < 0 ? s.length() : end;
        }
        int trailerAt = s.lastIndexOf("trailer");
        String trailer = trailerAt >= 0 ? s.substring(trailerAt) : xref;
        if (trailer == null) {
            throw new OpenError(OpenError.OPEN_FAILED, file + " has no trailer");
        }
        if (trailer.contains("/Encrypt")) {
            throw new OpenError(OpenError.DRM_PROTECTED, file + " is encrypted");
        }
        String node = objects.get(ref(objects.get(ref(trailer, "Root")), "Pages"));
        int count = node == null ? -1 : number(node, "Count");
        float[] box = null;
        for (int depth = 0; node != null && depth < 64; depth++) {
            Matcher b = MEDIA_BOX.matcher(node);
            if (b.find()) {
                box = new float[] {Float.parseFloat(b.group(1)), Float.parseFloat(b.group(2)),
                        Float.parseFloat(b.group(3)), Float.parseFloat(b.group(4))};
            }
            Matcher kid = KID.matcher(node);
            node = kid.find() ? objects.get(Integer.parseInt(kid.group(1))) : null;
        }
        if (count <= 0) {
            // no usable page tree: count the page objects
            count = 0;
            for (String body : objects.values()) {
                Matcher p = TYPE_PAGE.matcher(body);
                while (p.find()) {
                    count++;
                }
            }
        }
        if (count <= 0) {
            throw new OpenError(OpenError.OPEN_FAILED, file + " has no pages");
        }
        pageCount = count;
        width = box == null ? 612 : Math.round(Math.abs(box[2] - box[0]));
        height = box == null ? 792 : Math.round(Math.abs(box[3] - box[1]));
    }

    /** Adds the objects of a compressed object stream (/N objects, their bodies from /First on) */
    private static void unpack(String body, Map<Integer, String> objects) {
        int stream = body.indexOf("stream");
        if (stream < 0 || !body.contains("/FlateDecode")) {
            return;
        }
        int start = stream + 6;
        start += body.startsWith("\r\n", start) ? 2 : body.startsWith("\n", start) ? 1 : 0;
        byte[] raw = body.substring(start).getBytes(StandardCharsets.ISO_8859_1);
        Inflater inflater = new Inflater();
        inflater.setInput(raw);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            return;
        } finally {
            inflater.end();
        }
        String data = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        int n = number(body, "N");
        int first = number(body, "First");
        if (n <= 0 || first <= 0 || first > data.length()) {
            return;
        }
        String[] head = data.substring(0, first).trim().split("\\s+");
        for (int i = 0; i < n && 2 * i + 1 < head.length; i++) {
            int from = first + Integer.parseInt(head[2 * i + 1]);
            int to = 2 * i + 3 < head.length ? first + Integer.parseInt(head[2 * i + 3]) : data.length();
            if (from <= to && to <= data.length()) {
                objects.putIfAbsent(Integer.parseInt(head[2 * i]), data.substring(from, to));
            }
        }
    }

    private static int ref(String body, String key) {
        Matcher m = body == null ? null : Pattern.compile("/" + key + "\\s+(\\d+)\\s+\\d+\\s+R").matcher(body);
        return m != null && m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    private static int number(String body, String key) {
        Matcher m = Pattern.compile("/" + key + "\\s+(\\d+)").matcher(body);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }
}
