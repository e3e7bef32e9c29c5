// Stand-in for AWSMobileClient's Amazon Cognito sign-in, a service these machines can't reach.
// Run and test class path only, under the real name: initialize answers with a guest user, and
// the credentials are fresh guest session credentials (random keys and session token), as an
// AWSCredentialsProvider like the real one; no server checks them.
package com.amazonaws.mobile.client

import android.content.Context
import com.amazonaws.auth.AWSCredentials
import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.auth.BasicSessionCredentials
import com.amazonaws.mobile.config.AWSConfiguration
import java.util.UUID

class AWSMobileClient private constructor() : AWSCredentialsProvider {

    companion object {
        private val instance = AWSMobileClient()

        @JvmStatic
        fun getInstance() = instance
    }

    private var credentials: AWSCredentials? = null

    fun initialize(context: Context, configuration: AWSConfiguration, callback: Callback<UserStateDetails>) {
        refresh()
        callback.onResult(UserStateDetails(UserState.GUEST, emptyMap()))
    }

    override fun getCredentials(): AWSCredentials = credentials ?: throw IllegalStateException("not initialized")

    override fun refresh() {
        fun random() = UUID.randomUUID().toString().replace("-", "").uppercase()
        credentials = BasicSessionCredentials("ASIA" + random().take(16), random() + random(), random())
    }
}
