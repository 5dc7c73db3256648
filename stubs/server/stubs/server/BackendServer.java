/*
 * Stands in for the app's backend over HTTP: JSON-RPC at /json/rpc and /api/<version>/rpc (body, or
 * a "json" query parameter), covers and images at /delivery/img, book files at
 * /delivery/document/<id> (previews at /delivery/document/<id>/preview), side-loaded uploads at
 * /delivery/document/upload, and plain pages for the shop's terms and the payment form. Listens on
 * 127.0.0.1 only.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    public static final int DEFAULT_PORT = 8181;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Backend backend;

    /** Starts the server on 127.0.0.1 (port 0: any free port) with the data of the given file. */
    public BackendServer(int port, File data) throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        backend = new Backend(data, "http://127.0.0.1:" + server.getAddress().getPort());
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** The base URL for both connector endpoints. */
    public String getEndpoint() {
        return backend.base;
    }

    /** The analytics events received, as "topic settings", oldest first. */
    public List<String> analyticsEvents() {
        return backend.events;
    }

    /** The billing stand-in's only way to pay: a test marks the basket paid. */
    public boolean markPaymentMade(String basketId) {
        return backend.markPaymentMade(basketId);
    }

    /**
     * A test sets the dates of a user's profile (epoch ms, 0: none): when the password expires, and
     * the deadline for verifying the e-mail address, which leaves the address unverified till then.
     */
    public void setAccountDates(String userName, long passwordExpires, long emailDeadline) {
        synchronized (backend) {
            Backend.User user = backend.findUser(userName);
            user.passwordExpires = passwordExpires;
            user.emailDeadline = emailDeadline;
            user.verified = emailDeadline == 0;
        }
    }

    /** The users whose password reset was requested, in order (the mail itself is not sent here). */
    public List<String> passwordResets() {
        synchronized (backend) {
            return new ArrayList<>(backend.passwordResets);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/backend.json");
        System.out.println("Backend replacement listening on " + new BackendServer(port, data).getEndpoint());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.equals("/json/rpc") || path.matches("/api/[^/]+/rpc")) {
                rpc(exchange, query);
            } else if (path.equals("/delivery/img")) {
                image(exchange, query);
            } else if (path.equals("/delivery/document/upload")) {
                upload(exchange, query);
            } else if (path.startsWith("/delivery/document/") && path.endsWith("/preview")) {
                byte[] preview = backend.preview(query.get("token"),
                        path.substring("/delivery/document/".length(), path.length() - "/preview".length()));
                if (preview == null) {
                    send(exchange, 403, "text/plain", "No preview".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/epub+zip", preview);
                }
            } else if (path.startsWith("/delivery/document/")) {
                Backend.Copy copy = backend.download(query.get("token"), path.substring("/delivery/document/".length()));
                if (copy == null) {
                    send(exchange, 403, "text/plain", "Not a document of this user".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, copy.book.format.equals("PDF") ? "application/pdf" : "application/epub+zip", copy.book.bytes);
                }
            } else if (path.startsWith("/shop/") || path.startsWith("/basket/")) {
                page(exchange, path, query);
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** JSON-RPC: answers {"result":...} or, with HTTP 200 too, {"error":{...,"reaktorErrorCode":...}}. */
    private void rpc(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        JSONObject invocation = new JSONObject(body.isEmpty() ? query.get("json") : body);
        JSONObject response = new JSONObject().put("id", invocation.opt("id"));
        try {
            Object result = backend.call(invocation.getString("method"), invocation.optJSONArray("params"));
            response.put("result", result == null ? JSONObject.NULL : result);
        } catch (Backend.RpcError e) {
            int code = e.code.equals("AUTHENTICATION_INVALID") ? 401 : e.code.equals("UNKNOWN_ENTITY_ERROR") ? 404 : 400;
            response.put("error", new JSONObject().put("code", code).put("msg", e.getMessage())
                    .put("reaktorErrorCode", e.code).put("callId", invocation.optString("method")));
        }
        send(exchange, 200, "application/json; charset=UTF-8", response.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Covers (DOCUMENTIMAGE), channel teasers and banners (CONTENTPRESENTATION), feed user pictures (USERIMAGE). */
    private void image(HttpExchange exchange, Map<String, String> query) throws IOException {
        String type = String.valueOf(query.get("type"));
        String key = null;
        int width = 120, height = 180;
        synchronized (backend) {
            if (type.equals("DOCUMENTIMAGE")) {
                String id = String.valueOf(query.get("documentID"));
                Backend.Copy copy = backend.copies.get(id);
                key = copy != null ? copy.book.id : backend.books.containsKey(id) ? id : null;
                int scale = Map.of("original", 6, "large", 4, "normal", 3, "medium", 3, "small", 2, "mini", 1)
                        .getOrDefault(String.valueOf(query.get("size")), 3);
                width = 40 * scale;
                height = 60 * scale;
            } else if (type.equals("CONTENTPRESENTATION")) {
                JSONObject channel = backend.channels.get(query.get("presentationID"));
                key = channel != null && channel.optBoolean("images")
                        && String.valueOf(query.get("imageID")).matches(channel.optString("id") + "-(tablet-L|hdpi|mdpi)\\.png")
                        ? query.get("imageID") : null;
                width = 320;
                height = 120;
            } else if (type.equals("USERIMAGE")) {
                key = backend.findUser(String.valueOf(query.get("userName"))) != null ? query.get("userName") : null;
                width = height = 48;
            }
        }
        if (key == null) {
            send(exchange, 404, "text/plain", "No image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((key.hashCode() & 0xff) / 255f, 0.45f, 0.75f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    /** The client's upload wants status 200 and exactly "OK <new document id>". */
    private void upload(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        try {
            String id = backend.upload(query.get("token"), query.get("addToList"), String.valueOf(query.get("fileName")),
                    query.get("format"), query.get("md5"), exchange.getRequestBody().readAllBytes());
            send(exchange, 200, "text/plain", ("OK " + id).getBytes(StandardCharsets.UTF_8));
        } catch (Backend.RpcError e) {
            send(exchange, 403, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Shop pages: terms and privacy under a nature's shop URL, and the payment form, which fails
     * unless a test marked its basket paid.
     */
    private void page(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String html;
        if (path.equals("/shop/payment")) {
            boolean paid;
            synchronized (backend) {
                Backend.Basket basket = backend.baskets.get(query.get("basketID"));
                paid = basket != null && basket.paid;
            }
            html = "<h1>Payment</h1><p>Payment is not available here.</p><p><a href=\"" + backend.base
                    + (paid ? "/shop/payment/return?authResult=AUTHORISED&basketID=" : "/basket/checkout/failure?basketID=")
                    + query.get("basketID") + "\">Back to the app</a></p>";
        } else if (path.startsWith("/basket/checkout/failure")) {
            html = "<h1>Payment failed</h1><p>No payment was made.</p>";
        } else {
            html = "<h1>" + path.substring(path.lastIndexOf('/') + 1).replaceAll("[^\\w .-]", "") + "</h1>"
                    + "<p>The shop's terms and policies for " + path.replaceAll("[^\\w/.-]", "") + ".</p>";
        }
        send(exchange, 200, "text/html; charset=UTF-8",
                ("<!DOCTYPE html><html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
