package quavodex.divebuddy;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a JSON object by HTTP GET. A failed request reads as an empty body, so it ends in the
 * same JSONException as a body that is not JSON.
 */
public class jsonGET {

    public JSONObject jsonURL(String url) throws JSONException {
        StringBuilder body = new StringBuilder();
        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            // Newlines are put back between lines; JSON parsing is not affected by them.
            while ((line = reader.readLine()) != null)
                body.append(line).append('\n');
            reader.close();
        } catch (IOException e) {
            // The error is logged, not rethrown. Whatever was read before the failure is still
            // parsed below.
            Log.e("jsonGET", "Unable to fetch " + url, e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        // Throws JSONException for an empty body, and also for JSON that is not an object, such as
        // an array.
        return new JSONObject(body.toString());
    }
}
