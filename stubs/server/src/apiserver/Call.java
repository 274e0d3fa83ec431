// Replacement for the app's API server, which can't be had here: one HTTP request (method, path segments, parameters, body, token).
package apiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Call {
    final String method;
    /** Path segments after the optional "api", "v<n>" and "project/<id>" prefix. */
    final List<String> path = new ArrayList<>();
    final Map<String, String> params = new LinkedHashMap<>();
    final HttpExchange exchange;
    private final List<String> vars = new ArrayList<>();
    private JsonNode body;

    Call(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase();
        for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
            if (!segment.isEmpty()) path.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
        }
        while (!path.isEmpty() && (path.get(0).equals("api") || path.get(0).matches("v[0-9]+"))) path.remove(0);
        if (path.size() >= 2 && path.get(0).equals("project")) path.subList(0, 2).clear();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.put(name, value);
            }
        }
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            // a web page's form: its fields as the body's fields
            ObjectNode form = Store.MAPPER.createObjectNode();
            for (String pair : new String(bytes, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            body = form;
        } else {
            body = bytes.length == 0 ? Store.MAPPER.createObjectNode() : Store.MAPPER.readTree(bytes);
        }
    }

    /** True when the method and the path match; "*" matches one segment, whose value var(i) then gives. */
    boolean is(String method, String... pattern) {
        if (!this.method.equals(method) || pattern.length != path.size()) return false;
        List<String> found = new ArrayList<>();
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].equals("*")) found.add(path.get(i));
            else if (!pattern[i].equals(path.get(i))) return false;
        }
        vars.clear();
        vars.addAll(found);
        return true;
    }

    String var(int i) {
        return vars.get(i);
    }

    List<String> idsVar(int i) {
        List<String> ids = new ArrayList<>();
        for (String id : var(i).split(",")) {
            if (!id.isBlank()) ids.add(id.trim());
        }
        return ids;
    }

    JsonNode body() {
        return body;
    }

    /** The body as an object; a one-element array (as images, documents and offline maps are sent) gives its element. */
    ObjectNode bodyObject() {
        JsonNode node = body.isArray() && body.size() > 0 ? body.get(0) : body;
        if (!node.isObject()) throw new HttpError(400, "err_invalid_body", "A JSON object is expected");
        return (ObjectNode) node;
    }

    /** The bearer token of the Authorization header, else the "token" parameter. */
    String token() {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) return header.substring(7).trim();
        return params.get("token");
    }
}
