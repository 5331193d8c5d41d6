// Stand-in for the push server, which can't be had here: java stubs/PushServer.java PORT
// Takes the app's registrations (a JSON POST to //api//subscribe), keeps the latest per deviceID,
// prints what it holds after each request and answers with the registration it stored.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushServer {
    static final Pattern DEVICE_ID = Pattern.compile("\\s*\\{.*\"deviceID\"\\s*:\\s*\"([^\"]+)\".*}\\s*", Pattern.DOTALL);
    static final Map<String, String> registrations = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8").trim();
            Matcher device = DEVICE_ID.matcher(body);
            // The URI as sent: a parsed path would take "api" for a host.
            boolean stored = exchange.getRequestMethod().equals("POST")
                && exchange.getRequestURI().toString().equals("//api//subscribe") && device.matches();
            synchronized (registrations) {
                if (stored) {
                    registrations.put(device.group(1), body);
                }
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + ", held: " + registrations.values());
            }
            byte[] answer = (stored ? body : "{\"error\":\"not a registration\"}").getBytes("UTF-8");
            exchange.sendResponseHeaders(stored ? 200 : 400, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }
}
