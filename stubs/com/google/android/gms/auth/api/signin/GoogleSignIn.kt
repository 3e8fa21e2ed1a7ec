// Stand-in for Google Sign-In (a sign-in service): keeps a signed-in state that signOut clears.
package com.google.android.gms.auth.api.signin

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    var signedIn = false

    /**
     * Ignores the context and takes no GoogleSignInOptions, unlike Google's getClient.
     */
    fun getClient(context: Context) = GoogleSignInClient()
}

class GoogleSignInClient {
    fun signOut(): Task<Void?> {
        GoogleSignIn.signedIn = false
        return Tasks.forResult(null)
    }
}
