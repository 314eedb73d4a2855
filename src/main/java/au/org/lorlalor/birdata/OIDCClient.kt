package au.org.lorlalor.birdata

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64

import com.renlevan.promise.Promise

import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

import java.security.MessageDigest
import java.security.SecureRandom

private const val BASE64_FLAGS = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP

private val random = SecureRandom()

/**
 * 32 random bytes, base64url encoded: 43 characters, as RFC 7636 asks of a verifier.
 */
private fun randomToken(): String {
    val bytes = ByteArray(32)
    random.nextBytes(bytes)
    return Base64.encodeToString(bytes, BASE64_FLAGS)
}

/**
 * OpenID Connect client for the authorization code flow with PKCE (S256), and the refresh-token
 * grant. The authorization endpoint is issuer + "/authorize" and the token endpoint issuer +
 * "/token".
 */
class OIDCClient(val issuer: String, val clientId: String) {

    /**
     * One login attempt: the OAuth state sent with the authorization request and the PKCE code
     * verifier that the token request must present. Parcelable so it survives a view restore.
     */
    class AuthorizationSession(val state: String, val codeVerifier: String) : Parcelable {
        constructor() : this(randomToken(), randomToken())

        /**
         * base64url(SHA-256(code verifier)), without padding.
         */
        fun codeChallenge(): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII))
            return Base64.encodeToString(digest, BASE64_FLAGS)
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(state)
            dest.writeString(codeVerifier)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<AuthorizationSession> {
                override fun createFromParcel(source: Parcel): AuthorizationSession {
                    return AuthorizationSession(source.readString()!!, source.readString()!!)
                }

                override fun newArray(size: Int): Array<AuthorizationSession?> = arrayOfNulls(size)
            }
        }
    }

    class TokenResponse(val accessToken: String, val refreshToken: String, val idToken: String)

    fun authorizationURL(session: AuthorizationSession): Uri {
        return Uri.parse("$issuer/authorize").buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .appendQueryParameter("scope", "openid offline_access")
            .appendQueryParameter("state", session.state)
            .appendQueryParameter("code_challenge", session.codeChallenge())
            .appendQueryParameter("code_challenge_method", "S256")
            .build()
    }

    /**
     * Exchanges the code in the redirect for tokens. The redirect must carry the session's state,
     * and an "error" parameter rejects.
     */
    fun getToken(session: AuthorizationSession, redirectUri: Uri): Promise<TokenResponse> {
        val error = redirectUri.getQueryParameter("error")
        if (error != null) {
            val description = redirectUri.getQueryParameter("error_description")
            return Promise.rejectedWith(Exception("Authorization failed: " + error + (if (description != null) " ($description)" else "")))
        }
        if (redirectUri.getQueryParameter("state") != session.state) {
            return Promise.rejectedWith(Exception("Authorization state does not match the session"))
        }
        val code = redirectUri.getQueryParameter("code")
            ?: return Promise.rejectedWith(Exception("Authorization response has no code"))

        val body = FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("code", code)
            .add("redirect_uri", REDIRECT_URI)
            .add("client_id", clientId)
            .add("code_verifier", session.codeVerifier)
            .build()

        return tokenRequest(body).then<TokenResponse> { json ->
            Promise.with(TokenResponse(json.getString("access_token"), json.getString("refresh_token"), json.getString("id_token")))
        }
    }

    /**
     * A response without a new refresh token keeps using the one given.
     */
    fun getToken(refreshToken: String): Promise<TokenResponse> {
        val body = FormBody.Builder()
            .add("grant_type", "refresh_token")
            .add("refresh_token", refreshToken)
            .add("client_id", clientId)
            .build()

        return tokenRequest(body).then<TokenResponse> { json ->
            Promise.with(TokenResponse(json.getString("access_token"), json.optString("refresh_token", refreshToken), json.optString("id_token", "")))
        }
    }

    /**
     * POSTs the form to the token endpoint. The body is read on BirdataAPI's executor, off the
     * main thread.
     */
    private fun tokenRequest(body: FormBody): Promise<JSONObject> {
        val request = Request.Builder().url("$issuer/token").post(body).build()
        val api = BirdataAPI.INSTANCE
        return BirdataAPI.response(api.client.newCall(request)).thenAsync<JSONObject>(api.executorService) { response: Response ->
            Promise.with(JSONObject(response.body!!.string()))
        }
    }

    companion object {
        const val REDIRECT_URI = "birdata-auth://callback"
        const val CLIENT_ID = "birdata-android"

        /**
         * The issuer comes from the system property "birdata.oidc.issuer", defaulting to the
         * site's "/oidc". It is read on each use, as the site's address is.
         */
        val INSTANCE: OIDCClient get() = OIDCClient(
            System.getProperty("birdata.oidc.issuer", BirdataAPI.INSTANCE.getSiteBaseUrl() + "/oidc"),
            CLIENT_ID
        )
    }
}
