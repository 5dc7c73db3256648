/*
 * Stand-in for the native reader library ("renderer"), which is not rebuilt: reads an EPUB file (zip,
 * META-INF/container.xml, OPF manifest and spine, the plain text of each spine item, the table of contents from the
 * EPUB 3 nav document or the NCX) for the stand-in's documents.
 */
package renderer.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class EpubBook {

    /** A link in a chapter's text: [start, end) of spine item "spine", to a spine position or an outside url */
    static final class Link {
        int spine;
        int start;
        int end;
        Loc target;
        String url;
    }

    static final class TocItem {
        int level;
        String title = "";
        String href;
        Loc target;
    }

    final String title;
    final List<String> texts = new ArrayList<>();
    final List<Link> links = new ArrayList<>();
    final List<TocItem> toc = new ArrayList<>();

    private final List<String> spinePaths = new ArrayList<>();
    private final List<Map<String, Integer>> anchors = new ArrayList<>();

    private static final String BLOCK = " p div h1 h2 h3 h4 h5 h6 li ul ol dl dt dd blockquote pre section article"
            + " header footer nav aside table tr caption figure figcaption hr br body ";
    private static final String SKIPPED = " head script style ";

    /** @throws OpenError with DRM_PROTECTED for an encrypted book, OPEN_FAILED for anything unreadable */
    static EpubBook open(File file) throws OpenError {
        try (ZipFile zip = new ZipFile(file)) {
            if (zip.getEntry("META-INF/encryption.xml") != null || zip.getEntry("META-INF/rights.xml") != null) {
                throw new OpenError(OpenError.DRM_PROTECTED, "encrypted content in " + file);
            }
            return new EpubBook(zip, file);
        } catch (IOException | RuntimeException e) {
            throw new OpenError(OpenError.OPEN_FAILED, file + ": " + e);
        }
    }

    private EpubBook(ZipFile zip, File file) throws IOException {
        final String[] opfPath = {null};
        Markup.parse(read(zip, "META-INF/container.xml"), new Markup.Handler() {
            public void start(String name, Map<String, String> attrs) {
                if (name.equals("rootfile") && opfPath[0] == null) {
                    opfPath[0] = attrs.get("full-path");
                }
            }

            public void end(String name) {
            }

            public void text(String text) {
            }
        });
        if (opfPath[0] == null) {
            throw new IOException("no rootfile");
        }
        final String opf = read(zip, opfPath[0]);
        final String base = folder(opfPath[0]);
        final Map<String, String[]> manifest = new HashMap<>(); // id -> path, media type, properties
        final List<String> spine = new ArrayList<>();
        final String[] ncxId = {null};
        Markup.parse(opf, new Markup.Handler() {
            public void start(String name, Map<String, String> attrs) {
                if (name.equals("item") && attrs.get("id") != null && attrs.get("href") != null) {
                    manifest.put(attrs.get("id"), new String[] {resolve(base, attrs.get("href")),
                            String.valueOf(attrs.get("media-type")), String.valueOf(attrs.get("properties"))});
                } else if (name.equals("itemref") && !"no".equals(attrs.get("linear"))) {
                    spine.add(attrs.get("idref"));
                } else if (name.equals("spine")) {
                    ncxId[0] = attrs.get("toc");
                }
            }

            public void end(String name) {
            }

            public void text(String text) {
            }
        });
        String t = Markup.firstText(opf, "title");
        title = t.isEmpty() ? file.getName() : t;
        for (String idref : spine) {
            String[] item = manifest.get(idref);
            if (item != null) {
                spinePaths.add(item[0]);
                readChapter(read(zip, item[0]), folder(item[0]));
            }
        }
        if (spinePaths.isEmpty()) {
            throw new IOException("empty spine");
        }
        String[] nav = null;
        for (String[] item : manifest.values()) {
            if ((" " + item[2] + " ").contains(" nav ")) {
                nav = item;
            }
        }
        if (nav != null) {
            readNav(read(zip, nav[0]), folder(nav[0]));
        } else {
            String[] ncx = ncxId[0] != null ? manifest.get(ncxId[0]) : null;
            for (String[] item : manifest.values()) {
                if (ncx == null && item[1].equals("application/x-dtbncx+xml")) {
                    ncx = item;
                }
            }
            if (ncx != null) {
                readNcx(read(zip, ncx[0]), folder(ncx[0]));
            }
        }
        for (Link link : links) {
            link.target = target(link.url);
        }
        // links inside the book go to a position, those with a scheme keep their url; others lead nowhere
        links.removeIf(link -> link.target == null && !link.url.contains(":"));
        for (TocItem item : toc) {
            item.target = target(item.href);
        }
        toc.removeIf(item -> item.target == null);
    }

    /** Plain text of one chapter: block elements become line breaks, runs of white space one space */
    private void readChapter(String xhtml, final String folder) {
        final int spine = texts.size();
        final StringBuilder out = new StringBuilder();
        final Map<String, Integer> ids = new HashMap<>();
        final Deque<Link> open = new ArrayDeque<>();
        final boolean[] space = {false};
        final int[] skip = {0};
        Markup.parse(xhtml, new Markup.Handler() {
            public void start(String name, Map<String, String> attrs) {
                if (skip[0] > 0 || SKIPPED.contains(" " + name + " ")) {
                    skip[0]++;
                    return;
                }
                if (BLOCK.contains(" " + name + " ")) {
                    newline();
                }
                int at = out.length() + (space[0] && out.length() > 0 && last() != '\n' ? 1 : 0);
                String id = attrs.containsKey("id") ? attrs.get("id") : attrs.get("name");
                if (id != null) {
                    ids.put(id, at);
                }
                if (name.equals("a")) {
                    Link link = new Link();
                    link.spine = spine;
                    link.start = at;
                    String href = attrs.get("href");
                    link.url = href == null ? null : href.contains(":") ? href
                            : href.startsWith("#") ? spinePaths.get(spine) + href : resolve(folder, href);
                    open.push(link);
                }
            }

            public void end(String name) {
                if (skip[0] > 0) {
                    skip[0]--;
                    return;
                }
                if (BLOCK.contains(" " + name + " ")) {
                    newline();
                }
                if (name.equals("a") && !open.isEmpty()) {
                    Link link = open.pop();
                    link.end = out.length();
                    if (link.url != null && link.end > link.start) {
                        links.add(link);
                    }
                }
            }

            public void text(String text) {
                if (skip[0] > 0) {
                    return;
                }
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (Character.isWhitespace(c) || c == '\u00a0') {
                        space[0] = true;
                    } else {
                        if (space[0] && out.length() > 0 && last() != '\n') {
                            out.append(' ');
                        }
                        space[0] = false;
                        out.append(c);
                    }
                }
            }

            private void newline() {
                if (out.length() > 0 && last() != '\n') {
                    out.append('\n');
                }
                space[0] = false;
            }

            private char last() {
                return out.charAt(out.length() - 1);
            }
        });
        int end = out.length();
        while (end > 0 && out.charAt(end - 1) == '\n') {
            end--;
        }
        texts.add(out.substring(0, end));
        anchors.add(ids);
    }

    /** EPUB 3: the nav element of type toc (else the first nav), one level per nested list */
    private void readNav(String xhtml, final String folder) {
        final List<List<TocItem>> navs = new ArrayList<>();
        final int[] tocNav = {-1};
        final Deque<TocItem> stack = new ArrayDeque<>();
        final int[] lists = {0};
        final boolean[] inNav = {false};
        Markup.parse(xhtml, new Markup.Handler() {
            public void start(String name, Map<String, String> attrs) {
                if (name.equals("nav")) {
                    inNav[0] = true;
                    if (tocNav[0] < 0 && String.valueOf(attrs.get("epub:type")).contains("toc")) {
                        tocNav[0] = navs.size();
                    }
                    navs.add(new ArrayList<TocItem>());
                } else if (inNav[0] && name.equals("ol")) {
                    lists[0]++;
                } else if (inNav[0] && name.equals("li")) {
                    TocItem item = new TocItem();
                    item.level = lists[0];
                    navs.get(navs.size() - 1).add(item);
                    stack.push(item);
                } else if (inNav[0] && name.equals("a") && !stack.isEmpty() && stack.peek().href == null) {
                    stack.peek().href = resolve(folder, String.valueOf(attrs.get("href")));
                }
            }

            public void end(String name) {
                if (name.equals("nav")) {
                    inNav[0] = false;
                } else if (inNav[0] && name.equals("ol")) {
                    lists[0]--;
                } else if (inNav[0] && name.equals("li") && !stack.isEmpty()) {
                    TocItem item = stack.pop();
                    item.title = Markup.collapse(item.title);
                }
            }

            public void text(String text) {
                if (!stack.isEmpty()) {
                    stack.peek().title += text;
                }
            }
        });
        if (!navs.isEmpty()) {
            toc.addAll(navs.get(Math.max(tocNav[0], 0)));
        }
    }

    /** EPUB 2: navMap's navPoints, one level per nesting */
    private void readNcx(String ncx, final String folder) {
        final Deque<TocItem> stack = new ArrayDeque<>();
        final boolean[] label = {false};
        Markup.parse(ncx, new Markup.Handler() {
            public void start(String name, Map<String, String> attrs) {
                if (name.equals("navpoint")) {
                    TocItem item = new TocItem();
                    item.level = stack.size() + 1;
                    toc.add(item);
                    stack.push(item);
                } else if (name.equals("navlabel")) {
                    label[0] = true;
                } else if (name.equals("content") && !stack.isEmpty() && stack.peek().href == null) {
                    stack.peek().href = resolve(folder, String.valueOf(attrs.get("src")));
                }
            }

            public void end(String name) {
                if (name.equals("navpoint") && !stack.isEmpty()) {
                    TocItem item = stack.pop();
                    item.title = Markup.collapse(item.title);
                } else if (name.equals("navlabel")) {
                    label[0] = false;
                }
            }

            public void text(String text) {
                if (label[0] && !stack.isEmpty()) {
                    stack.peek().title += text;
                }
            }
        });
    }

    /** The spine position of "path#fragment", or null outside the spine */
    private Loc target(String href) {
        if (href == null) {
            return null;
        }
        int hash = href.indexOf('#');
        String path = hash >= 0 ? href.substring(0, hash) : href;
        int spine = spinePaths.indexOf(path);
        if (spine < 0) {
            return null;
        }
        Integer offset = hash >= 0 ? anchors.get(spine).get(href.substring(hash + 1)) : null;
        return new Loc(spine, offset == null ? 0 : offset);
    }

    private static String folder(String path) {
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    /** A zip path from a folder and a relative href (percent-decoded, "." and ".." applied); the fragment is kept */
    private static String resolve(String folder, String href) {
        int hash = href.indexOf('#');
        String fragment = hash >= 0 ? href.substring(hash) : "";
        String path = hash >= 0 ? href.substring(0, hash) : href;
        try {
            path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            // keep it as written
        }
        if (path.isEmpty()) {
            return href;
        }
        Deque<String> parts = new ArrayDeque<>();
        for (String part : (path.startsWith("/") ? path.substring(1) : folder + path).split("/")) {
            if (part.equals("..")) {
                parts.pollLast();
            } else if (!part.isEmpty() && !part.equals(".")) {
                parts.addLast(part);
            }
        }
        return String.join("/", parts) + fragment;
    }

    private static String read(ZipFile zip, String path) throws IOException {
        ZipEntry entry = zip.getEntry(path);
        if (entry == null) {
            throw new IOException("missing " + path);
        }
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
