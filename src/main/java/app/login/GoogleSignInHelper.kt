package app.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import app.snippet.stringResource
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider

/**
 * Native Google sign-in for the single sign-on: yields the Google ID token that the platform's
 * single sign-on login takes. The token is requested for the server client id in the string
 * resource "default_web_client_id"; without that resource no token can be had.
 */
object GoogleSignInHelper {

    const val REQUEST_CODE_SIGN_IN = 4711

    private const val SERVER_CLIENT_ID_RESOURCE = "default_web_client_id"

    private fun client(context: Context): GoogleSignInClient? {
        val serverClientId = stringResource(context, SERVER_CLIENT_ID_RESOURCE)?.takeIf { it.isNotBlank() } ?: return null
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(serverClientId)
            .requestEmail()
            .build()
        return GoogleSignIn.getClient(context, options)
    }

    /**
     * Returns the provider and ID token right away when the user is still signed in with Google.
     * Otherwise it starts Google's sign-in screen from the fragment and returns null; the result
     * then arrives in the fragment's onActivityResult, see [handleSignInResult].
     */
    @JvmStatic
    fun signIn(fragment: Fragment): Pair<SingleSignOnProvider, String>? {
        val context = fragment.requireContext()
        val client = client(context) ?: return null

        GoogleSignIn.getLastSignedInAccount(context)?.idToken?.takeIf { it.isNotBlank() }?.let {
            return Pair(SingleSignOnProvider.GOOGLE, it)
        }

        fragment.startActivityForResult(client.signInIntent, REQUEST_CODE_SIGN_IN)
        return null
    }

    /**
     * Reads the result of the sign-in screen started by [signIn]. Other request codes, a cancelled
     * or failed sign-in, and an account without ID token give null.
     */
    @JvmStatic
    fun handleSignInResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?): Pair<SingleSignOnProvider, String>? {
        if (requestCode != REQUEST_CODE_SIGN_IN || resultCode != Activity.RESULT_OK) {
            return null
        }
        return try {
            val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
            account?.idToken?.takeIf { it.isNotBlank() }?.let { Pair(SingleSignOnProvider.GOOGLE, it) }
        } catch (exception: ApiException) {
            null
        }
    }
}
