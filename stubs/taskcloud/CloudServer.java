// Stand-in for the cloud server behind HomeActivity.SERVER_URL, which cannot be had: a small
// working replacement that keeps users, sessions and backups in memory and answers in the JSON
// that the app reads. The mails the real server would send are kept in the outbox and printed.
// The app's URL stays as it is: the JVM's proxy settings (http.proxyHost=127.0.0.1,
// http.proxyPort=<port>) bring its requests here, with the full URL in the request line.
package taskcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer implements HttpHandler {
    /** user name -> password */
    public final Map<String, String> users = Collections.synchronizedMap(new HashMap<String, String>());
    /** backup identifier -> {"username", "root"} */
    public final Map<String, JSONObject> backups = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
    /** the mails sent, each "to: text" */
    public final List<String> outbox = Collections.synchronizedList(new ArrayList<String>());
    /** session cookie -> user name */
    private final Map<String, String> sessions = new HashMap<>();
    private final HttpServer server;
    private int lastIdentifier = 0;

    private CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static CloudServer start(int port) throws IOException {
        return new CloudServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CloudServer cloudServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Cloud server on 127.0.0.1:" + cloudServer.port());
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String response;
        try {
            JSONObject answer = new JSONObject();
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String sessionUser = sessions.get(exchange.getRequestHeaders().getFirst("Cookie"));
            String username = request.optString("username", "");
            switch (exchange.getRequestURI().getPath()) {
                case "/signup":
                    if (username.isEmpty() || !request.has("password")) {
                        answer.put("response", "error in request");
                    } else if (users.containsKey(username)) {
                        answer.put("response", "user already exists");
                    } else {
                        users.put(username, request.getString("password"));
                        answer.put("response", "success");
                    }
                    break;
                case "/login":
                    if (!users.containsKey(username)) {
                        answer.put("response", "no such user");
                    } else if (!users.get(username).equals(request.optString("password"))) {
                        answer.put("response", "wrong password");
                    } else {
                        String cookie = "session=" + UUID.randomUUID();
                        sessions.put(cookie, username);
                        exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/");
                        answer.put("response", "success");
                    }
                    break;
                case "/up":
                    if (sessionUser == null) {
                        answer.put("response", "error in request");
                    } else {
                        backups.put(Integer.toString(++lastIdentifier),
                                new JSONObject().put("username", sessionUser).put("root", request.getJSONObject("root")));
                        answer.put("response", "success");
                    }
                    break;
                case "/down":
                    if (sessionUser == null) {
                        answer.put("status", "error in request");
                    } else {
                        JSONArray list = new JSONArray();
                        for (Map.Entry<String, JSONObject> backup : backups.entrySet())
                            if (backup.getValue().getString("username").equals(sessionUser))
                                list.put(new JSONObject().put("identifier", backup.getKey()).put("root", backup.getValue().get("root")));
                        answer.put("status", "success").put("backup", list);
                    }
                    break;
                case "/delete":
                    answer.put("response", "error in request");
                    for (Iterator<Map.Entry<String, JSONObject>> i = backups.entrySet().iterator(); i.hasNext(); ) {
                        Map.Entry<String, JSONObject> backup = i.next();
                        if (backup.getKey().equals(request.optString("identifier")) && backup.getValue().getString("username").equals(sessionUser)) {
                            i.remove();
                            answer.put("response", "success");
                        }
                    }
                    break;
                case "/password":
                    if (sessionUser == null || request.optString("email").isEmpty()) {
                        answer.put("response", "error in request");
                    } else {
                        mail(request.getString("email"), "Your private lists' password is " + request.optString("password"));
                        answer.put("response", "success");
                    }
                    break;
                case "/loginpassword":
                    if (!users.containsKey(username)) {
                        answer.put("response", "no such user");
                    } else {
                        mail(username, "Your password is " + users.get(username));
                        answer.put("response", "success");
                    }
                    break;
                default:
                    answer.put("response", "error in request");
            }
            response = answer.toString();
        } catch (JSONException e) {
            response = "{\"response\":\"error in request\"}";
        }
        byte[] out = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private void mail(String to, String text) {
        outbox.add(to + ": " + text);
        System.out.println("Mail to " + to + ": " + text);
    }
}
