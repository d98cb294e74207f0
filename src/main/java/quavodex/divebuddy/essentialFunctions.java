package quavodex.divebuddy;

// SCAFFOLD: to be written
public class essentialFunctions {
    public static String toFront(String[] items, int i) {
        return null;
    }
}
