/*
 * Callbacks for Google sign-in results and for the end of sign-out.
 */
package be.weltedex.utils.sociallogin.google

interface GoogleListener {
    fun onGoogleAuthSignIn(authToken: String?, userId: String?)
    fun onGoogleAuthSignInFailed(errorMessage: String?)
    fun onGoogleAuthSignOut()
}
