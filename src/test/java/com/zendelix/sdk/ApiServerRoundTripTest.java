/*
 * Starts the API server with the stubs data on a free local port once for the class. Each client
 * is built after the SDK's shared configuration is pointed at that server. The test loads two
 * objects by id, runs a search that must find one of them, and logs in. It then loads the profile
 * that belongs to the new session. The port comes from a ServerSocket bound to port 0, which the
 * system fills with a free number; the socket is closed before the server binds that number.
 */
package com.zendelix.sdk;

import android.content.Context;

import com.zendelix.sdk.api.search.SearchQuery;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The SDK against the replacement API server (stubs/server), started here on a spare port of this machine. */
@RunWith(RobolectricTestRunner.class)
public class ApiServerRoundTripTest {

    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The data path is relative, so it resolves against the working directory the tests run
        // in.
        apiserver.ApiServer.main(new String[]{"--port", String.valueOf(port), "--data", "stubs/server/data"});
    }

    private static OAX oax() {
        Context context = RuntimeEnvironment.getApplication();
        Configuration fromManifest = ManifestReader.getConfiguration(context);
        // newBuilder keeps every setting read from the manifest and replaces only the API server
        // with the local address and port.
        OA.setSharedConfiguration(fromManifest.newBuilder()
                .apiServer(Configuration.ApiServer.other("127.0.0.1:" + port)).build());
        return new OAX(context);
    }

    @Test
    public void loadsObjectsAndLogsIn() {
        OAX oax = oax();

        List<OoiDetailed> oois = oax.contents().loadOois(Arrays.asList("1001", "1002")).sync();
        assertEquals(2, oois.size());
        // The first title belonging to object 1001 shows the results come back in the order the
        // ids were requested.
        assertEquals("Ridge walk above the lake", oois.get(0).getTitle());

        assertTrue(oax.search().findIds(SearchQuery.builder().query("lake").build()).sync().getIds().contains("1001"));

        // The login has to come before loadProfile: without a session the same call fails with
        // MissingCredentialsException, as ApiErrorMappingTest checks.
        Session session = oax.communityX().user().login("demo", "demo1234").sync();
        assertNotNull(session.getToken());
        User profile = oax.communityX().synchronization().loadProfile().sync();
        assertEquals("Dana Hiker", profile.getDisplayName());
    }
}
