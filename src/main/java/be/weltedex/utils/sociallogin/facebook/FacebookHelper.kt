/*
 * Signs out of Facebook Login through its shared LoginManager.
 */
package be.weltedex.utils.sociallogin.facebook

import com.facebook.login.LoginManager

object FacebookHelper {
    fun quickSignOut() = LoginManager.getInstance().logOut()
}
