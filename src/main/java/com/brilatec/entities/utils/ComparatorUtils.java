package com.brilatec.entities.utils;

public class ComparatorUtils {

    /**
     * Case-insensitive comparison in which null or empty strings sort after any text. For example,
     * compare("b", "") gives -1 and compare("", null) gives 0.
     */
    public static int compare(String s1, String s2) {

        String o1 = null;
        String o2 = null;

        if (s1 != null && s1.length() != 0)
            o1 = s1.toLowerCase();
        if (s2 != null && s2.length() != 0)
            o2 = s2.toLowerCase();

        if (o1 == null && o2 == null)
            return 0;
        else if (o1 == null && o2 != null)
            return 1;
        else if (o2 == null && o1 != null)
            return -1;
        else
            return o1.compareTo(o2);
    }

    public static int compare(int s1, int s2) {

        int o1 = s1;
        int o2 = s2;

        // -1 and 0 count as unset and sort last. For example, compare(5, 0) is 5 - MAX_VALUE,
        // which is negative, so 5 comes first.
        if (s1 == -1 || s1 == 0)
            o1 = Integer.MAX_VALUE;
        if (s2 == -1 || s2 == 0)
            o2 = Integer.MAX_VALUE;

        return o1 - o2;
    }

    public static int compare(double s1, double s2) {

        double o1 = s1;
        double o2 = s2;

        // Here only -1 counts as unset, and 0 is kept as a real value. The result is reduced to
        // its sign.
        if (s1 == -1)
            o1 = Integer.MAX_VALUE;
        if (s2 == -1)
            o2 = Integer.MAX_VALUE;

        double diff = o1 - o2;

        if (diff == 0) {
            return 0;
        } else if (diff > 0) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Compares two date instances, later dates first. Missing dates count as the earliest.
     *
     * @param date1 The first date.
     * @param date2 The second date.
     *
     * @return 0 if equal, 1 if date2 is greater than date1, else -1
     */
    public static int compareDates(Long date1, Long date2) {

        // Mapping null to Long.MIN_VALUE puts missing dates last in this descending order.
        Long d1 = date1 != null ? date1 : Long.MIN_VALUE;
        Long d2 = date2 != null ? date2 : Long.MIN_VALUE;

        //Using compareTo delivers the expected results also for negative values!
        return d2.compareTo(d1);
    }

    /**
     * Compares two date instances.
     *
     * @param date1 The first date.
     * @param date2 The second date.
     * @param inverse Whether the order of the arguments is swapped.
     *
     * @return the result of {@link #compareDates(Long, Long)}, with swapped arguments if {@code inverse} is set
     */
    public static int compareDates(Long date1, Long date2, boolean inverse) {
        return !inverse ? compareDates(date1, date2) : compareDates(date2, date1);
    }
}
