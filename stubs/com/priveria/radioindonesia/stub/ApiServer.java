/*
 * Stand-in for the app's API server, which cannot be had. A small HTTP server on this machine
 * (com.sun.net.httpserver) that answers the app's requests from stubs/data/stations.json (read from
 * the working directory, the project root) and from what is posted to it: the station list and its
 * update date, the top list ranked by the listens and favourites posted, the country code (a setting),
 * placeholder station logos and a short WAV tone for each stream path in the data. Streams of a
 * geoblocked station answer 403 while the country code differs from the data's country.
 */
package com.priveria.radioindonesia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ApiServer {

    public final String pais;
    public volatile String updatedAt;
    public volatile String countryCode = "id";
    /** The stations of the data file, as read (url, url2 and url3 are paths on this server). */
    public final List<Map<String, Object>> stations = new CopyOnWriteArrayList<>();
    /** Station id to the count of listens and to the favourite balance (+1 true, -1 false) posted. */
    public final Map<Integer, Integer> listens = new ConcurrentHashMap<>();
    public final Map<Integer, Integer> favourites = new ConcurrentHashMap<>();
    /** The form fields of each error report posted. */
    public final List<Map<String, String>> errors = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @SuppressWarnings("unchecked")
    private ApiServer(int port) throws IOException {
        Map<String, Object> data = (Map<String, Object>) parse(new String(Files.readAllBytes(Paths.get("stubs/data/stations.json")), StandardCharsets.UTF_8));
        pais = (String) data.get("pais");
        updatedAt = (String) data.get("updated_at");
        for (Object station : (List<Object>) data.get("emisoras")) {
            stations.add((Map<String, Object>) station);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static ApiServer start(int port) throws IOException {
        ApiServer apiServer = new ApiServer(port);
        apiServer.server.start();
        return apiServer;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: [port (8765)] [country code (id)]. */
    public static void main(String[] args) throws IOException {
        ApiServer apiServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        if (args.length > 1) {
            apiServer.countryCode = args[1];
        }
        System.out.println("ApiServer listening on http://localhost:" + apiServer.server.getAddress().getPort()
                + " (country " + apiServer.countryCode + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String api = "/v1/pais/" + pais + "/";
        Matcher post = Pattern.compile(Pattern.quote(api) + "(favorita|listen)/(\\d+)").matcher(path);
        boolean get = method.equals("GET");
        if (get && path.equals(api + "emisoras")) {
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> station : stations) {
                Map<String, Object> item = new LinkedHashMap<>(station);
                for (String key : new String[]{"url", "url2", "url3"}) {
                    if (item.get(key) != null) {
                        item.put(key, URLEncoder.encode(base + item.get(key), "UTF-8"));
                    }
                }
                list.add(item);
            }
            sendJson(ex, 200, answer("updated_at", updatedAt, "data", list));
        } else if (get && path.equals(api + "last_update")) {
            sendJson(ex, 200, answer("updated_at", updatedAt));
        } else if (get && path.equals(api + "top")) {
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            List<Map<String, Object>> ranked = new ArrayList<>(stations);
            ranked.sort(Comparator.comparingInt((Map<String, Object> s) -> -score(s)).thenComparingInt(s -> (Integer) s.get("id")));
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> station : ranked.subList(0, Math.min(20, ranked.size()))) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("idEmiFavorita", station.get("id"));
                item.put("nombre", station.get("nombre"));
                item.put("url", URLEncoder.encode(base + station.get("url"), "UTF-8"));
                item.put("imagen", station.get("imagen"));
                item.put("favorita", score(station));
                list.add(item);
            }
            sendJson(ex, 200, answer("data", list));
        } else if (get && path.equals("/v1/country")) {
            sendJson(ex, 200, answer("country_code", countryCode));
        } else if (method.equals("POST") && post.matches() && station(Integer.parseInt(post.group(2)), null) != null) {
            int id = Integer.parseInt(post.group(2));
            if (post.group(1).equals("listen")) {
                listens.merge(id, 1, Integer::sum);
            } else {
                favourites.merge(id, "true".equals(form(ex).get("favorita")) ? 1 : -1, Integer::sum);
            }
            sendJson(ex, 200, answer());
        } else if (method.equals("POST") && path.equals("/v1/error")) {
            errors.add(form(ex));
            sendJson(ex, 200, answer());
        } else if (get && path.startsWith("/images/stations/" + pais + "/") && image(path.substring(path.lastIndexOf('/') + 1))) {
            send(ex, 200, "image/png", png(path.substring(path.lastIndexOf('/') + 1).hashCode()));
        } else if (get && path.startsWith("/stream/") && path.endsWith(".wav") && station(-1, path) != null) {
            if (Integer.valueOf(1).equals(station(-1, path).get("geoblocked")) && !pais.equals(countryCode)) {
                sendJson(ex, 403, answer("code", 403));
            } else {
                send(ex, 200, "audio/wav", wav(8000, 2));
            }
        } else {
            sendJson(ex, 404, answer("code", 404));
        }
    }

    private int score(Map<String, Object> station) {
        Integer id = (Integer) station.get("id");
        return listens.getOrDefault(id, 0) + favourites.getOrDefault(id, 0);
    }

    /** The station with this id, or whose url, url2 or url3 is this path. */
    private Map<String, Object> station(int id, String path) {
        for (Map<String, Object> station : stations) {
            if (station.get("id").equals(id) || path != null && (path.equals(station.get("url"))
                    || path.equals(station.get("url2")) || path.equals(station.get("url3")))) {
                return station;
            }
        }
        return null;
    }

    private boolean image(String name) {
        for (Map<String, Object> station : stations) {
            if (name.equals(station.get("imagen"))) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> answer(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", 200);
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static void sendJson(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** 16-bit mono PCM WAV of a 440 Hz tone. */
    static byte[] wav(int rate, int seconds) {
        int n = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return b.array();
    }

    /** A 48x48 PNG of one colour, taken from the seed. */
    static byte[] png(int seed) throws IOException {
        int size = 48;
        byte[] raw = new byte[size * (1 + 3 * size)];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int at = y * (1 + 3 * size) + 1 + 3 * x;
                raw[at] = (byte) (seed >> 16);
                raw[at + 1] = (byte) (seed >> 8);
                raw[at + 2] = (byte) seed;
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeAndData = ByteBuffer.allocate(4 + data.length).put(type.getBytes(StandardCharsets.US_ASCII)).put(data).array();
        CRC32 crc = new CRC32();
        crc.update(typeAndData);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typeAndData);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // Minimal JSON: objects become LinkedHashMap, arrays ArrayList, whole numbers Integer.

    static Object parse(String s) {
        return value(s, new int[]{0});
    }

    private static Object value(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
        char c = s.charAt(at[0]);
        if (c == '{' || c == '[') {
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            at[0]++;
            while (true) {
                while (Character.isWhitespace(s.charAt(at[0])) || s.charAt(at[0]) == ',') {
                    at[0]++;
                }
                if (s.charAt(at[0]) == '}' || s.charAt(at[0]) == ']') {
                    at[0]++;
                    return c == '{' ? map : list;
                }
                if (c == '[') {
                    list.add(value(s, at));
                } else {
                    String key = (String) value(s, at);
                    at[0] = s.indexOf(':', at[0]) + 1;
                    map.put(key, value(s, at));
                }
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            while ((c = s.charAt(++at[0])) != '"') {
                if (c == '\\') {
                    c = s.charAt(++at[0]);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16);
                        at[0] += 4;
                    } else if (c == 'n') {
                        c = '\n';
                    } else if (c == 't') {
                        c = '\t';
                    }
                }
                b.append(c);
            }
            at[0]++;
            return b.toString();
        }
        int start = at[0];
        while (at[0] < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(at[0])) < 0) {
            at[0]++;
        }
        String word = s.substring(start, at[0]);
        if (word.equals("null")) {
            return null;
        }
        if (word.equals("true") || word.equals("false")) {
            return Boolean.valueOf(word);
        }
        return word.matches("-?\\d+") ? (Object) Integer.valueOf(word) : (Object) Double.valueOf(word);
    }

    static String toJson(Object o) {
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(b.length() == 0 ? "{" : ",").append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
            }
            return b.length() == 0 ? "{}" : b.append('}').toString();
        }
        if (o instanceof List) {
            for (Object item : (List<?>) o) {
                b.append(b.length() == 0 ? "[" : ",").append(toJson(item));
            }
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        if (o instanceof String) {
            b.append('"');
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            return b.append('"').toString();
        }
        return String.valueOf(o);
    }
}
