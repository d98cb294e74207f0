package quavodex.divebuddy;

/**
 * Small helpers shared by the screens.
 */
public class essentialFunctions {

    /** Joins items with ";", item i first and the others in their order. */
    public static String toFront(String[] items, int i) {
        // Example: items {"a","b","c"} with i 1 give "b;a;c". An i outside the array throws
        // ArrayIndexOutOfBoundsException.
        String joined = items[i];

        for (int j = 0; j < items.length; j++) {
            if (j != i)
                joined = joined + ";" + items[j];
        }

        return joined;
    }
}
