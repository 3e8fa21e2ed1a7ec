/*
 * Signs the Google account out for the given context and tells the listener once the sign-out task
 * completes, whether it succeeded or failed.
 */
package be.weltedex.utils.sociallogin.google

import android.app.Activity
import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn

class GoogleHelper(private val listener: GoogleListener, private val context: Context, activity: Activity?) {
    fun performSignOutFlow() {
        GoogleSignIn.getClient(context).signOut().addOnCompleteListener { listener.onGoogleAuthSignOut() }
    }
}
