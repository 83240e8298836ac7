/*
 * Stand-in for the app's backend server at UrlUtils.BASE_URL, which cannot be had here: a JDK HttpServer
 * on loopback with a free port, answering {"Status":..,"Data":..} computed from each request. Users,
 * issued verification codes and wtokens, uploaded files and error logs are kept in memory.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class Backend {

    public final Map<String, String> users = new HashMap<>();
    public final Map<String, String> codes = new HashMap<>();
    public final Set<String> wtokens = new HashSet<>();
    public final Map<String, byte[]> files = new HashMap<>();
    public final List<Map<String, String>> errLogs = new ArrayList<>();
    public final List<String> requests = new ArrayList<>();
    public int appVersion = 1;
    private final HttpServer server;
    public final String baseUrl;

    public Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        files.put("myApp.apk", "APK of the newest version".getBytes(StandardCharsets.UTF_8));
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> uploads = new HashMap<>();
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), params, uploads);
        } else {
            params.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        Object reply;
        if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
            send(exchange, 200, files.get(path.substring(7)));
            return;
        } else if (path.equals("/CSL/Login/LG")) {
            String phone = params.get("Phone");
            reply = phone != null && params.get("Password").equals(users.get(phone)) ? token() : reply(1, "用户名或密码错误");
        } else if (path.equals("/Product/Info/SendVerifiedCode")) {
            codes.put(params.get("Phone"), String.format("%04d", new Random().nextInt(10000)));
            reply = reply(0, "验证码已发送");
        } else if (path.equals("/CSL/Login/RegisterUser")) {
            String phone = params.get("Phone");
            if (phone == null || !params.get("Code").equals(codes.remove(phone))) {
                reply = reply(1, "验证码错误");
            } else {
                users.put(phone, params.get("Password"));
                reply = token();
            }
        } else if (path.startsWith("/CSL/A_Pay/GetOrderString")) {
            reply = !wtokens.contains(params.get("WToken")) ? reply(-1, "请先登录")
                    : reply(0, "out_trade_no=" + params.get("OrderID") + "&subject=" + params.get("OrderDesc") + "&total_amount=" + params.get("Total"));
        } else if (path.equals("/Android/Upload/UploaImgs")) {
            JSONArray urls = new JSONArray();
            for (Map.Entry<String, byte[]> upload : uploads.entrySet()) {
                String name = files.size() + "_" + upload.getKey();
                files.put(name, upload.getValue());
                urls.add(baseUrl + "/files/" + name);
            }
            reply = urls.size() > 0 ? reply(0, urls) : reply(1, "没有图片");
        } else if (path.equals("/League/StoreService/InsertErrLog")) {
            errLogs.add(params);
            reply = reply(0, errLogs.size());
        } else if (path.equals("/Product/App/QueryAppNewVersion")) {
            reply = reply(0, new JSONObject().fluentPut("Version", appVersion).fluentPut("Url", baseUrl + "/files/myApp.apk"));
        } else {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject token() {
        String wtoken = UUID.randomUUID().toString();
        wtokens.add(wtoken);
        return reply(0, new JSONObject().fluentPut("WToken", wtoken));
    }

    private static JSONObject reply(int status, Object data) {
        return new JSONObject().fluentPut("Status", status).fluentPut("Data", data);
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    /** Splits a multipart body into its fields and files (by their file names), kept byte for byte. */
    private static void multipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> uploads) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            String name = value(head, "name");
            String fileName = value(head, "filename");
            if (fileName != null) {
                uploads.put(fileName, content.getBytes(StandardCharsets.ISO_8859_1));
            } else if (name != null) {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String value(String head, String key) {
        int start = head.indexOf(" " + key + "=\"");
        return start < 0 ? null : head.substring(start + key.length() + 3, head.indexOf('"', start + key.length() + 3));
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
