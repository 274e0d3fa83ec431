package testing;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ManifestReader;
import com.zendelix.sdk.OA;

import org.robolectric.RuntimeEnvironment;

import java.net.BindException;
import java.net.ServerSocket;

/**
 * Starts the replacement API server (stubs/server) once for the test run and points the SDK at it. It listens at the
 * address the app's manifest names on this machine, which the parts built while the application starts (the sync's
 * repositories among them) keep; where another run holds that port, it takes a spare one.
 */
public final class ReplacementServer {

    private static int port;

    private ReplacementServer() {
    }

    public static synchronized int start() throws Exception {
        StartupProviders.start(); // Android starts the app's startup provider with its process, before any screen
        if (port == 0) {
            try {
                port = listen(manifestPort());
            } catch (BindException busy) {
                try (ServerSocket socket = new ServerSocket(0)) {
                    port = socket.getLocalPort();
                }
                listen(port);
            }
        }
        OA.setSharedConfiguration(ManifestReader.getConfiguration(RuntimeEnvironment.getApplication()).newBuilder()
                .apiServer(Configuration.ApiServer.other("127.0.0.1:" + port)).build());
        return port;
    }

    /** Stops the server, as if the device went offline; a later start() starts it again. */
    public static synchronized void stop() {
        apiserver.ApiServer.stop(port);
        port = 0;
    }

    /** Gives the user the membership record (JSON) at the running server, as a purchase on the platform would; no sample user has one. */
    public static void membership(String user, String membership) throws Exception {
        apiserver.ApiServer.grant(start(), user, "membership", membership);
    }

    /** Gives the user feature flags (a JSON array) at the running server, as a purchase on the platform would; no sample user has any. */
    public static void featureFlags(String user, String flags) throws Exception {
        apiserver.ApiServer.grant(start(), user, "featureFlags", flags);
    }

    /** The server's answer to a request as another device makes it: a POST of the JSON body when there is one, else a GET. */
    public static String http(String url, String token, String body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        try (java.io.InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8); }
    }

    /** The session token another device gets for the user at the running server. */
    public static String token(String user, String password) throws Exception {
        String answer = http("http://127.0.0.1:" + port + "/api/v2/community/login", null, "{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}");
        return new com.fasterxml.jackson.databind.ObjectMapper().readTree(answer).path("data").path("token").asText();
    }

    private static int listen(int port) throws Exception {
        apiserver.ApiServer.main(new String[]{"--port", String.valueOf(port), "--data", "stubs/server/data"});
        return port;
    }

    private static int manifestPort() throws PackageManager.NameNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        String server = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.zendelix.sdk.apiServer");
        return Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
    }
}
