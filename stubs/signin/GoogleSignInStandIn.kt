package signin

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * Sign-in stand-in (not Google's sign-in service, which can't run on the JVM host): a credential
 * provider that androidx.credentials' CredentialManager finds as it finds one on a device without
 * the framework service, through a service's meta-data androidx.credentials.CREDENTIAL_PROVIDER_KEY.
 * It answers a Google ID option with a GoogleIdTokenCredential whose ID token is an unsigned JWT
 * (email, name, aud = the option's server client id, iat, exp) for [account]; with no account it
 * fails as the real service does when the device has none.
 */
class GoogleSignInStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    /** A Google account on the "device". */
    data class Account(val email: String, val name: String)

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        val signedIn = account
        executor.execute {
            if (option == null || signedIn == null) {
                callback.onError(NoCredentialException("No Google account on this device"))
                return@execute
            }
            val credential = GoogleIdTokenCredential.Builder()
                .setId(signedIn.email)
                .setIdToken(idToken(signedIn, option.serverClientId))
                .setDisplayName(signedIn.name)
                .build()
            callback.onResult(GetCredentialResponse(credential))
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException("Google sign-in stores no credentials")) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    companion object {
        private val DEFAULT_ACCOUNT = Account("google.owner@shop.test", "Google Owner")

        /** The account the next request answers with; null: no account on the device. */
        @Volatile var account: Account? = DEFAULT_ACCOUNT

        private fun idToken(account: Account, audience: String): String {
            val now = System.currentTimeMillis() / 1000
            val claims = buildJsonObject {
                put("email", account.email); put("name", account.name); put("aud", audience)
                put("iat", now); put("exp", now + 3600)
            }
            val b64 = Base64.getUrlEncoder().withoutPadding()
            return b64.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
                b64.encodeToString(claims.toString().toByteArray()) + "."
        }

        /**
         * Registers the provider with the app's package manager (Robolectric's), as a device's
         * manifest would, with the default account signed in. Robolectric's framework credential
         * service answers nothing, so the device is one without it (CredentialManager then asks
         * the provider named in the manifest).
         */
        fun install(context: Context) {
            account = DEFAULT_ACCOUNT
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            shadowOf(context.packageManager).addOrUpdateService(ServiceInfo().apply {
                packageName = context.packageName
                name = "signin.GoogleSignInService"
                metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInStandIn::class.java.name) }
            })
        }
    }
}
