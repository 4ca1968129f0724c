// Stand-in for the cloud server behind HomeActivity.SERVER_URL, which cannot be had: a small
// working replacement that keeps users, sessions and backups in memory and answers in the JSON
// that the app reads. The mails the real server would send are kept in the outbox and printed.
// It answers over HTTPS, with a certificate for the server's host name that keytool makes at
// start; a client trusts it through sslContext. The app's URL stays as it is: the JVM's proxy
// settings (https.proxyHost=127.0.0.1, https.proxyPort=<port>) bring its requests to the port,
// which takes the proxy's CONNECT and passes the encrypted stream on to the server.
package taskcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer implements HttpHandler {
    public static final String HOST = "api.taskcloud.example";
    private static final char[] STORE_PASSWORD = "taskcloud".toCharArray();
    private static SSLContext sslContext;
    /** user name -> password */
    public final Map<String, String> users = Collections.synchronizedMap(new HashMap<String, String>());
    /** backup identifier -> {"username", "root"} */
    public final Map<String, JSONObject> backups = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
    /** the mails sent, each "to: text" */
    public final List<String> outbox = Collections.synchronizedList(new ArrayList<String>());
    /** session cookie -> user name */
    private final Map<String, String> sessions = new HashMap<>();
    private final HttpsServer server;
    private final ServerSocket proxy;
    private int lastIdentifier = 0;

    private CloudServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this::tunnel).start();
    }

    public static CloudServer start(int port) throws Exception {
        return new CloudServer(port);
    }

    /** The key and certificate for HOST, made once by the JDK's keytool. */
    public static synchronized SSLContext sslContext() throws Exception {
        if (sslContext == null) {
            File store = File.createTempFile("taskcloud", ".p12");
            store.delete();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                    "-storepass", new String(STORE_PASSWORD), "-keyalg", "RSA", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST)
                    .inheritIO().start().waitFor();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keyStore.load(in, STORE_PASSWORD);
            }
            store.delete();
            KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
            keys.init(keyStore, STORE_PASSWORD);
            TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
            trust.init(keyStore);
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        }
        return sslContext;
    }

    /** Answers each CONNECT and joins its socket to the HTTPS server's, until stop. */
    private void tunnel() {
        try {
            while (true) {
                Socket client = proxy.accept();
                InputStream in = client.getInputStream();
                // Reads and throws away the request up to its blank line, which is four CR or LF
                // bytes in a row; the host and port it names are never looked at.
                for (int c, ends = 0; ends < 4 && (c = in.read()) != -1; )
                    ends = c == '\r' || c == '\n' ? ends + 1 : 0;
                // Every tunnel goes to the local HTTPS server, whatever host the request named,
                // whereas a proxy following HTTP's CONNECT opens its connection to that named
                // host.
                Socket target = new Socket("127.0.0.1", server.getAddress().getPort());
                // The method is not checked, so any request that reaches this port, not only
                // CONNECT, is answered as an established tunnel.
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pipe(client, target);
                pipe(target, client);
            }
        } catch (IOException e) {
            // stop closed the port
        }
    }

    private static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
                to.shutdownOutput();
            } catch (IOException e) {
                // the other side has closed
            }
        }).start();
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        CloudServer cloudServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Cloud server for https://" + HOST + "/ behind the proxy 127.0.0.1:" + cloudServer.port());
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
