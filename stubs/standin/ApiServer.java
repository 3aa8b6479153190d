// Stand-in for WeChat's sign-in API (sns/...) and, on any other path, for the membership server
// that CommPay asks (always "0": unpaid); neither can be reached here.
// A sign-in code is the URL-encoded nickname of the user it signs in.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer implements HttpHandler {
    private final long tokenMillis;
    private final Map<String, String> nicknames = new ConcurrentHashMap<>(); // openid -> nickname
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>(); // -> openid
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>(); // -> expiry

    private ApiServer(long tokenSeconds) {
        tokenMillis = tokenSeconds * 1000;
    }

    /** Serves on 127.0.0.1:port (0: a free one); access tokens live tokenSeconds. */
    public static HttpServer start(int port, long tokenSeconds) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new ApiServer(tokenSeconds));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args.length > 1 ? Long.parseLong(args[1]) : 7200);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String path = ex.getRequestURI().getPath(), code = q.get("code"), body = "0";
        if (path.equals("/sns/oauth2/access_token")) {
            // WeChat also checks the appid and the secret's value, and accepts each code only
            // once; here only presence is checked, and a code gives the same openid every time.
            if (code == null || code.isEmpty() || code.equals("null")) // the app formats a missing code as "null"
                body = error(40029, "invalid code");
            else if (q.get("secret") == null || q.get("secret").isEmpty())
                body = error(41004, "appsecret missing");
            else {
                String openId = "o" + UUID.nameUUIDFromBytes(code.getBytes("UTF-8")).toString().replace("-", "");
                nicknames.put(openId, code);
                body = tokens(openId);
            }
        } else if (path.equals("/sns/auth")) {
            Long expiry = accessTokens.get(String.valueOf(q.get("access_token")));
            body = expiry == null ? error(40001, "invalid credential")
                    : expiry > System.currentTimeMillis() ? error(0, "ok") : error(42001, "access_token expired");
        } else if (path.equals("/sns/oauth2/refresh_token")) {
            // Refresh tokens never expire here, unlike WeChat's.
            String openId = refreshTokens.get(String.valueOf(q.get("refresh_token")));
            body = openId == null ? error(40030, "invalid refresh_token") : tokens(openId);
        } else if (path.equals("/sns/userinfo")) {
            // WeChat's userinfo also requires a valid access_token; this ignores it and answers
            // for any openid it has issued.
            String nickname = nicknames.get(String.valueOf(q.get("openid")));
            body = nickname == null ? error(40003, "invalid openid") : String.format("{\"openid\":\"%s\","
                    + "\"nickname\":\"%s\",\"sex\":0,\"province\":\"\",\"city\":\"\",\"country\":\"CN\",\"headimgurl\":\"\"}",
                    q.get("openid"), nickname.replace("\\", "\\\\").replace("\"", "\\\""));
        }
        byte[] bytes = body.getBytes("UTF-8"); // as WeChat's: UTF-8, no charset named
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private String tokens(String openId) {
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, System.currentTimeMillis() + tokenMillis);
        refreshTokens.put(refresh, openId);
        return String.format("{\"access_token\":\"%s\",\"expires_in\":%d,\"refresh_token\":\"%s\",\"openid\":\"%s\","
                + "\"scope\":\"snsapi_userinfo\"}", access, tokenMillis / 1000, refresh, openId);
    }

    private static String error(int code, String msg) {
        return String.format("{\"errcode\":%d,\"errmsg\":\"%s\"}", code, msg);
    }
}
