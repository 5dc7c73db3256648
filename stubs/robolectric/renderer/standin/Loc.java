/*
 * Stand-in for the native reader library ("renderer"), which is not rebuilt: a position in an EPUB (spine item and
 * character offset in its plain text), written as the location strings the app stores for bookmarks, highlights and
 * the last read position: "standin:<spine>:<offset>".
 */
package renderer.standin;

final class Loc implements Comparable<Loc> {

    private static final String PREFIX = "standin:";

    final int spine;
    final int offset;

    Loc(int spine, int offset) {
        this.spine = spine;
        this.offset = offset;
    }

    /** null for anything that is not a location string */
    static Loc parse(String s) {
        if (s == null || !s.startsWith(PREFIX)) {
            return null;
        }
        String[] parts = s.substring(PREFIX.length()).split(":");
        try {
            return parts.length == 2 ? new Loc(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public int compareTo(Loc other) {
        return spine != other.spine ? Integer.compare(spine, other.spine) : Integer.compare(offset, other.offset);
    }

    @Override
    public String toString() {
        return PREFIX + spine + ":" + offset;
    }
}
