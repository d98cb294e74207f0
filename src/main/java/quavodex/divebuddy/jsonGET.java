package quavodex.divebuddy;

import org.json.JSONException;
import org.json.JSONObject;

// SCAFFOLD: to be written
public class jsonGET {
    public JSONObject jsonURL(String url) throws JSONException {
        return null;
    }
}
