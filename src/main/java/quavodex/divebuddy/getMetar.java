package quavodex.divebuddy;

import java.util.ArrayList;

// SCAFFOLD: to be written
public class getMetar {
    public ArrayList<String> metarCSV(String url) {
        return null;
    }
}
