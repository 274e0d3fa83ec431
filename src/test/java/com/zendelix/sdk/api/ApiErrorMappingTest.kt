/*
 * Runs the SDK against the same stubs server on a free local port and checks which exception type
 * each failing call ends in. syncResult yields a result whose exceptionOrNull gives the failure,
 * so the tests inspect errors without catching them. A wrong password, an account not yet
 * activated, an unknown object id and a profile load with no session each end in their own
 * exception class.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.ManifestReader
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket

/** How the SDK turns the API server's error answers into its exceptions (replacement server on a spare port). */
@RunWith(RobolectricTestRunner::class)
class ApiErrorMappingTest {

    companion object {
        private var port = 0

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // use closes the socket as soon as the free port number is read, leaving that number
            // for the server to bind.
            port = ServerSocket(0).use { it.localPort }
            apiserver.ApiServer.main(arrayOf("--port", port.toString(), "--data", "stubs/server/data"))
        }
    }

    private fun oax(): OAX {
        val context = RuntimeEnvironment.getApplication()
        // The non-null assertion makes a missing manifest configuration fail here rather than
        // later in the builder.
        OA.setSharedConfiguration(
            ManifestReader.getConfiguration(context)!!.newBuilder()
                .apiServer(Configuration.ApiServer.other("127.0.0.1:$port")).build()
        )
        return OAX(context)
    }

    @Test
    fun loginErrorsKeepTheServersCode() {
        val user = oax().communityX().user()

        val wrongPassword = user.login("demo", "wrong").syncResult().exceptionOrNull()
        // Passing the exception's text as the message shows what was actually returned when the
        // type check fails, including null.
        assertTrue(wrongPassword.toString(), wrongPassword is AuthenticateApiException)
        // The cast is safe only because the assertion above has already passed; the code kept is
        // the server's own error string.
        assertEquals("err_wrong_credentials", (wrongPassword as AuthenticateApiException).code)

        val notActivated = user.login("newbie", "newbie1234").syncResult().exceptionOrNull()
        assertTrue(notActivated.toString(), notActivated is AccountNotActivatedException)
    }

    @Test
    fun missingObjectAndMissingSessionFail() {
        val oax = oax()

        val missing = oax.contents().loadOoi("no-such-id").syncResult().exceptionOrNull()
        assertTrue(missing.toString(), missing is NoResultException)

        val noSession = oax.communityX().synchronization().loadProfile().syncResult().exceptionOrNull()
        assertTrue(noSession.toString(), noSession is MissingCredentialsException)
    }
}
