// Stand-in for the two weather services the Weather screen calls, which can't be reached here:
// Weather Underground's JSON API (geolookup and conditions; queries LAT,LON, pws:ID and place
// paths such as US/CA/San_Francisco or UK/London) and the aviation weather service's METAR CSV
// (adds/dataserver_current/httpparam with radialDistance=MILES;LON,LAT).
// The app reaches it as its HTTP proxy (http.proxyHost/http.proxyPort), so requests arrive with
// absolute URLs. Answers are worked out from the data files in stubs/weather/: places.csv (towns
// and cities), stations.csv (personal weather stations with their latest observation) and
// metars.csv (latest report per airport, in the METAR service's CSV columns). hoursBeforeNow is
// not applied: each airport's row is taken as its latest report.
// Run from the project root: java stubs/weather/java/standin/WeatherStandIn.java PORT [DATA_DIR]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class WeatherStandIn {

    static final String[] COMPASS = {"North", "NNE", "NE", "ENE", "East", "ESE", "SE", "SSE",
            "South", "SSW", "SW", "WSW", "West", "WNW", "NW", "NNW"};

    final List<Map<String, String>> places;
    final List<Map<String, String>> stations;
    final List<String> metarLines;

    WeatherStandIn(String dir) throws IOException {
        places = table(dir + "/places.csv");
        stations = table(dir + "/stations.csv");
        metarLines = lines(dir + "/metars.csv");
    }

    /** Starts the stand-in on 127.0.0.1:port (0 picks a free port); data files from dir. */
    public static HttpServer start(int port, String dir) throws IOException {
        final WeatherStandIn data = new WeatherStandIn(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> data.answer(ex));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/weather");
        System.out.println("Weather stand-in: proxy 127.0.0.1:" + server.getAddress().getPort());
    }

    /** The file's lines, less blank ones and "#" comments. */
    static List<String> lines(String file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("#")) lines.add(line);
        return lines;
    }

    static List<Map<String, String>> table(String file) throws IOException {
        List<String> lines = lines(file);
        String[] head = lines.get(0).split(",");
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split(",", -1);
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < head.length; i++) row.put(head[i], cells[i]);
            rows.add(row);
        }
        return rows;
    }

    void answer(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost();
        if (host == null) host = ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
        String path = uri.getPath();
        int code = 200;
        String type = "application/json";
        String body;
        if (host.equals("api.wunderground.com") && path.startsWith("/api/") && path.contains("/q/")) {
            body = wunderground(path);
        } else if (host.equals("aviationweather.gov") && path.equals("/adds/dataserver_current/httpparam")) {
            type = "text/plain";
            body = metars(uri.getRawQuery());
        } else {
            code = 404;
            type = "text/plain";
            body = "Not found: " + uri + "\n";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- Weather Underground: /api/KEY/FEATURE[/FEATURE]/q/QUERY.json

    String wunderground(String path) {
        int q = path.indexOf("/q/");
        // The key segment, head[0], is never checked, so any key is accepted, unlike Weather
        // Underground's API, which answers an unknown key with an error.
        String[] head = path.substring(5, q).split("/");
        String query = path.substring(q + 3).replaceAll("\\.json$", "");

        Map<String, String> station = null;
        Map<String, String> place;
        double lat, lon;
        if (query.startsWith("pws:")) {
            station = find(stations, "id", query.substring(4));
            if (station == null) return error("Station:OFFLINE", "The station you're looking for either doesn't exist or is simply offline right now.");
            lat = num(station, "lat");
            lon = num(station, "lon");
            place = nearest(places, lat, lon);
        } else if (query.matches("-?[0-9.]+,-?[0-9.]+")) {
            lat = Double.parseDouble(query.split(",")[0]);
            lon = Double.parseDouble(query.split(",")[1]);
            place = nearest(places, lat, lon);
        } else {
            place = placeByPath(query.replace('_', ' ').split("/"));
            if (place == null) return error("querynotfound", "No cities match your search query");
            lat = num(place, "lat");
            lon = num(place, "lon");
        }

        Map<String, Object> features = new LinkedHashMap<>();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("response", obj("version", "0.1", "termsofService", "http://www.wunderground.com/weather/api/d/terms.html", "features", features));
        for (int i = 1; i < head.length; i++) {
            if (head[i].equals("geolookup")) {
                out.put("location", geolookup(place, lat, lon));
            } else if (head[i].equals("conditions")) {
                out.put("current_observation", conditions(place, station != null ? station : nearest(stations, lat, lon)));
            } else {
                return error("unknownfeature", "");
            }
            features.put(head[i], 1);
        }
        return json(out);
    }

    Map<String, String> placeByPath(String[] parts) {
        for (Map<String, String> p : places) {
            boolean match = p.get("city").equalsIgnoreCase(parts[parts.length - 1].trim());
            for (int i = 0; match && i < parts.length - 1; i++) {
                String part = parts[i].trim();
                match = part.equalsIgnoreCase(p.get("state")) || part.equalsIgnoreCase(p.get("state_name"))
                        || part.equalsIgnoreCase(p.get("country")) || part.equalsIgnoreCase(p.get("country_name"));
            }
            if (match) return p;
        }
        return null;
    }

    Map<String, Object> geolookup(Map<String, String> place, double lat, double lon) {
        boolean us = place.get("country").equals("US");
        String page = place.get("country") + "/" + (us ? place.get("state") + "/" : "") + place.get("city").replace(' ', '_') + ".html";

        List<Object> airports = new ArrayList<>();
        for (String[] m : metarsWithin(50, lat, lon))
            airports.add(obj("icao", m[1], "lat", m[3], "lon", m[4]));

        List<Object> pws = new ArrayList<>();
        List<Map<String, String>> byDistance = new ArrayList<>(stations);
        byDistance.sort(Comparator.comparingDouble(s -> miles(lat, lon, num(s, "lat"), num(s, "lon"))));
        for (Map<String, String> s : byDistance.subList(0, Math.min(5, byDistance.size()))) {
            double mi = miles(lat, lon, num(s, "lat"), num(s, "lon"));
            pws.add(obj("neighborhood", s.get("neighborhood"), "city", s.get("city"), "state", s.get("state_name"),
                    "country", s.get("country"), "id", s.get("id"), "lat", num(s, "lat"), "lon", num(s, "lon"),
                    "distance_km", (int) Math.round(mi * 1.609344), "distance_mi", (int) Math.round(mi)));
        }

        return obj("type", "CITY", "country", place.get("country"), "country_name", place.get("country_name"),
                "state", place.get("state"), "city", place.get("city"), "lat", place.get("lat"), "lon", place.get("lon"),
                "zip", place.get("zip"), "requesturl", page, "wuiurl", "http://www.wunderground.com/" + page,
                "nearby_weather_stations", obj("airport", obj("station", airports), "pws", obj("station", pws)));
    }

    Map<String, Object> conditions(Map<String, String> place, Map<String, String> s) {
        String city = place.get("city");
        String state = place.get("state").isEmpty() ? place.get("country_name") : place.get("state");
        Map<String, Object> display = obj("full", city + ", " + state, "city", city, "state", place.get("state"),
                "state_name", place.get("state_name"), "country", place.get("country"), "zip", place.get("zip"),
                "latitude", place.get("lat"), "longitude", place.get("lon"));
        Map<String, Object> observed = obj("full", s.get("neighborhood") + ", " + s.get("city") + ", " + s.get("state_name"),
                "city", s.get("neighborhood") + ", " + s.get("city"), "state", s.get("state_name"), "country", s.get("country"),
                "latitude", s.get("lat"), "longitude", s.get("lon"), "elevation", s.get("elevation_ft") + " ft");

        LocalDateTime time = LocalDateTime.parse(s.get("observed").replace(' ', 'T'));
        boolean night = time.getHour() < 6 || time.getHour() >= 20;
        String icon = (night ? "nt_" : "") + s.get("icon");
        double tempF = num(s, "temp_f");
        int degrees = Integer.parseInt(s.get("wind_degrees"));

        return obj("display_location", display, "observation_location", observed, "station_id", s.get("id"),
                "observation_time", "Last Updated on " + time.format(DateTimeFormatter.ofPattern("MMMM d, h:mm a", Locale.US)) + " " + s.get("tz"),
                "weather", s.get("weather"), "temp_f", tempF, "temp_c", Math.round((tempF - 32) / 1.8 * 10) / 10.0,
                "wind_dir", COMPASS[(int) Math.round(degrees / 22.5) % 16], "wind_degrees", degrees,
                "wind_mph", num(s, "wind_mph"), "wind_gust_mph", s.get("wind_gust_mph"),
                "icon", icon, "icon_url", "http://icons.wxug.com/i/c/k/" + icon + ".gif");
    }

    String error(String type, String description) {
        return json(obj("response", obj("version", "0.1", "features", obj(),
                "error", obj("type", type, "description", description))));
    }

    // ---- METAR CSV: dataSource=metars&requestType=retrieve&format=csv&radialDistance=MILES;LON,LAT

    String metars(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String radial = params.get("radialDistance");
        if (!"metars".equals(params.get("dataSource")) || !"retrieve".equals(params.get("requestType"))
                || !"csv".equals(params.get("format")) || radial == null || !radial.matches("[0-9.]+;-?[0-9.]+,-?[0-9.]+")) {
            return "Query must contain dataSource=metars, requestType=retrieve, format=csv and radialDistance=MILES;LON,LAT\n";
        }
        double radius = Double.parseDouble(radial.split(";")[0]);
        String[] point = radial.split(";")[1].split(",");
        List<String[]> found = metarsWithin(radius, Double.parseDouble(point[1]), Double.parseDouble(point[0]));

        // The timing line is always a fixed "1 ms", unlike the aviation weather service, which
        // reports the time it actually took to answer.
        StringBuilder out = new StringBuilder("No errors\nNo warnings\n1 ms\ndata source=metars\n");
        out.append(found.size()).append(" results\n").append(metarLines.get(0)).append('\n');
        for (String[] row : found) out.append(String.join(",", row)).append('\n');
        return out.toString();
    }

    List<String[]> metarsWithin(double radius, double lat, double lon) {
        List<String[]> found = new ArrayList<>();
        for (String line : metarLines.subList(1, metarLines.size())) {
            String[] row = line.split(",", -1);
            if (row.length > 4 && miles(lat, lon, Double.parseDouble(row[3]), Double.parseDouble(row[4])) <= radius)
                found.add(row);
        }
        return found;
    }

    // ---- helpers

    static double num(Map<String, String> row, String key) {
        return Double.parseDouble(row.get(key));
    }

    static Map<String, String> find(List<Map<String, String>> rows, String key, String value) {
        for (Map<String, String> row : rows) if (row.get(key).equalsIgnoreCase(value)) return row;
        return null;
    }

    static Map<String, String> nearest(List<Map<String, String>> rows, double lat, double lon) {
        Map<String, String> best = null;
        double bestMiles = Double.MAX_VALUE;
        for (Map<String, String> row : rows) {
            double d = miles(lat, lon, num(row, "lat"), num(row, "lon"));
            if (d < bestMiles) { bestMiles = d; best = row; }
        }
        return best;
    }

    /** Great-circle distance in statute miles. */
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(a));
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static String json(Object v) {
        if (v instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
                b.append(b.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            return b.append('}').toString();
        }
        if (v instanceof List) {
            StringBuilder b = new StringBuilder("[");
            for (Object o : (List<?>) v) b.append(b.length() > 1 ? "," : "").append(json(o));
            return b.append(']').toString();
        }
        if (v instanceof Number) return v.toString();
        return "\"" + String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
