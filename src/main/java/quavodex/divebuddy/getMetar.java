package quavodex.divebuddy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches METARs from the aviation weather service in its CSV format: a few status lines, the
 * column header line (starting with raw_text), then one report a line. Returns the reports.
 */
public class getMetar {

    /**
     * Returns an empty list when the response has no line starting with "raw_text,".
     */
    public ArrayList<String> metarCSV(String url) throws IOException {
        ArrayList<String> metars = new ArrayList<String>();

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // 15 seconds each to connect and to read. A timeout reaches the caller as an IOException.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            boolean data = false;
            String line;

            while ((line = reader.readLine()) != null) {
                // Everything up to and including the header line is skipped, and so are blank
                // lines after it.
                if (data && line.trim().length() > 0)
                    metars.add(line);
                else if (line.startsWith("raw_text,"))
                    data = true;
            }
            reader.close();
        } finally {
            conn.disconnect();
        }

        return metars;
    }
}
