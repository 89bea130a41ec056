/*
 * STAND-IN for the app's server, which can't be had here. A small HTTP server on NanoHTTPD that
 * answers the app's four .action requests and the user's page from the tables in data.json
 * (beside this file); changes live in memory while it runs. It answers by the last segment of the
 * path, whatever the host, so the app reaches it through http.proxyHost/http.proxyPort.
 * Run by itself: see README.md.
 */
package sns;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnsServer extends NanoHTTPD {
    private final JSONObject tables;
    private int nextId = 1;

    public SnsServer(int port) throws IOException, JSONException {
        super(port);
        tables = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/sns/data.json")),
                StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        SnsServer server = new SnsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("stand-in server on port " + server.getListeningPort());
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        try {
            session.parseBody(new HashMap<String, String>());
            Map<String, String> p = session.getParms();
            String uri = session.getUri();
            String action = uri.substring(uri.lastIndexOf('/') + 1);
            JSONArray table = tables.optJSONArray(p.get("table_name"));
            switch (action) {
                case "userAction_table_search_new.action": {
                    JSONArray found = find(table, new JSONObject(p.get("str_search")));
                    return json(found.length() == 0 ? new JSONArray().put(0) : found.put(found.length()));
                }
                case "userAction_table_search_new_ch.action": {
                    JSONArray found = find(table, new JSONObject(decode(p.get("str_search"))));
                    int size = Integer.parseInt(p.get("pageSize"));
                    int from = (Integer.parseInt(p.get("currentPage")) - 1) * size;
                    JSONArray page = new JSONArray();
                    for (int i = from; i < found.length() && i < from + size; i++) {
                        page.put(found.get(i));
                    }
                    return json(page.put(found.length()));
                }
                case "userAction_table_return_id.action":
                    return json(find(table, new JSONObject().put(p.get("key"), p.get("value"))));
                case "userAction_table_update_new_ch.action": {
                    JSONObject fields = new JSONObject(decode(p.get("json")));
                    JSONArray found = find(table, new JSONObject(p.get("json_filed")));
                    if (found.length() == 0) {
                        JSONObject record = new JSONObject().put("_id", "new" + nextId++);
                        table.put(record);
                        found.put(record);
                    }
                    for (int i = 0; i < found.length(); i++) {
                        for (Iterator<String> keys = fields.keys(); keys.hasNext();) {
                            String key = keys.next();
                            found.getJSONObject(i).put(key, fields.get(key));
                        }
                    }
                    return json(found.length());
                }
                case "": {
                    JSONArray users = find(tables.getJSONArray("user"), new JSONObject().put("_id", String.valueOf(p.get("_id"))));
                    if (users.length() == 0) {
                        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no such user");
                    }
                    return newFixedLengthResponse(Response.Status.OK, "text/html; charset=UTF-8",
                            "<html><body><h1>" + users.getJSONObject(0).optString("name") + "</h1></body></html>");
                }
                default:
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "unknown action");
            }
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    private static Response json(Object body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", body.toString());
    }

    private static String decode(String value) throws IOException {
        return URLDecoder.decode(value, "UTF-8");
    }

    /** The records that match every field of the filter: equal, or {$regex, $options}. */
    private static JSONArray find(JSONArray table, JSONObject filter) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < table.length(); i++) {
            JSONObject record = table.getJSONObject(i);
            boolean match = true;
            for (Iterator<String> keys = filter.keys(); match && keys.hasNext();) {
                String key = keys.next();
                Object want = filter.get(key);
                String have = record.optString(key, null);
                if (want instanceof JSONObject) {
                    JSONObject regex = (JSONObject) want;
                    int flags = regex.optString("$options").contains("i")
                            ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
                    match = have != null && Pattern.compile(regex.getString("$regex"), flags).matcher(have).find();
                } else {
                    match = want.toString().equals(have);
                }
            }
            if (match) {
                found.put(record);
            }
        }
        return found;
    }
}
