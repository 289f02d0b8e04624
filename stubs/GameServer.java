// Stand-in for the game's server, which can't be had here. It listens where strings.xml's URLs
// point (127.0.0.1) and prints each form it gets. The device report answers a device id: the
// posted one when positive, else the one it gave before to the same androidId, oaid or imei, else
// the next new one (1, 2, ...). The tracking record and the ad-error report answer "ok".
// Run it from the project folder: java stubs/GameServer.java

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {
    private static final String[] DEVICE_KEYS = {"androidId", "oaid", "imei"};
    private static final Map<String, Long> ids = new HashMap<>();
    private static long lastId;

    public static void main(String[] args) throws IOException {
        String strings = Files.readString(Path.of("src/main/res/values/strings.xml"));
        Matcher url = Pattern.compile("name=\"(\\w+Url)\">http://([^:/]+):(\\d+)(/[^<]*)<").matcher(strings);
        HttpServer server = null;
        while (url.find()) {
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress(url.group(2), Integer.parseInt(url.group(3))), 0);
                System.out.println("GameServer on " + url.group(2) + ":" + url.group(3));
            }
            boolean deviceReport = url.group(1).equals("deviceReportUrl");
            server.createContext(url.group(4), exchange -> {
                Map<String, String> form = form(exchange);
                System.out.println(exchange.getRequestURI().getPath() + " " + form);
                answer(exchange, deviceReport ? Long.toString(deviceId(form)) : "ok");
            });
        }
        server.start();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static synchronized long deviceId(Map<String, String> form) {
        long id;
        try {
            id = Long.parseLong(form.getOrDefault("deviceId", ""));
        } catch (NumberFormatException exception) {
            id = 0;
        }
        for (String key : DEVICE_KEYS) {
            String value = form.getOrDefault(key, "");
            if (id <= 0 && !value.isEmpty()) {
                id = ids.getOrDefault(key + "=" + value, 0L);
            }
        }
        if (id <= 0) {
            id = ++lastId;
        }
        lastId = Math.max(lastId, id);
        for (String key : DEVICE_KEYS) {
            String value = form.getOrDefault(key, "");
            if (!value.isEmpty()) {
                ids.put(key + "=" + value, id);
            }
        }
        return id;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }
}
