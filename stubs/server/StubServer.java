// Stand-in for the app's outside servers, written from the app's callers: the Birdata web API
// (/api and the site pages it links to: quiz, share links, delete-account), the sign-in (OIDC)
// server (/oidc), the Google Places web service (/places) and the map tile server (/tiles).
// It works on its own small in-memory data, seeded at start. JDK only:
//   java stubs/server/StubServer.java [port]        (binds 127.0.0.1, default port 8765)
// Settings (system property or environment variable):
//   birdata.stub.tokenLifetime / BIRDATA_STUB_TOKEN_LIFETIME  access token lifetime, s (3600)
//   birdata.stub.data / BIRDATA_STUB_DATA  folder holding the downloadable files
//     ({layer}.sqlite, {layer}-tiles.sqlite, range-tiles-simple.sqlite; stubs/server/data holds
//     them, made from the same sites as below); without it they are 404.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class StubServer {

    // ---------------------------------------------------------------- JSON (minimal)

    static Object parseJSON(String s) {
        JsonReader r = new JsonReader(s);
        Object v = r.value();
        if (r.skip() != s.length()) throw new IllegalArgumentException("Trailing characters in JSON");
        return v;
    }

    static final class JsonReader {
        final String s; int p;
        JsonReader(String s) { this.s = s; }
        int skip() { while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++; return p; }
        char next() { skip(); if (p >= s.length()) throw new IllegalArgumentException("Unexpected end of JSON"); return s.charAt(p++); }
        void expect(char c) { if (next() != c) throw new IllegalArgumentException("Expected '" + c + "' at " + (p - 1) + " in JSON"); }

        Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                if (skip() < s.length() && s.charAt(p) == '}') { p++; return m; }
                do { expect('"'); p--; String k = (String) value(); expect(':'); m.put(k, value()); } while (next() == ',');
                if (s.charAt(p - 1) != '}') throw new IllegalArgumentException("Expected '}' in JSON");
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                if (skip() < s.length() && s.charAt(p) == ']') { p++; return l; }
                do l.add(value()); while (next() == ',');
                if (s.charAt(p - 1) != ']') throw new IllegalArgumentException("Expected ']' in JSON");
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (char d = s.charAt(p++); d != '"'; d = s.charAt(p++)) {
                    if (d != '\\') { b.append(d); continue; }
                    char e = s.charAt(p++);
                    if (e == 'u') { b.append((char) Integer.parseInt(s.substring(p, p + 4), 16)); p += 4; }
                    else b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                }
                return b.toString();
            }
            for (Object[] word : new Object[][]{{"true", true}, {"false", false}, {"null", null}})
                if (s.startsWith((String) word[0], p - 1)) { p += ((String) word[0]).length() - 1; return word[1]; }
            int start = --p;
            while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0) p++;
            String n = s.substring(start, p);
            if (n.isEmpty()) throw new IllegalArgumentException("Unexpected character in JSON at " + start);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }
    }

    static String toJSON(Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
        if (o instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            ((Map<?, ?>) o).forEach((k, v) -> j.add(toJSON(String.valueOf(k)) + ":" + toJSON(v)));
            return j.toString();
        }
        if (o instanceof Collection) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            ((Collection<?>) o).forEach(v -> j.add(toJSON(v)));
            return j.toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : o.toString().toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c == '\n' ? "\\n" : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : null; }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    static double num(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof String) return Double.parseDouble((String) o);
        throw new HttpError(400, "Expected a number, got " + o);
    }

    static long lng(Object o, long dflt) { return o == null ? dflt : (long) num(o); }

    @SuppressWarnings("unchecked")
    static <T> T deepCopy(T o) { return (T) parseJSON(toJSON(o)); }

    // ---------------------------------------------------------------- data

    static class User {
        int id; String username, password, givenName, familyName, email, features;
        boolean admin; List<Object> permissions, programs;
        Map<String, Object> json() {
            return obj("id", id, "sub", String.valueOf(id), "username", username, "email", email,
                "given_name", givenName, "family_name", familyName, "full_name", givenName + " " + familyName,
                "features", features, "is_administrator", admin, "permissions", permissions, "programs", programs);
        }
    }
    record AuthCode(int userId, String clientId, String redirectUri, String challenge, long expires) {}
    record Token(int userId, String clientId, long expires) {}
    static class Point { long id; int userId; Map<String, Object> json; }
    static class Survey { long id; int userId; long pointId; String shareToken; Map<String, Object> json; }
    record Site(int id, String name, String layer, double[][] ring, Map<String, Object> metadata) {
        Map<String, Object> json() {
            double[] b = bbox(ring);
            return obj("id", id, "name", name, "layer", layer, "metadata", metadata,
                "bounds", obj("minx", b[0], "miny", b[1], "maxx", b[2], "maxy", b[3]));
        }
    }
    record Territory(int id, String name, double lat, double lon) {}
    static class Upload { String uuid, localUuid, contentType, filename; int userId; byte[] data; boolean complete; }
    record Question(String text, List<String> options, int answer) {}
    record Quiz(String title, List<Question> questions) {}
    record QuizResult(int userId, String quiz, boolean passed, int score, String completedAt) {}
    record Place(String id, String name, String kind, double lat, double lng, double halfSize) {}
    record Location(String name, String type, double lat, double lon, double halfSize) {}

    static final Object LOCK = new Object();
    static final SecureRandom RANDOM = new SecureRandom();
    static final String CLIENT_ID = "birdata-android";
    static final Set<String> REDIRECT_URIS = Set.of("birdata-auth://callback");
    static final Set<String> PRIVATE_LAYERS = Set.of("swp", "egnb", "bof", "obp");
    static final Set<String> LAYERS = Set.of("bnb", "swp", "egnb", "bof", "cnb", "obp");
    static final Set<String> STANDARD_SURVEY_TYPES = Set.of("2_ha_search", "area_search_within_500_m", "area_search_within_5_km", "5_min_point_search");

    static long tokenLifetime = Long.parseLong(setting("birdata.stub.tokenLifetime", "BIRDATA_STUB_TOKEN_LIFETIME", "3600"));
    static String dataDir = setting("birdata.stub.data", "BIRDATA_STUB_DATA", null);

    static final Map<Integer, User> users = new LinkedHashMap<>();
    static final Map<String, AuthCode> codes = new HashMap<>();
    static final Map<String, Token> accessTokens = new HashMap<>();
    static final Map<String, Token> refreshTokens = new HashMap<>();
    static final Map<String, Integer> cookieburras = new HashMap<>();
    static final Map<Long, Point> points = new LinkedHashMap<>();
    static final Map<Long, Survey> surveys = new LinkedHashMap<>();
    static final Map<String, Upload> uploads = new HashMap<>();
    static final List<QuizResult> quizResults = new ArrayList<>();
    static final List<Site> sites = new ArrayList<>();
    static final List<Site> areas = new ArrayList<>();
    static final List<Territory> territories = new ArrayList<>();
    static final Map<String, Quiz> quizzes = new LinkedHashMap<>();
    static final List<Map<String, Object>> messages = new ArrayList<>();
    static final List<Place> places = new ArrayList<>();
    static final List<Location> gazetteer = new ArrayList<>();
    static long nextId = 1000;

    static String setting(String prop, String env, String dflt) {
        String v = System.getProperty(prop);
        if (v == null) v = System.getenv(env);
        return v == null ? dflt : v;
    }

    static String randomToken() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static double[][] rect(double minLon, double minLat, double maxLon, double maxLat) {
        return new double[][]{{minLon, minLat}, {maxLon, minLat}, {maxLon, maxLat}, {minLon, maxLat}, {minLon, minLat}};
    }

    static void seed() {
        User demo = new User();
        demo.id = 1; demo.username = "demo"; demo.password = "demo"; demo.givenName = "Demo"; demo.familyName = "Birder";
        demo.email = "demo@example.org"; demo.features = "offline_maps"; demo.admin = false;
        demo.permissions = new ArrayList<>(List.of(obj("type", "program", "program", "cnb"), obj("type", "program", "program", "egnb"),
            obj("type", "program", "program", "obp"), obj("type", "program", "program", "sop", "role", "participant")));
        demo.programs = new ArrayList<>(List.of("bof"));
        User alex = new User();
        alex.id = 2; alex.username = "alex"; alex.password = "alex"; alex.givenName = "Alex"; alex.familyName = "Tern";
        alex.email = "alex@example.org"; alex.features = ""; alex.admin = false;
        alex.permissions = new ArrayList<>(); alex.programs = new ArrayList<>();
        users.put(demo.id, demo);
        users.put(alex.id, alex);

        sites.add(new Site(1, "Centennial Park Ponds", "birdata", rect(151.228, -33.903, 151.240, -33.892), obj()));
        sites.add(new Site(2, "Botany Bay Foreshore", "bnb", rect(151.150, -33.985, 151.180, -33.975), obj()));
        sites.add(new Site(3, "Chiltern Box-Ironbark Block 4", "swp", rect(146.580, -36.170, 146.620, -36.140), obj("fire_status", "Unburnt", "Project", "CHI")));
        sites.add(new Site(11, "Chiltern Block 4 North", "swp", new double[][]{{146.600, -36.160}, {146.600, -36.120}, {146.640, -36.120}, {146.600, -36.160}}, obj("Project", "CHI")));
        sites.add(new Site(12, "Bruny Island BRU.002", "swp", rect(147.300, -43.300, 147.320, -43.280), obj("Project", "BRU")));
        // Nest boxes are points; a small square stands for each here.
        sites.add(new Site(4, "EGN-0101 Cann River", "egnb", rect(149.1499, -37.5701, 149.1501, -37.5699), obj()));
        sites.add(new Site(13, "EGN-0102 Cann River", "egnb", rect(149.14991, -37.57011, 149.15011, -37.56991), obj()));
        sites.add(new Site(14, "EGN-0201 Cann River Hollow", "egnb", rect(149.1559, -37.5641, 149.1561, -37.5639), obj()));
        sites.add(new Site(5, "Wattle Grove Farm", "bof", rect(148.900, -35.300, 148.940, -35.270), obj("fire_status", "Burnt")));
        sites.add(new Site(15, "Wattle Grove Paddock 2", "bof", rect(148.930, -35.290, 148.960, -35.260), obj()));
        sites.add(new Site(6, "Mud Islands Colony", "cnb", rect(144.750, -38.280, 144.780, -38.260), obj("Project", "PPB")));
        sites.add(new Site(16, "Mud Islands North Spit", "cnb", rect(144.755, -38.262, 144.770, -38.250), obj("Project", "PPB")));
        sites.add(new Site(17, "Werribee Lagoon", "cnb", rect(144.620, -37.990, 144.640, -37.975), obj("Project", "WTP")));
        sites.add(new Site(7, "Melaleuca Feed Table", "obp", rect(146.150, -43.430, 146.170, -43.410), obj()));
        sites.add(new Site(8, "Werribee Shorebird Roost", "s2020", rect(144.660, -37.990, 144.700, -37.960), obj()));
        sites.add(new Site(9, "Narawang Wetland", "sop_woodland", rect(151.060, -33.850, 151.075, -33.840), obj()));
        sites.add(new Site(10, "Bool Lagoon", "wetland", rect(140.680, -37.160, 140.730, -37.100), obj()));
        areas.add(new Site(101, "Sydney Olympic Park", "sop", rect(151.050, -33.860, 151.090, -33.830), obj()));
        areas.add(new Site(102, "Werribee and Avalon IBA", "iba", rect(144.450, -38.050, 144.750, -37.900), obj()));
        areas.add(new Site(103, "Sydney Harbour Foreshores", "iba", rect(151.180, -33.910, 151.300, -33.820), obj()));

        territories.add(new Territory(1, "Lane Cove River", -33.795, 151.160));
        territories.add(new Territory(2, "Centennial Park Figs", -33.897, 151.234));
        territories.add(new Territory(3, "Yarra Bend", -37.793, 145.010));

        quizzes.put("powl", new Quiz("Powerful Owl survey quiz", List.of(
            new Question("What is the main prey of the Powerful Owl?", List.of("Insects", "Possums", "Fish"), 1),
            new Question("When do Powerful Owls breed?", List.of("Autumn and winter", "Spring only", "All year round"), 0),
            new Question("How should you watch a nest tree?", List.of("Up close, to check for chicks", "Quietly, from a distance", "With a torch at the hollow"), 1))));

        messages.add(obj("key", "android-old-os", "platform", "android", "below_os_version", 10L,
            "message", "This version of Android is no longer supported. Please update your device to keep using Birdata.", "actions", List.of("ok")));

        // Localities carry a viewport (its half size in degrees); street addresses are points.
        for (String row : """
            pl-sydney|Sydney NSW, Australia|locality|-33.8688|151.2093|0.15
            pl-melbourne|Melbourne VIC, Australia|locality|-37.8136|144.9631|0.15
            pl-brisbane|Brisbane QLD, Australia|locality|-27.4698|153.0251|0.12
            pl-perth|Perth WA, Australia|locality|-31.9523|115.8613|0.12
            pl-adelaide|Adelaide SA, Australia|locality|-34.9285|138.6007|0.1
            pl-hobart|Hobart TAS, Australia|locality|-42.8821|147.3272|0.08
            pl-canberra|Canberra ACT, Australia|locality|-35.2809|149.1300|0.1
            pl-darwin|Darwin NT, Australia|locality|-12.4634|130.8456|0.08
            pl-newport|Newport NSW, Australia|locality|-33.6566|151.3186|0.02
            pl-newport-vic|Newport VIC, Australia|locality|-37.8440|144.8830|0.02
            pl-werribee|Werribee VIC, Australia|locality|-37.9000|144.6600|0.04
            pl-chiltern|Chiltern VIC, Australia|locality|-36.1500|146.6080|0.03
            pl-addr-1|1 Macquarie Street, Sydney NSW, Australia|address|-33.8597|151.2134|0
            pl-addr-2|100 St Kilda Road, Melbourne VIC, Australia|address|-37.8226|144.9689|0
            pl-addr-3|12 Ocean Street, Newport NSW, Australia|address|-33.6570|151.3190|0
            pl-addr-4|5 Hay Street, Perth WA, Australia|address|-31.9560|115.8590|0""".strip().split("\n")) {
            String[] f = row.trim().split("\\|");
            places.add(new Place(f[0], f[1], f[2], Double.parseDouble(f[3]), Double.parseDouble(f[4]), Double.parseDouble(f[5])));
        }
        // The web API's own location search (parks, reserves, wetlands), with their extents.
        for (String row : """
            Royal National Park|National Park|-34.1200|151.0600|0.12
            Ku-ring-gai Chase National Park|National Park|-33.6300|151.2200|0.1
            Kinglake National Park|National Park|-37.5000|145.3200|0.1
            Chiltern-Mt Pilot National Park|National Park|-36.2000|146.6500|0.1
            Western Treatment Plant|Reserve|-37.9800|144.6500|0.06
            Coorong National Park|National Park|-36.0000|139.5000|0.3
            Kakadu National Park|National Park|-12.8400|132.5000|0.6
            Hunter Estuary Wetlands|Wetland|-32.8600|151.7300|0.05""".strip().split("\n")) {
            String[] f = row.trim().split("\\|");
            gazetteer.add(new Location(f[0], f[1], Double.parseDouble(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4])));
        }

        String lastYear = LocalDate.now().minusYears(1) + "";
        String thisYear = LocalDate.now().withDayOfYear(1) + "";
        storeSurvey(1, obj("uuid", "6f1c2b9e-1d3a-4a51-9b7e-1f0c6d2a0001", "start_date", lastYear, "start_time", "07:30",
            "survey_type", "2_ha_search", "duration_in_minutes", 20L, "program", "birdata", "observer_count", 1L,
            "survey_point", obj("name", "Backyard", "lat", -33.9012, "lon", 151.2288, "accuracy_in_metres", 10L),
            "sightings", List.of(obj("species_id", 101L, "count", 3L), obj("species_id", 103L, "count", 6L), obj("species_id", 102L, "count", 4L))));
        storeSurvey(1, obj("uuid", "6f1c2b9e-1d3a-4a51-9b7e-1f0c6d2a0002", "start_date", thisYear, "start_time", "16:05",
            "survey_type", "incidental_search", "program", "birdata", "observer_count", 2L,
            "survey_point", obj("name", "Centennial Park Ponds", "lat", -33.8970, "lon", 151.2340, "accuracy_in_metres", 25L),
            "sightings", List.of(obj("species_id", 104L, "count", 1L), obj("species_id", 101L, "count", 2L))));
        storeSurvey(2, obj("uuid", "6f1c2b9e-1d3a-4a51-9b7e-1f0c6d2a0003", "start_date", thisYear, "start_time", "06:45",
            "survey_type", "5_min_point_search", "duration_in_minutes", 5L, "program", "birdata", "observer_count", 1L,
            "survey_point", obj("name", "Moore Park", "lat", -33.8950, "lon", 151.2200, "accuracy_in_metres", 15L),
            "sightings", List.of(obj("species_id", 103L, "count", 8L), obj("species_id", 105L, "count", 5L), obj("species_id", 106L, "count", 12L))));
        storeSurvey(2, obj("uuid", "6f1c2b9e-1d3a-4a51-9b7e-1f0c6d2a0004", "start_date", lastYear, "program", "birdata",
            "survey_type", "area_search_within_500_m", "observer_count", 1L,
            "survey_point", obj("name", "Werribee Spit", "lat", -37.9750, "lon", 144.6800, "accuracy_in_metres", 50L),
            "sightings", List.of(obj("species_id", 107L, "count", 2L), obj("species_id", 108L, "count", 1L), obj("species_id", 101L, "count", 1L))));
        storeSurvey(2, obj("uuid", "6f1c2b9e-1d3a-4a51-9b7e-1f0c6d2a0005", "start_date", thisYear, "program", "powl",
            "survey_type", "incidental_search", "observer_count", 1L,
            "survey_point", obj("name", "Lane Cove River", "lat", -33.7950, "lon", 151.1600, "accuracy_in_metres", 30L, "program", "powl"),
            "sightings", List.of(obj("species_id", 248L, "count", 2L))));
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static class HttpError extends RuntimeException {
        final int status; final Object body;
        HttpError(int status, Object body) { super(String.valueOf(body)); this.status = status; this.body = body; }
    }

    static class Req {
        HttpExchange ex; String method, path; Map<String, String> query; byte[] body; Matcher m;
        Map<String, String> respHeaders = new LinkedHashMap<>();

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }
        String q(String name) { return query.get(name); }
        String g(int group) { return m.group(group); }
        String base() { return "http://" + header("Host"); }
        Map<String, String> form() { return parseQuery(new String(body, StandardCharsets.UTF_8)); }
        Map<String, Object> jsonBody() {
            Map<String, Object> m = null;
            try { m = map(parseJSON(new String(body, StandardCharsets.UTF_8))); } catch (RuntimeException ignored) {}
            if (m == null) throw new HttpError(400, obj("error", "Request body must be a JSON object"));
            return m;
        }
        double qnum(String name) {
            try { return Double.parseDouble(q(name)); }
            catch (RuntimeException e) { throw new HttpError(400, obj("error", "Missing or invalid parameter: " + name)); }
        }

        /**
         * The signed-in user of an API call. A bearer token must be valid and unexpired (else
         * 401, which makes the app refresh its token); without one, a known cookieburra is
         * enough. A bearer call that carries no cookieburra of this user is given a new one in
         * X-Birdata-Cookieburra.
         */
        User user() {
            String auth = header("Authorization");
            String cb = header("X-Birdata-Cookieburra");
            Integer uid;
            if (auth != null) {
                // Only the exact prefix "Bearer " is read, though HTTP treats the scheme name
                // case-insensitively, and the 401 thrown below carries no WWW-Authenticate header,
                // which HTTP requires on a 401 response.
                Token t = auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
                if (t == null || t.expires < System.currentTimeMillis())
                    throw new HttpError(401, obj("error", "invalid_token"));
                uid = t.userId;
                if (cb == null || !uid.equals(cookieburras.get(cb))) {
                    String fresh = randomToken();
                    cookieburras.put(fresh, uid);
                    respHeaders.put("X-Birdata-Cookieburra", fresh);
                }
            } else {
                uid = cb == null ? null : cookieburras.get(cb);
            }
            User u = uid == null ? null : users.get(uid);
            if (u == null) throw new HttpError(401, obj("error", "not_authenticated"));
            return u;
        }
    }

    static class Resp {
        int status = 200; String type = "application/json; charset=utf-8"; byte[] body = new byte[0];
        Map<String, String> headers = new LinkedHashMap<>();
        Resp header(String k, String v) { headers.put(k, v); return this; }
    }

    static Resp json(int status, Object o) {
        Resp r = new Resp();
        r.status = status;
        r.body = toJSON(o).getBytes(StandardCharsets.UTF_8);
        return r;
    }
    static Resp json(Object o) { return json(200, o); }
    static Resp bytes(String type, byte[] b) { Resp r = new Resp(); r.type = type; r.body = b; return r; }
    static Resp html(int status, String title, String bodyHtml) {
        Resp r = bytes("text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
            + esc(title) + "</title></head><body style=\"font-family:sans-serif;margin:1.5em\"><h2>" + esc(title) + "</h2>" + bodyHtml + "</body></html>").getBytes(StandardCharsets.UTF_8));
        r.status = status;
        return r;
    }
    static Resp redirect(String location) { Resp r = new Resp(); r.status = 302; r.type = null; return r.header("Location", location); }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static Map<String, String> parseQuery(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null || q.isEmpty()) return m;
        for (String part : q.split("&")) {
            int i = part.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? part : part.substring(0, i), StandardCharsets.UTF_8);
            m.put(k, i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    interface Handler { Resp handle(Req r) throws Exception; }
    record Route(String method, Pattern pattern, Handler handler) {}
    static final List<Route> routes = new ArrayList<>();
    static void route(String method, String regex, Handler h) { routes.add(new Route(method, Pattern.compile(regex), h)); }

    static void dispatch(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getRawPath();
        r.query = parseQuery(ex.getRequestURI().getRawQuery());
        r.body = ex.getRequestBody().readAllBytes();
        Resp resp = null;
        boolean pathMatched = false;
        try {
            synchronized (LOCK) {
                for (Route route : routes) {
                    Matcher m = route.pattern.matcher(r.path);
                    if (!m.matches()) continue;
                    pathMatched = true;
                    if (!route.method.contains(r.method)) continue;
                    r.m = m;
                    resp = route.handler.handle(r);
                    break;
                }
            }
            // A 405 here carries no Allow header, which HTTP requires with that status; and since
            // no route lists HEAD, a HEAD request gets 405 where an HTTP server answers it as it
            // would a GET.
            if (resp == null) resp = json(pathMatched ? 405 : 404, obj("error", pathMatched ? "method_not_allowed" : "not_found"));
        } catch (HttpError e) {
            resp = e.body instanceof Resp ? (Resp) e.body : json(e.status, e.body instanceof String ? obj("error", e.body) : e.body);
        } catch (Exception e) {
            e.printStackTrace();
            resp = json(500, obj("error", String.valueOf(e)));
        }
        resp.headers.putAll(r.respHeaders);
        System.out.println(r.method + " " + ex.getRequestURI() + " -> " + resp.status);
        if (resp.type != null) ex.getResponseHeaders().set("Content-Type", resp.type);
        resp.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        boolean noBody = resp.status == 304 || resp.status == 204 || r.method.equals("HEAD");
        ex.sendResponseHeaders(resp.status, noBody || resp.body.length == 0 ? -1 : resp.body.length);
        if (!noBody && resp.body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(resp.body); }
        ex.close();
    }

    // ---------------------------------------------------------------- geometry

    static double[] bbox(double[][] ring) {
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (double[] p : ring) {
            b[0] = Math.min(b[0], p[0]); b[1] = Math.min(b[1], p[1]);
            b[2] = Math.max(b[2], p[0]); b[3] = Math.max(b[3], p[1]);
        }
        return b;
    }

    static boolean contains(double[][] ring, double lon, double lat) {
        boolean in = false;
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            if ((ring[i][1] > lat) != (ring[j][1] > lat)
                && lon < (ring[j][0] - ring[i][0]) * (lat - ring[i][1]) / (ring[j][1] - ring[i][1]) + ring[i][0]) in = !in;
        }
        return in;
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Web Mercator tile bounds {west, south, east, north}, as the app's TileInfo computes them. */
    static double[] tileBounds(int x, int y, int z) {
        double n = Math.pow(2, z);
        return new double[]{x / n * 360 - 180, Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * (y + 1) / n))),
            (x + 1) / n * 360 - 180, Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * y / n)))};
    }

    /** Google's encoded polyline format, latitude first, as the app's decodePoly reads it. */
    static String encodePolyline(double[][] ring) {
        StringBuilder b = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : ring) {
            long lat = Math.round(p[1] * 1e5), lng = Math.round(p[0] * 1e5);
            encodeValue(lat - lastLat, b);
            encodeValue(lng - lastLng, b);
            lastLat = lat; lastLng = lng;
        }
        return b.toString();
    }
    static void encodeValue(long v, StringBuilder b) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) { b.append((char) ((0x20 | (v & 0x1f)) + 63)); v >>= 5; }
        b.append((char) (v + 63));
    }

    /** Rough Australian state of a point, from the state borders' straight runs. */
    static String state(double lat, double lon) {
        if (lat < -39.2) return "TAS";
        if (lon < 129) return "WA";
        if (lon < 138) return lat > -26 ? "NT" : "SA";
        if (lon < 141) return lat > -26 ? "QLD" : "SA";
        if (lat > -35.93 && lat < -35.12 && lon > 148.76 && lon < 149.4) return "ACT";
        if (lat > -29) return "QLD";
        return lat < -34 - (lon - 141) * 3.5 / 9 ? "VIC" : "NSW";
    }

    // ---------------------------------------------------------------- surveys and stats

    static List<Survey> surveysOf(int uid) {
        List<Survey> l = new ArrayList<>();
        for (Survey s : surveys.values()) if (uid == 0 || s.userId == uid) l.add(s);
        return l;
    }

    static List<Map<String, Object>> sightings(Survey s) { return sightingsOf(s.json); }

    static Point pointOf(Survey s) { return points.get(s.pointId); }

    static Map<String, Object> render(Survey s) {
        Map<String, Object> j = deepCopy(s.json);
        j.put("id", s.id);
        j.put("survey_point", deepCopy(pointOf(s).json));
        Set<Long> species = new HashSet<>();
        for (Map<String, Object> sg : sightings(s)) species.add(lng(sg.get("species_id"), 0));
        j.put("species_count", species.size());
        return j;
    }

    static Resp storeSurvey(int uid, Map<String, Object> in) {
        Object uuidValue = in.get("uuid");
        if (!(uuidValue instanceof String)) throw new HttpError(400, "uuid is required");
        String uuid = (String) uuidValue;
        for (Survey s : surveys.values()) {
            if (uuid.equals(s.json.get("uuid"))) {
                if (s.userId != uid) throw new HttpError(409, "A survey with this uuid belongs to another user");
                return json(200, render(s)); // the same survey posted again
            }
        }
        List<String> errors = new ArrayList<>();
        if (!(in.get("start_date") instanceof String) || !((String) in.get("start_date")).matches("\\d{4}-\\d{2}-\\d{2}")) errors.add("start_date is required (YYYY-MM-DD)");
        if (!(in.get("sightings") instanceof List)) errors.add("sightings must be a list");
        Map<String, Object> sp = map(in.get("survey_point"));
        if (sp == null) errors.add("survey_point is required");
        if (!errors.isEmpty()) throw new HttpError(400, obj("error", "invalid_survey", "errors", errors));

        Point p;
        long spId = lng(sp.get("id"), 0);
        if (spId > 0) {
            p = points.get(spId);
            if (p == null || p.userId != uid) throw new HttpError(400, "Unknown survey point " + spId);
        } else {
            if (sp.get("lat") == null || sp.get("lon") == null) throw new HttpError(400, "survey_point needs lat and lon");
            p = new Point();
            p.id = nextId++;
            p.userId = uid;
            p.json = obj("id", p.id, "name", sp.get("name"), "lat", num(sp.get("lat")), "lon", num(sp.get("lon")),
                "accuracy_in_metres", sp.get("accuracy_in_metres"), "program", sp.get("program"));
            p.json.values().removeIf(Objects::isNull); // absent, as the app's org.json writes them
            points.put(p.id, p);
        }
        Map<String, Object> biby = map(in.get("biby"));
        if (biby != null && map(biby.get("site_condition")) != null) {
            Map<String, Object> condition = deepCopy(map(biby.get("site_condition")));
            condition.remove("site");
            p.json.put("biby", obj("site_condition", condition));
        }

        Survey s = new Survey();
        s.id = nextId++;
        s.userId = uid;
        s.pointId = p.id;
        s.json = deepCopy(in);
        s.json.remove("survey_point");
        s.json.remove("species_count");
        Object csv = s.json.remove("route_data_csv");
        if (csv instanceof String) {
            List<Object> line = new ArrayList<>();
            for (String row : ((String) csv).split("\n")) {
                String[] f = row.split(",");
                if (f.length > 3) line.add(List.of(Double.parseDouble(f[1]), Double.parseDouble(f[2])));
            }
            s.json.put("route_track", obj("type", "MultiLineString", "coordinates", List.of(line)));
        }
        surveys.put(s.id, s);
        return json(201, render(s));
    }

    static List<Map<String, Object>> sightingsOf(Map<String, Object> surveyJSON) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object o : list(surveyJSON.get("sightings"))) if (map(o) != null) l.add(map(o));
        return l;
    }

    static Map<String, Object> speciesStats(int uid, long speciesId) {
        int count = 0, thisYear = 0;
        Set<String> states = new TreeSet<>();
        int year = LocalDate.now().getYear();
        for (Survey s : surveysOf(uid)) {
            for (Map<String, Object> sg : sightings(s)) {
                if (lng(sg.get("species_id"), 0) != speciesId) continue;
                count++;
                if (String.valueOf(s.json.get("start_date")).startsWith(year + "-")) thisYear++;
                Point p = pointOf(s);
                states.add(state(num(p.json.get("lat")), num(p.json.get("lon"))));
            }
        }
        return obj("species_id", speciesId, "sighting_count", count, "sighting_count_this_year", thisYear, "sighted_in_states", new ArrayList<>(states));
    }

    // ---------------------------------------------------------------- images

    static byte[] image(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    static byte[] speciesImage(int id, boolean large) throws IOException {
        int w = large ? 640 : 160, h = large ? 480 : 120;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        float hue = (id * 0.618034f) % 1f;
        g.setColor(Color.getHSBColor(hue, 0.25f, 0.95f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.getHSBColor(hue, 0.7f, 0.55f));
        g.fillOval(w * 3 / 10, h * 2 / 5, w * 2 / 5, h * 2 / 5);   // body
        g.fillOval(w * 3 / 5, h / 4, w / 5, h / 4);                 // head
        g.fillPolygon(new int[]{w * 3 / 10, w / 8, w * 3 / 10}, new int[]{h / 2, h * 3 / 5, h * 7 / 10}, 3); // tail
        g.setColor(Color.getHSBColor((hue + 0.1f) % 1f, 0.8f, 0.9f));
        g.fillPolygon(new int[]{w * 4 / 5, w * 9 / 10, w * 4 / 5}, new int[]{h * 3 / 10, h * 7 / 20, h * 2 / 5}, 3); // beak
        g.dispose();
        return image(img, "png");
    }

    static byte[] mapTile(int z, int x, int y, int size, String format) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        float hue = 0.25f + ((x * 7 + y * 13 + z * 3) % 20) / 100f;
        g.setColor(Color.getHSBColor(hue, 0.35f, 0.35f + 0.03f * (z % 20)));
        g.fillRect(0, 0, size, size);
        g.setColor(Color.getHSBColor(hue, 0.5f, 0.25f));
        g.drawRect(0, 0, size - 1, size - 1);
        for (int i = 0; i < Math.min(z, 20); i++) g.fillRect(4 + i * size / 24, 4, size / 32, size / 32); // z marks
        g.dispose();
        return image(img, format);
    }

    // ---------------------------------------------------------------- files (layers, range tiles)

    static Resp file(Req r, String name) throws IOException {
        File f = dataDir == null ? null : new File(dataDir, name);
        if (f == null || !f.isFile()) throw new HttpError(404, "not_found");
        String etag = "\"" + Long.toHexString(f.length()) + "-" + Long.toHexString(f.lastModified()) + "\"";
        String inm = r.header("If-None-Match");
        // Each listed tag is compared whole, so "*" and weak W/ tags never match here, though HTTP
        // has If-None-Match: * match any existing file and compares entity tags weakly for this
        // header.
        if (inm != null && Arrays.asList(inm.split("\\s*,\\s*")).contains(etag)) {
            Resp resp = new Resp(); resp.status = 304; resp.type = null;
            return resp.header("ETag", etag);
        }
        return bytes("application/octet-stream", Files.readAllBytes(f.toPath())).header("ETag", etag);
    }

    // ---------------------------------------------------------------- OIDC

    static String idToken(String base, User u) {
        // The token has no exp or iat claim, both of which OpenID Connect requires in every ID
        // token, and it carries no signature (alg none).
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + b64.encodeToString(toJSON(obj("iss", base + "/oidc", "sub", String.valueOf(u.id), "aud", CLIENT_ID,
                "preferred_username", u.username)).getBytes(StandardCharsets.UTF_8)) + ".";
    }

    static Resp tokens(Req r, User u, String refreshToken) {
        String access = randomToken();
        accessTokens.put(access, new Token(u.id, CLIENT_ID, System.currentTimeMillis() + tokenLifetime * 1000));
        return json(obj("access_token", access, "refresh_token", refreshToken, "id_token", idToken(r.base(), u),
            "token_type", "Bearer", "expires_in", tokenLifetime)).header("Cache-Control", "no-store");
    }

    static Resp loginForm(Map<String, String> params, String error) {
        StringBuilder hidden = new StringBuilder();
        for (String k : List.of("response_type", "client_id", "redirect_uri", "scope", "state", "code_challenge", "code_challenge_method"))
            if (params.get(k) != null) hidden.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(params.get(k))).append("\">");
        return html(200, "Sign in to Birdata", (error == null ? "" : "<p style=\"color:#b00\">" + esc(error) + "</p>")
            + "<form method=\"post\" action=\"/oidc/authorize\">" + hidden
            + "<p><label>Username<br><input id=\"username\" name=\"username\" value=\"" + esc(params.getOrDefault("username", "")) + "\"></label></p>"
            + "<p><label>Password<br><input id=\"password\" name=\"password\" type=\"password\"></label></p>"
            + "<p><button id=\"sign-in\" type=\"submit\">Sign in</button></p></form>");
    }

    static User checkPassword(String username, String password) {
        for (User u : users.values()) if (u.username.equals(username) && u.password.equals(password)) return u;
        return null;
    }

    static String sha256url(String s) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.US_ASCII)));
    }

    static User sessionUser(Req r) {
        String cookies = r.header("Cookie");
        if (cookies != null) for (String c : cookies.split(";\\s*"))
            if (c.startsWith("birdata_session=")) {
                Integer uid = cookieburras.get(c.substring("birdata_session=".length()));
                if (uid != null && users.containsKey(uid)) return users.get(uid);
            }
        return null;
    }

    // ---------------------------------------------------------------- routes

    static void routes() {
        // ---- sign-in
        route("GET", "/oidc/authorize", r -> {
            Map<String, String> p = r.query;
            if (!CLIENT_ID.equals(p.get("client_id")) || !REDIRECT_URIS.contains(p.get("redirect_uri")))
                return html(400, "Sign-in error", "<p>Unknown client or redirect URI.</p>");
            // The scope is never read, so the token endpoint issues an ID token even when openid,
            // the scope OpenID Connect requires in a sign-in request, is absent.
            String err = !"code".equals(p.get("response_type")) ? "unsupported_response_type"
                : p.get("code_challenge") == null || !"S256".equals(p.get("code_challenge_method")) ? "invalid_request" : null;
            if (err != null) return redirect(p.get("redirect_uri") + "?error=" + err + (p.get("state") == null ? "" : "&state=" + enc(p.get("state"))));
            return loginForm(p, null);
        });
        route("POST", "/oidc/authorize", r -> {
            Map<String, String> p = r.form();
            if (!CLIENT_ID.equals(p.get("client_id")) || !REDIRECT_URIS.contains(p.get("redirect_uri")))
                return html(400, "Sign-in error", "<p>Unknown client or redirect URI.</p>");
            User u = checkPassword(p.getOrDefault("username", ""), p.getOrDefault("password", ""));
            if (u == null) return loginForm(p, "Incorrect username or password.");
            String code = randomToken();
            codes.put(code, new AuthCode(u.id, p.get("client_id"), p.get("redirect_uri"), p.get("code_challenge"), System.currentTimeMillis() + 600_000));
            return redirect(p.get("redirect_uri") + "?code=" + enc(code) + (p.get("state") == null ? "" : "&state=" + enc(p.get("state"))));
        });
        route("POST", "/oidc/token", r -> {
            Map<String, String> p = r.form();
            Resp invalidGrant = json(400, obj("error", "invalid_grant"));
            if (!CLIENT_ID.equals(p.get("client_id"))) return json(401, obj("error", "invalid_client"));
            switch (p.getOrDefault("grant_type", "")) {
                case "authorization_code": {
                    AuthCode c = p.get("code") == null ? null : codes.remove(p.get("code")); // a code is good once
                    if (c == null || c.expires < System.currentTimeMillis() || !c.clientId.equals(p.get("client_id"))
                        || !c.redirectUri.equals(p.get("redirect_uri")) || p.get("code_verifier") == null
                        || !sha256url(p.get("code_verifier")).equals(c.challenge) || !users.containsKey(c.userId)) return invalidGrant;
                    String refresh = randomToken();
                    refreshTokens.put(refresh, new Token(c.userId, c.clientId, Long.MAX_VALUE));
                    return tokens(r, users.get(c.userId), refresh);
                }
                case "refresh_token": {
                    Token t = p.get("refresh_token") == null ? null : refreshTokens.get(p.get("refresh_token"));
                    if (t == null || !t.clientId.equals(p.get("client_id")) || !users.containsKey(t.userId)) return invalidGrant;
                    return tokens(r, users.get(t.userId), p.get("refresh_token"));
                }
                default:
                    return json(400, obj("error", "unsupported_grant_type"));
            }
        });

        // ---- web API
        route("GET", "/api/messages", r -> {
            String platform = r.q("platform");
            int version;
            try { version = Integer.parseInt(r.query.getOrDefault("version", "0").split("\\.")[0]); } catch (NumberFormatException e) { version = 0; }
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> m : messages)
                if (m.get("platform").equals(platform) && version < (long) m.get("below_os_version"))
                    out.add(obj("key", m.get("key"), "message", m.get("message"), "actions", m.get("actions")));
            return json(out);
        });
        route("GET", "/api/users/me", r -> json(r.user().json()));
        route("GET", "/api/stats/me", r -> {
            User u = r.user();
            Set<Long> species = new HashSet<>();
            long individuals = 0;
            int standard = 0, iba = 0;
            List<Survey> mine = surveysOf(u.id);
            for (Survey s : mine) {
                for (Map<String, Object> sg : sightings(s)) {
                    species.add(lng(sg.get("species_id"), 0));
                    individuals += lng(sg.get("count"), 0);
                }
                if (STANDARD_SURVEY_TYPES.contains(s.json.get("survey_type"))) standard++;
                Point p = pointOf(s);
                for (Site a : areas)
                    if (a.layer.equals("iba") && contains(a.ring, num(p.json.get("lon")), num(p.json.get("lat")))) { iba++; break; }
            }
            return json(obj("survey_count", mine.size(), "species_count", species.size(), "standard_survey_count", standard,
                "iba_survey_count", iba, "individual_count", individuals));
        });
        route("GET", "/api/stats/me/species/(\\d+)", r -> json(speciesStats(r.user().id, Long.parseLong(r.g(1)))));
        route("GET", "/api/stats/species/(\\d+)", r -> { r.user(); return json(speciesStats(0, Long.parseLong(r.g(1)))); });
        route("GET", "/api/surveys", r -> {
            List<Survey> mine = surveysOf(r.user().id);
            mine.sort(Comparator.comparing((Survey s) -> String.valueOf(s.json.get("start_date")) + " " + s.json.getOrDefault("start_time", "")).reversed());
            List<Object> out = new ArrayList<>();
            for (Survey s : mine) out.add(render(s));
            return json(out);
        });
        route("POST", "/api/surveys", r -> { User u = r.user(); return storeSurvey(u.id, r.jsonBody()); });
        route("GET", "/api/surveys/(\\d+)", r -> {
            Survey s = surveys.get(Long.parseLong(r.g(1)));
            if (s == null || s.userId != r.user().id) throw new HttpError(404, "not_found");
            return json(render(s));
        });
        route("GET", "/api/surveys/(\\d+)/share_url", r -> {
            Survey s = surveys.get(Long.parseLong(r.g(1)));
            if (s == null || s.userId != r.user().id) throw new HttpError(404, "not_found");
            if (s.shareToken == null) s.shareToken = randomToken();
            return json(obj("url", "/surveys/shared/" + s.shareToken));
        });
        route("GET", "/api/species/me", r -> {
            Map<Long, Integer> counts = new TreeMap<>();
            for (Survey s : surveysOf(r.user().id))
                for (Map<String, Object> sg : sightings(s)) counts.merge(lng(sg.get("species_id"), 0), 1, Integer::sum);
            List<Object> out = new ArrayList<>();
            counts.forEach((id, n) -> out.add(obj("id", id, "sighting_count", n)));
            return json(out);
        });
        route("GET", "/api/species/common", r -> {
            r.user();
            double lat = r.qnum("lat"), lon = r.qnum("lon");
            Map<Long, Integer> counts = new HashMap<>();
            for (Survey s : surveys.values()) {
                Point p = pointOf(s);
                if (distanceKm(lat, lon, num(p.json.get("lat")), num(p.json.get("lon"))) > 25) continue;
                Set<Long> seen = new HashSet<>();
                for (Map<String, Object> sg : sightings(s)) seen.add(lng(sg.get("species_id"), 0));
                for (Long id : seen) counts.merge(id, 1, Integer::sum);
            }
            List<Map.Entry<Long, Integer>> ranked = new ArrayList<>(counts.entrySet());
            ranked.sort(Map.Entry.<Long, Integer>comparingByValue().reversed().thenComparing(Map.Entry.<Long, Integer>comparingByKey()));
            List<Object> out = new ArrayList<>();
            for (Map.Entry<Long, Integer> e : ranked.subList(0, Math.min(30, ranked.size()))) out.add(obj("id", e.getKey(), "survey_count", e.getValue()));
            return json(out);
        });
        route("GET", "/api/species_image/(\\d+)/(small|large)", r -> bytes("image/png", speciesImage(Integer.parseInt(r.g(1)), r.g(2).equals("large"))));
        route("GET", "/api/survey_points", r -> {
            int uid = r.user().id;
            List<Object> out = new ArrayList<>();
            for (Point p : points.values()) if (p.userId == uid) out.add(p.json);
            return json(out);
        });
        route("GET", "/api/shared_sites", r -> {
            r.user();
            boolean atPoint = r.q("lat") != null || r.q("lon") != null;
            double lat = atPoint ? r.qnum("lat") : 0, lon = atPoint ? r.qnum("lon") : 0;
            List<Object> out = new ArrayList<>();
            for (Site s : sites) if (!atPoint || contains(s.ring, lon, lat)) out.add(s.json());
            return json(out);
        });
        route("GET", "/api/shared_sites/(\\d+)", r -> {
            r.user();
            int id = Integer.parseInt(r.g(1));
            Site site = sites.stream().filter(s -> s.id == id).findFirst().orElseThrow(() -> new HttpError(404, "not_found"));
            Map<String, Object> out = site.json();
            String at = r.q("bof_details_at");
            if (site.layer.equals("bof") && at != null) {
                // The site condition from the latest BOF survey of this site up to that date.
                Survey latest = null;
                for (Survey s : surveys.values()) {
                    String d = String.valueOf(s.json.get("start_date"));
                    if ("bof".equals(s.json.get("program")) && lng(s.json.get("shared_site_id"), -1) == id && d.compareTo(at) <= 0
                        && (latest == null || d.compareTo(String.valueOf(latest.json.get("start_date"))) >= 0)) latest = s;
                }
                Object condition = latest == null ? null : map(latest.json.get("bof")) == null ? null : map(latest.json.get("bof")).get("site_condition");
                if (condition instanceof List && !((List<?>) condition).isEmpty()) condition = ((List<?>) condition).get(0);
                if (map(condition) != null) out.put("bof_site_details", condition);
            }
            return json(out);
        });
        route("GET", "/api/shared_sites/tile/(\\d+)/(\\d+)/(\\d+)", r -> {
            r.user();
            double[] t = tileBounds(Integer.parseInt(r.g(2)), Integer.parseInt(r.g(3)), Integer.parseInt(r.g(1)));
            List<Object> out = new ArrayList<>();
            for (Site s : sites) {
                double[] b = bbox(s.ring);
                if (b[2] < t[0] || b[0] > t[2] || b[3] < t[1] || b[1] > t[3]) continue;
                out.add(obj("id", s.id, "name", s.name, "layer", s.layer, "type", "POLYGON", "data", List.of(encodePolyline(s.ring)), "metadata", s.metadata));
            }
            return json(out);
        });
        route("GET", "/api/shared_sites/layer/([a-z0-9]+)(-tiles)?\\.sqlite", r -> {
            String layer = r.g(1);
            if (!LAYERS.contains(layer)) throw new HttpError(404, "not_found");
            if (PRIVATE_LAYERS.contains(layer)) r.user();
            return file(r, layer + (r.g(2) == null ? "" : "-tiles") + ".sqlite");
        });
        route("GET", "/files/([A-Za-z0-9_.-]+\\.sqlite)", r -> file(r, r.g(1)));
        route("GET", "/api/areas", r -> {
            r.user();
            double lat = r.qnum("lat"), lon = r.qnum("lon");
            List<Object> out = new ArrayList<>();
            for (Site a : areas) if (contains(a.ring, lon, lat)) out.add(a.json());
            return json(out);
        });
        route("GET", "/api/powl/territories", r -> {
            r.user();
            double lat = r.qnum("lat"), lon = r.qnum("lon");
            List<Object> out = new ArrayList<>();
            for (Territory t : territories) {
                double d = distanceKm(lat, lon, t.lat, t.lon);
                if (d <= 5) out.add(obj("id", t.id, "name", t.name, "lat", t.lat, "lon", t.lon, "distance_km", Math.round(d * 100) / 100.0));
            }
            return json(out);
        });
        route("GET", "/api/users/me/quiz_results/([A-Za-z0-9_]+)", r -> {
            User u = r.user();
            if (!quizzes.containsKey(r.g(1))) throw new HttpError(404, "Unknown quiz");
            List<Object> out = new ArrayList<>();
            for (QuizResult q : quizResults)
                if (q.userId == u.id && q.quiz.equals(r.g(1))) out.add(obj("quiz", q.quiz, "passed", q.passed, "score", q.score, "completed_at", q.completedAt));
            return json(out);
        });
        route("GET", "/api/search/location", r -> {
            r.user();
            String q = r.query.getOrDefault("q", "").trim().toLowerCase();
            double[] bounds = r.q("xmin") == null ? null : new double[]{r.qnum("xmin"), r.qnum("ymin"), r.qnum("xmax"), r.qnum("ymax")};
            List<Location> found = new ArrayList<>();
            if (!q.isEmpty()) for (Location l : gazetteer) if (l.name.toLowerCase().contains(q)) found.add(l);
            // Places within the map's bounds first, then earlier matches, then by name.
            found.sort(Comparator.comparingInt((Location l) -> bounds != null && l.lon >= bounds[0] && l.lon <= bounds[2] && l.lat >= bounds[1] && l.lat <= bounds[3] ? 0 : 1)
                .thenComparingInt(l -> l.name.toLowerCase().indexOf(q)).thenComparing(Location::name));
            List<Object> out = new ArrayList<>();
            for (Location l : found) out.add(obj("name", l.name, "type", l.type, "xmin", l.lon - l.halfSize, "ymin", l.lat - l.halfSize, "xmax", l.lon + l.halfSize, "ymax", l.lat + l.halfSize));
            return json(out);
        });
        route("GET", "/api/auth/redirect", r -> {
            Integer uid = r.q("cb") == null ? null : cookieburras.get(r.q("cb"));
            if (uid == null || r.q("redirect_uri") == null) return html(401, "Not signed in", "<p>Please sign in through the Birdata app.</p>");
            return redirect(r.q("redirect_uri")).header("Set-Cookie", "birdata_session=" + r.q("cb") + "; Path=/; HttpOnly");
        });

        // ---- uploads: ask for a target, send the bytes there, then mark it complete
        route("POST", "/api/uploads/remote", r -> {
            User u = r.user();
            Map<String, Object> in = r.jsonBody();
            if (!(in.get("content_type") instanceof String)) throw new HttpError(400, "content_type is required");
            Upload up = new Upload();
            up.uuid = UUID.randomUUID().toString();
            up.userId = u.id;
            up.localUuid = (String) in.get("uuid");
            up.contentType = (String) in.get("content_type");
            uploads.put(up.uuid, up);
            return json(201, obj("uuid", up.uuid, "upload_method", "PUT", "upload_url", r.base() + "/uploads/data/" + up.uuid));
        });
        route("PUT POST", "/uploads/data/([0-9a-f-]+)", r -> {
            Upload up = uploads.get(r.g(1));
            if (up == null || up.complete) throw new HttpError(404, "not_found");
            up.data = r.body;
            String cd = r.header("Content-Disposition");
            Matcher m = cd == null ? null : Pattern.compile("filename=\"([^\"]*)\"").matcher(cd);
            up.filename = m != null && m.find() ? m.group(1) : up.uuid;
            return json(obj("uuid", up.uuid, "size", up.data.length));
        });
        route("PUT", "/api/uploads/remote/([0-9a-f-]+)", r -> {
            Upload up = uploads.get(r.g(1));
            if (up == null) throw new HttpError(404, "not_found");
            if (up.data == null) throw new HttpError(409, "No data has been uploaded for " + up.uuid);
            up.complete = true;
            return json(obj("uuid", up.uuid, "content_type", up.contentType, "filename", up.filename, "size", up.data.length));
        });

        // ---- site pages the app opens
        route("GET", "/app/quiz.html", r -> html(200, "Quiz",
            "<p id=\"status\">Loading quiz...</p><script>var p=new URLSearchParams(location.hash.slice(1));"
                + "location.replace('/app/quiz?quiz='+encodeURIComponent(p.get('quiz')||''));</script>"));
        route("GET", "/app/quiz", r -> {
            Quiz quiz = quizzes.get(r.query.getOrDefault("quiz", ""));
            if (quiz == null) return html(404, "Quiz not found", "<p>There is no such quiz.</p>");
            if (sessionUser(r) == null) return html(401, "Not signed in", "<p>Please open the quiz from the Birdata app.</p>");
            StringBuilder f = new StringBuilder("<form method=\"post\" action=\"/app/quiz\"><input type=\"hidden\" name=\"quiz\" value=\"" + esc(r.q("quiz")) + "\">");
            for (int i = 0; i < quiz.questions.size(); i++) {
                Question qn = quiz.questions.get(i);
                f.append("<p><b>").append(i + 1).append(". ").append(esc(qn.text)).append("</b><br>");
                for (int k = 0; k < qn.options.size(); k++)
                    f.append("<label><input type=\"radio\" name=\"q").append(i).append("\" value=\"").append(k).append("\"> ").append(esc(qn.options.get(k))).append("</label><br>");
                f.append("</p>");
            }
            return html(200, quiz.title, f.append("<button id=\"submit\" type=\"submit\">Submit answers</button></form>").toString());
        });
        route("POST", "/app/quiz", r -> {
            User u = sessionUser(r);
            if (u == null) return html(401, "Not signed in", "<p>Please open the quiz from the Birdata app.</p>");
            Map<String, String> p = r.form();
            Quiz quiz = quizzes.get(p.getOrDefault("quiz", ""));
            if (quiz == null) return html(404, "Quiz not found", "<p>There is no such quiz.</p>");
            int score = 0;
            for (int i = 0; i < quiz.questions.size(); i++)
                if (String.valueOf(quiz.questions.get(i).answer).equals(p.get("q" + i))) score++;
            boolean passed = score == quiz.questions.size();
            quizResults.add(new QuizResult(u.id, p.get("quiz"), passed, score, java.time.Instant.now().toString()));
            return html(200, passed ? "Quiz passed" : "Quiz not passed", "<p>You answered " + score + " of " + quiz.questions.size()
                + " questions correctly.</p>" + (passed ? "<p>You can now go back to your survey.</p>" : "<p><a href=\"/app/quiz?quiz=" + enc(p.get("quiz")) + "\">Try again</a></p>"));
        });
        route("GET", "/surveys/shared/([A-Za-z0-9_-]+)", r -> {
            Survey s = surveys.values().stream().filter(x -> r.g(1).equals(x.shareToken)).findFirst().orElseThrow(() -> new HttpError(404, "not_found"));
            Point p = pointOf(s);
            StringBuilder b = new StringBuilder("<p>" + esc(String.valueOf(s.json.get("start_date"))) + " at " + esc(String.valueOf(p.json.get("name")))
                + " (" + p.json.get("lat") + ", " + p.json.get("lon") + ")</p><ul>");
            for (Map<String, Object> sg : sightings(s)) b.append("<li>Species ").append(sg.get("species_id")).append(": ").append(sg.get("count")).append("</li>");
            return html(200, "Birdata survey", b.append("</ul>").toString());
        });
        route("GET", "/delete-account", r -> html(200, "Delete your Birdata account",
            "<p>This removes your account and all of your surveys.</p><form method=\"post\" action=\"/delete-account\">"
                + "<p><label>Username<br><input name=\"username\"></label></p><p><label>Password<br><input name=\"password\" type=\"password\"></label></p>"
                + "<p><button type=\"submit\">Delete my account</button></p></form>"));
        route("POST", "/delete-account", r -> {
            Map<String, String> p = r.form();
            User u = checkPassword(p.getOrDefault("username", ""), p.getOrDefault("password", ""));
            if (u == null) return html(403, "Delete your Birdata account", "<p>Incorrect username or password.</p>");
            users.remove(u.id);
            surveys.values().removeIf(s -> s.userId == u.id);
            points.values().removeIf(x -> x.userId == u.id);
            uploads.values().removeIf(x -> x.userId == u.id);
            quizResults.removeIf(x -> x.userId == u.id);
            cookieburras.values().removeIf(x -> x == u.id);
            accessTokens.values().removeIf(x -> x.userId == u.id);
            refreshTokens.values().removeIf(x -> x.userId == u.id);
            return html(200, "Account deleted", "<p>Your Birdata account has been deleted.</p>");
        });

        // ---- Google Places web service
        route("GET", "/places/autocomplete/json", r -> {
            // Any non-empty key is let through; the Places service answers REQUEST_DENIED to a key
            // it does not recognise as well as to a missing one.
            if (r.query.getOrDefault("key", "").isEmpty()) return json(obj("status", "REQUEST_DENIED", "error_message", "You must use an API key.", "predictions", List.of()));
            if (r.q("input") == null) return json(obj("status", "INVALID_REQUEST", "predictions", List.of()));
            String input = r.q("input").trim().toLowerCase();
            String types = r.query.getOrDefault("types", "");
            String kind = types.equals("(cities)") ? "locality" : types.equals("address") ? "address" : null;
            double[] bias = null;
            Matcher m = Pattern.compile("rectangle:(-?[\\d.]+),(-?[\\d.]+)\\|(-?[\\d.]+),(-?[\\d.]+)").matcher(r.query.getOrDefault("locationbias", ""));
            if (m.matches()) bias = new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4))};
            final double[] b = bias;
            List<Place> found = new ArrayList<>();
            if (!input.isEmpty()) for (Place p : places) if ((kind == null || p.kind.equals(kind)) && p.name.toLowerCase().contains(input)) found.add(p);
            found.sort(Comparator.comparingInt((Place p) -> b != null && p.lat >= b[0] && p.lat <= b[2] && p.lng >= b[1] && p.lng <= b[3] ? 0 : 1)
                .thenComparingInt(p -> p.name.toLowerCase().indexOf(input)));
            List<Object> predictions = new ArrayList<>();
            for (Place p : found.subList(0, Math.min(5, found.size()))) {
                int at = p.name.toLowerCase().indexOf(input), comma = p.name.indexOf(", ");
                predictions.add(obj("description", p.name, "place_id", p.id, "matched_substrings", List.of(obj("offset", at, "length", input.length())),
                    "structured_formatting", obj("main_text", p.name.substring(0, comma), "secondary_text", p.name.substring(comma + 2)),
                    "types", p.kind.equals("locality") ? List.of("locality", "political", "geocode") : List.of("street_address", "geocode")));
            }
            return json(obj("status", predictions.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", predictions));
        });
        route("GET", "/places/details/json", r -> {
            if (r.query.getOrDefault("key", "").isEmpty()) return json(obj("status", "REQUEST_DENIED", "error_message", "You must use an API key."));
            Place p = places.stream().filter(x -> x.id.equals(r.q("place_id"))).findFirst().orElse(null);
            if (p == null) return json(obj("status", r.q("place_id") == null ? "INVALID_REQUEST" : "NOT_FOUND"));
            Map<String, Object> geometry = obj("location", obj("lat", p.lat, "lng", p.lng));
            if (p.halfSize > 0) geometry.put("viewport", obj("northeast", obj("lat", p.lat + p.halfSize, "lng", p.lng + p.halfSize),
                "southwest", obj("lat", p.lat - p.halfSize, "lng", p.lng - p.halfSize)));
            Map<String, Object> all = obj("place_id", p.id, "name", p.name.substring(0, p.name.indexOf(", ")), "formatted_address", p.name, "geometry", geometry);
            Map<String, Object> result = new LinkedHashMap<>();
            // Only whole top-level names select a field; the Places service also takes paths such
            // as geometry/location, which select nothing here.
            List<String> fields = r.q("fields") == null ? new ArrayList<>(all.keySet()) : Arrays.asList(r.q("fields").split(","));
            for (String f : fields) if (all.containsKey(f)) result.put(f, all.get(f));
            return json(obj("status", "OK", "result", result));
        });

        // ---- map tiles: {z}/{x}/{y} with the suffixes the app's templates use (.png, @2x.png, .jpg70)
        route("GET", "/tiles/(\\d+)/(\\d+)/(\\d+)(@2x)?\\.(png|jpg\\d*)", r -> {
            int z = Integer.parseInt(r.g(1)), x = Integer.parseInt(r.g(2)), y = Integer.parseInt(r.g(3));
            if (z > 22 || x >= (1L << z) || y >= (1L << z)) throw new HttpError(404, "not_found");
            boolean png = r.g(5).equals("png");
            return bytes(png ? "image/png" : "image/jpeg", mapTile(z, x, y, r.g(4) != null ? 512 : 256, png ? "png" : "jpg"));
        });
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        seed();
        routes();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", StubServer::dispatch);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("Birdata stand-in server on http://127.0.0.1:" + port + " (token lifetime " + tokenLifetime + " s, data "
            + (dataDir == null ? "none" : dataDir) + ")");
    }
}
