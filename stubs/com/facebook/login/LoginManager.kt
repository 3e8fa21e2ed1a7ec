// Stand-in for Facebook Login (a sign-in service): keeps a signed-in state that logOut clears.
package com.facebook.login

class LoginManager private constructor() {
    var signedIn = false

    /**
     * This only clears the flag; Facebook's logOut clears the current access token and profile.
     */
    fun logOut() {
        signedIn = false
    }

    companion object {
        private val instance = LoginManager()

        fun getInstance() = instance
    }
}
