/*
 * WeChatApiStub: a stand-in for WeChat's API servers (api.weixin.qq.com, open.weixin.qq.com), for the example
 * application and the tests of calkin-core. It is not WeChat and not a rebuild of it: it answers only the endpoints
 * that the library's WeChat clients and WeChatLoginApiUtils call, plus the two steps a WeChat user does on the phone:
 *   GET /wxa/login?appid=..[&user=..]         the mini-program's wx.login + wx.getUserInfo: a fresh code and the
 *                                            rawData, signature, encryptedData and iv made with that code's session key
 *   GET /connect/qrconnect?appid=..&redirect_uri=..&state=..[&user=..]   the QR page, "scanned" at once: it redirects
 *                                            to redirect_uri?code=..&state=.. with a fresh code
 *   GET /sns/jscode2session, /cgi-bin/token, /sns/oauth2/access_token, /sns/oauth2/refresh_token, /sns/userinfo, /sns/auth
 * Every answer is computed from the request: codes it issued map to openids, session keys and tokens; an unknown
 * code or token gets WeChat's {"errcode":..,"errmsg":..} answer. State lives in memory until the process ends.
 * Start: java stubs/WeChatApiStub.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WeChatApiStub {

    private static final SecureRandom RANDOM = new SecureRandom();
    /** mini-program code -> {appid, openid, session_key} */
    private static final Map<String, String[]> JS_CODES = new ConcurrentHashMap<>();
    /** QR code -> {appid, openid} */
    private static final Map<String, String[]> OAUTH_CODES = new ConcurrentHashMap<>();
    /** refresh_token -> {appid, openid} */
    private static final Map<String, String[]> REFRESH_TOKENS = new ConcurrentHashMap<>();
    /** access_token -> openid */
    private static final Map<String, String> ACCESS_TOKENS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", WeChatApiStub::handle);
        server.start();
        System.out.println("WeChatApiStub listening on port " + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String body;
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/wxa/login": body = wxaLogin(q); break;
                case "/connect/qrconnect": qrConnect(exchange, q); return;
                case "/sns/jscode2session": body = jsCode2Session(q); break;
                // Any request with an appid gets a fresh token here; secret is never checked and
                // the token is not stored, unlike WeChat, which rejects a wrong appid and secret
                // pair.
                case "/cgi-bin/token": body = q.get("appid") == null ? error(40013, "invalid appid")
                        : "{\"access_token\":\"" + random(16) + "\",\"expires_in\":7200}"; break;
                case "/sns/oauth2/access_token": body = oauthAccessToken(q); break;
                case "/sns/oauth2/refresh_token": body = refreshToken(q); break;
                case "/sns/userinfo": body = validToken(q) ? userInfo(q.get("openid")) : invalidToken(); break;
                case "/sns/auth": body = validToken(q) ? error(0, "ok") : invalidToken(); break;
                default: body = error(-1, "not found: " + exchange.getRequestURI().getPath());
            }
        } catch (Exception e) {
            body = error(-1, String.valueOf(e));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String wxaLogin(Map<String, String> q) throws Exception {
        String appid = q.get("appid");
        String openid = openid(appid, q.getOrDefault("user", "wx-user"));
        byte[] sessionKey = bytes(16);
        byte[] iv = bytes(16);
        String code = random(16);
        JS_CODES.put(code, new String[]{appid, openid, base64(sessionKey)});
        String rawData = "{\"nickName\":\"" + nickname(openid) + "\",\"gender\":1,\"avatarUrl\":\"\"}";
        String userInfo = "{\"openId\":\"" + openid + "\",\"nickName\":\"" + nickname(openid)
                + "\",\"gender\":1,\"avatarUrl\":\"\",\"watermark\":{\"appid\":\"" + appid
                + "\",\"timestamp\":" + System.currentTimeMillis() / 1000 + "}}";
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(iv));
        String encryptedData = base64(cipher.doFinal(userInfo.getBytes(StandardCharsets.UTF_8)));
        return "{\"code\":\"" + code + "\",\"rawData\":\"" + rawData.replace("\"", "\\\"")
                + "\",\"signature\":\"" + sha1(rawData + base64(sessionKey))
                + "\",\"encryptedData\":\"" + encryptedData + "\",\"iv\":\"" + base64(iv) + "\"}";
    }

    private static void qrConnect(HttpExchange exchange, Map<String, String> q) throws IOException {
        String code = random(16);
        OAUTH_CODES.put(code, new String[]{q.get("appid"), openid(q.get("appid"), q.getOrDefault("user", "wx-user"))});
        String redirectUri = q.get("redirect_uri");
        exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?")
                + "code=" + code + "&state=" + URLEncoder.encode(q.getOrDefault("state", ""), StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static String jsCode2Session(Map<String, String> q) {
        String[] issued = JS_CODES.remove(String.valueOf(q.get("js_code")));
        // Only appid is matched against the issued code and secret is ignored, in this and the QR
        // token exchange, unlike WeChat, which also rejects a wrong secret.
        if (issued == null || !issued[0].equals(q.get("appid"))) {
            return error(40029, "invalid code");
        }
        return "{\"openid\":\"" + issued[1] + "\",\"session_key\":\"" + issued[2] + "\"}";
    }

    private static String oauthAccessToken(Map<String, String> q) {
        String[] issued = OAUTH_CODES.remove(String.valueOf(q.get("code")));
        if (issued == null || !issued[0].equals(q.get("appid"))) {
            return error(40029, "invalid code");
        }
        String refreshToken = random(16);
        REFRESH_TOKENS.put(refreshToken, issued);
        return accessToken(issued[1], refreshToken);
    }

    private static String refreshToken(Map<String, String> q) {
        String refreshToken = String.valueOf(q.get("refresh_token"));
        // Refresh tokens stay valid here until the process ends, unlike WeChat's, which expire.
        String[] issued = REFRESH_TOKENS.get(refreshToken);
        if (issued == null || !issued[0].equals(q.get("appid"))) {
            return error(40030, "invalid refresh_token");
        }
        return accessToken(issued[1], refreshToken);
    }

    private static String accessToken(String openid, String refreshToken) {
        String accessToken = random(16);
        // Tokens here never expire despite expires_in 7200, unlike WeChat, where an access token
        // stops working after that many seconds.
        ACCESS_TOKENS.put(accessToken, openid);
        return "{\"access_token\":\"" + accessToken + "\",\"expires_in\":7200,\"refresh_token\":\"" + refreshToken
                + "\",\"openid\":\"" + openid + "\",\"scope\":\"snsapi_login\",\"unionid\":\"u" + openid.substring(1) + "\"}";
    }

    private static boolean validToken(Map<String, String> q) {
        return q.get("openid") != null && q.get("openid").equals(ACCESS_TOKENS.get(String.valueOf(q.get("access_token"))));
    }

    private static String invalidToken() {
        return error(40001, "invalid credential, access_token is invalid or not latest");
    }

    private static String userInfo(String openid) {
        return "{\"openid\":\"" + openid + "\",\"nickname\":\"" + nickname(openid) + "\",\"sex\":1,\"province\":\"\","
                + "\"city\":\"\",\"country\":\"CN\",\"headimgurl\":\"\",\"privilege\":[],\"unionid\":\"u" + openid.substring(1) + "\"}";
    }

    private static String error(int errcode, String errmsg) {
        return "{\"errcode\":" + errcode + ",\"errmsg\":\"" + errmsg.replace("\"", "'") + "\"}";
    }

    private static String openid(String appid, String user) {
        return "o" + sha1(appid + "/" + user).substring(0, 27);
    }

    private static String nickname(String openid) {
        return "user-" + openid.substring(1, 7);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String sha1(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static String random(int n) {
        return sha1(base64(bytes(n))).substring(0, 2 * n);
    }

    private static String base64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }
}
