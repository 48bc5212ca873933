/*
 * A stand-in for the EP (account) server, which can't be had here. It answers POST /auth from what
 * the request carries: a session check (para.authSession set) succeeds when it knows that session
 * value, any other check when it knows para.userInfo.userid; else code "1001" and a message.
 * Run: java stubs/EpServer.java PORT USERID,USERID... SESSIONVALUE,SESSIONVALUE...
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EpServer {

    public static HttpServer start(int port, Collection<String> userids, Collection<String> sessions) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/auth", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String session = field(body, "authSession");
            String answer;
            if (!session.isEmpty()) {
                answer = sessions.contains(session) ? ok(session) : fail("unknown session " + session);
            } else {
                String userid = field(body, "userid");
                answer = userids.contains(userid) ? ok(userid) : fail("unknown user " + userid);
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String ok(String data) {
        return "{\"code\":\"0\",\"msg\":\"success\",\"data\":\"" + data + "\"}";
    }

    private static String fail(String msg) {
        return "{\"code\":\"1001\",\"msg\":\"" + msg + "\"}";
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), Arrays.asList(args.length > 1 ? args[1].split(",") : new String[0]),
                Arrays.asList(args.length > 2 ? args[2].split(",") : new String[0]));
        System.out.println("EP stand-in on port " + server.getAddress().getPort());
    }
}
