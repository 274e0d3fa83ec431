// Replacement for the app's API server, which can't be had here: entry point; listens on 127.0.0.1 and hands each request to the routes.
package apiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Executors;

public final class ApiServer {
    private final Store store;
    private final ContentRoutes contents;
    private final CommunityRoutes community;

    private ApiServer(Store store) {
        this.store = store;
        this.community = new CommunityRoutes(store);
        this.contents = new ContentRoutes(store, community);
    }

    /** The servers this process started, by port. */
    private static final java.util.Map<Integer, HttpServer> RUNNING = new java.util.concurrent.ConcurrentHashMap<>();

    /** The stores of the servers this process started, by port. */
    private static final java.util.Map<Integer, Store> STORES = new java.util.concurrent.ConcurrentHashMap<>();

    /** Stops the server this process started on the port, if any: its address then refuses connections. */
    public static void stop(int port) {
        HttpServer server = RUNNING.remove(port);
        STORES.remove(port);
        if (server != null) server.stop(0);
    }

    /**
     * Gives the user of the server this process runs on the port what a purchase on the platform would: a
     * membership record or feature flags (JSON, under that field). Only a test's own call sets one: no endpoint,
     * option or data file grants it.
     */
    public static void grant(int port, String username, String field, String json) throws IOException {
        for (com.fasterxml.jackson.databind.node.ObjectNode user : STORES.get(port).ofType("user")) {
            if (username.equals(user.path("username").asText())) user.set(field, Store.MAPPER.readTree(json));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 8099;
        Path data = null;
        Path save = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--data" -> data = Path.of(args[i + 1]);
                case "--save" -> save = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        System.setProperty("java.awt.headless", "true");
        Store store = new Store(data, save);
        ApiServer api = new ApiServer(store);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", api::handle);
        server.setExecutor(Executors.newSingleThreadExecutor());
        server.start();
        RUNNING.put(port, server);
        STORES.put(port, store);
        System.out.println("API server on http://127.0.0.1:" + port + " with " + store.all().size() + " objects");
    }

    /**
     * The portal's e-mail sign-in page the app shows in its web view: it logs in through POST community/login, shows a
     * refused login's message, and on success opens the app's logon link with the token; the app reads the
     * credentials back through oa.util.login.
     */
    private static String signInPage(String email) {
        String safe = email.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Sign in</title></head><body>"
                + "<form id=\"f\"><input id=\"u\" type=\"email\" value=\"" + safe + "\"><input id=\"p\" type=\"password\">"
                + "<button type=\"submit\">Sign in</button><p id=\"e\" style=\"color:#b00020\"></p></form><script>"
                + "var oa={util:{login:{getUsername:function(){return document.getElementById('u').value;},"
                + "getPassword:function(){return document.getElementById('p').value;}}}};"
                + "document.getElementById('f').onsubmit=function(ev){ev.preventDefault();"
                + "fetch('/community/login',{method:'POST',headers:{'Content-Type':'application/json'},"
                + "body:JSON.stringify({username:oa.util.login.getUsername(),password:oa.util.login.getPassword()})})"
                + ".then(function(r){return r.json();}).then(function(a){if(a.data){location.href='showcase-app://logon-user?token='"
                + "+encodeURIComponent(a.data.token)+'&next=skipOnboarding';}else{document.getElementById('e').textContent=a.i18nMsg;}});};"
                + "</script></body></html>";
    }

    /**
     * Stands in for the portal's 3D flight page (app-fly-ooi.html?i=<id>), whose renderer is a host not rebuilt here: the
     * item's title and its line (the static map PNG of this server), nothing rendered in 3D.
     */
    private static String flightPage(JsonNode o) {
        String title = o.path("title").asText().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head><body>"
                + "<h1>" + title + "</h1><img alt=\"" + title + "\" src=\"/api/staticmap?i=" + o.path("id").asText() + "&amp;size=xlarge\" style=\"width:100%\">"
                + "</body></html>";
    }

    /** The portal's registration page: a plain form that creates the account; once done it links to the sign-in page. */
    private String registerPage(Call call) {
        String message = call.method.equals("POST") ? community.register(call.body()) : "";
        if (message == null) {
            return page("Register", "<p>Your account has been created.</p><p><a href=\"/community/sign-in.html?email="
                    + java.net.URLEncoder.encode(call.body().path("email").asText(), java.nio.charset.StandardCharsets.UTF_8) + "\">Sign in</a></p>");
        }
        return page("Register", "<form method=\"post\"><p style=\"color:#b00020\">" + escape(message) + "</p>" + field(call, "firstName", "First name", "text")
                + field(call, "lastName", "Last name", "text") + field(call, "email", "E-mail address", "email")
                + "<p><label>Password<br><input name=\"password\" type=\"password\"></label></p><button type=\"submit\">Register</button></form>");
    }

    /** The portal's forgotten-password page (opened with the app's token): a plain form whose request is kept under that token. */
    private String resetPasswordPage(Call call) {
        String token = call.params.getOrDefault("token", "");
        boolean unknown = call.method.equals("POST") && !community.requestPasswordReset(call.body().path("email").asText(""), token);
        String email = community.passwordResetEmail(token);
        if (email != null) return page("Reset password", "<p>A link to reset your password has been sent to " + escape(email) + ".</p>");
        return page("Reset password", "<form method=\"post\"><p style=\"color:#b00020\">" + (unknown ? "No account uses this e-mail address." : "") + "</p>"
                + field(call, "email", "E-mail address", "email") + "<button type=\"submit\">Reset password</button></form>");
    }

    private static String field(Call call, String name, String label, String type) {
        return "<p><label>" + label + "<br><input name=\"" + name + "\" type=\"" + type + "\" value=\"" + escape(call.body().path(name).asText("")) + "\"></label></p>";
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    /** A WAV file of the given seconds of silence (4 kHz, 8 bit, mono), the audio guides' sound. */
    private static byte[] silence(int seconds) {
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + 4000 * seconds).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 4000 * seconds).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(4000).putInt(4000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(4000 * seconds);
        while (wav.hasRemaining()) wav.put((byte) 0x80);
        return wav.array();
    }

    /** Whether the id is an image of the data without a picture: an image object, or one an item names only inside it (images, primaryImage, icon). */
    private boolean withoutPicture(String id) {
        JsonNode image = store.get(id);
        if (image != null && (image.has("_data") || image.path("type").asText().equals("image"))) return !image.has("_data");
        for (JsonNode item : store.all()) for (String field : java.util.List.of("images", "primaryImage", "icon"))
            for (JsonNode named : item.findValues(field)) for (JsonNode entry : named.isArray() ? named : java.util.List.of(named))
                if (id.equals(entry.path("id").asText())) return true;
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] bytes;
        String contentType = "application/json; charset=utf-8";
        try {
            Call call = new Call(exchange);
            if (call.is("GET", "staticmap") || call.is("GET", "shareImage")) {
                bytes = call.path.get(0).equals("staticmap") ? MapImage.staticMap(store, call.params) : MapImage.shareImage(store, call.params);
                contentType = "image/png";
            } else if (call.is("GET", "weather", "icons", "*")) {
                bytes = MapImage.weatherIcon(call.var(0));
                contentType = "image/png";
            } else if (call.is("GET", "community", "sign-in.html")) {
                bytes = signInPage(call.params.getOrDefault("email", "")).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                contentType = "text/html; charset=utf-8";
            } else if (call.is("GET", "app-fly-ooi.html")) {
                JsonNode item = store.get(call.params.getOrDefault("i", ""));
                if (item == null) throw new HttpError(404, "err_not_found", "No object " + call.params.get("i"));
                bytes = flightPage(item).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                contentType = "text/html; charset=utf-8";
            } else if (call.is(call.method, "community", "register.html") || call.is(call.method, "community.forgottenPasswordAction.ctrl")) {
                bytes = (call.path.size() == 2 ? registerPage(call) : resetPasswordPage(call)).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                contentType = "text/html; charset=utf-8";
            } else if (call.is("GET", "audio", "*")) {
                bytes = silence(30);
                contentType = "audio/wav";
            } else if (call.is("GET", "img2", "*", "*", "*") && withoutPicture(call.var(0))) {
                // an image of the data has no picture: a placeholder of the asked size
                bytes = MapImage.placeholder(call.var(0), call.var(1));
                contentType = "image/png";
            } else if (call.is("GET", "media", "*") || call.is("GET", "img2", "*", "*", "*")) {
                bytes = CommunityRoutes.mediaBytes(store, call.var(0));
                contentType = store.get(call.var(0)).path("mimeType").asText("application/octet-stream");
            } else {
                JsonNode answer = community.handle(call);
                if (answer == null) answer = contents.handle(call);
                if (answer == null) throw new HttpError(404, "err_not_found", "No endpoint " + call.method + " /" + String.join("/", call.path));
                // audio files named by path in the data are served by this host
                for (JsonNode audio : answer.findParents("audioFile")) if (audio.path("audioFile").asText().startsWith("/"))
                    ((com.fasterxml.jackson.databind.node.ObjectNode) audio).put("audioFile", "http://" + exchange.getRequestHeaders().getFirst("Host") + audio.path("audioFile").asText());
                bytes = Store.MAPPER.writeValueAsBytes(answer);
            }
        } catch (HttpError e) {
            status = e.status;
            bytes = Store.MAPPER.writeValueAsBytes(e.body());
        } catch (IOException | RuntimeException e) {
            status = e instanceof IOException ? 400 : 500;
            bytes = Store.MAPPER.writeValueAsBytes(new HttpError(status, "err_server", String.valueOf(e)).body());
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (status == 200 && exchange.getRequestMethod().equals("GET")) {
            // lets a client revalidate its cached copy: an unchanged answer comes back as 304 without a body
            String etag = "\"" + Integer.toHexString(Arrays.hashCode(bytes)) + "-" + bytes.length + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                status = 304;
                bytes = new byte[0];
            }
        }
        exchange.sendResponseHeaders(status, status == 304 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
    }
}
