/*
 * Fetches temporary AWS session credentials for an Android context. getCredentials starts the
 * shared mobile client's initialization, then blocks an IO thread on a one-count latch until
 * either callback fires. Afterwards it stores that client in a singleton field and casts the
 * client's credentials to session credentials. The field is shared by every call, and each call
 * initializes again.
 */
package de.belvonix.skulpturenstrasse.utils.aws

import android.content.Context
import android.util.Log
import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.auth.AWSSessionCredentials
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.UserStateDetails
import com.amazonaws.mobile.config.AWSConfiguration
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

object AwsCredentialsProvider {
    /**
     * Assigned only after the latch wait returns, so it stays unset if the first call's wait is
     * interrupted.
     */
    private lateinit var sMobileClient: AWSCredentialsProvider

    suspend fun getCredentials(context: Context) = GlobalScope.async(Dispatchers.IO) {
        val latch = CountDownLatch(1)
        AWSMobileClient.getInstance().initialize(
                context, AWSConfiguration(context),
                object : Callback<UserStateDetails> {
                    override fun onResult(result: UserStateDetails?) {
                        // The !! throws if the client reports a null state.
                        Log.d("CredentialsProvider: ", "User: " + result!!.userState)
                        latch.countDown()
                    }

                    override fun onError(e: Exception) {
                        Log.e("CredentialsProvider: ", "onError: ", e)
                        // Releasing the latch on error too ends the wait either way, so the
                        // credential read below still runs after a failed initialization.
                        latch.countDown()
                    }
                }
        )
        try {
            // Wait until the mobile client has finished initializing
            withContext(Dispatchers.IO) {
                latch.await()
            }
            sMobileClient = AWSMobileClient.getInstance()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        // The cast throws ClassCastException unless the client returns session-type credentials.
        sMobileClient.credentials as AWSSessionCredentials
    }.await()
}
