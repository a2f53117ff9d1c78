/*
 * Wraps the Facebook SDK's LoginManager. It supplies the page permissions to request and registers
 * a callback that first records the login's access token in FacebookLiveApi, then passes each
 * outcome on to the caller's callback. logOut saves the token and then closes the SDK session.
 */
package ru.torritra.torritra.live.platforms.facebook

import android.content.Context
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

/**
 * Facebook SDK login. The token of a successful login is kept by FacebookLiveApi, so the SDK
 * session can be closed right after.
 */
object LoginHelper {

    fun readPermissions(): Collection<String> =
        listOf("public_profile", "pages_show_list", "pages_read_engagement", "pages_manage_posts")

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>): LoginManager {
        val manager = LoginManager.getInstance()
        manager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                // The token is stored before the caller's onSuccess runs, so the caller can
                // already use FacebookLiveApi there.
                FacebookLiveApi.accessToken = result.accessToken.token
                callback.onSuccess(result)
            }

            override fun onCancel() = callback.onCancel()

            override fun onError(error: FacebookException) = callback.onError(error)
        })
        return manager
    }

    fun logOut(context: Context?) {
        // Order matters: saveToken runs while the token is still held, and only afterwards is the
        // SDK session closed.
        FacebookLiveApi.saveToken(context)
        LoginManager.getInstance().logOut()
    }
}
