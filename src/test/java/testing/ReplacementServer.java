package testing;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ManifestReader;
import com.zendelix.sdk.OA;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;

/** Starts the replacement API server (stubs/server) on a spare port of this machine and points the SDK at it. */
public final class ReplacementServer {

    private ReplacementServer() {
    }

    public static int start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        apiserver.ApiServer.main(new String[]{"--port", String.valueOf(port), "--data", "stubs/server/data"});
        OA.setSharedConfiguration(ManifestReader.getConfiguration(RuntimeEnvironment.getApplication()).newBuilder()
                .apiServer(Configuration.ApiServer.other("127.0.0.1:" + port)).build());
        return port;
    }
}
