/*
 * Robolectric tests that launch MainActivity against the shared in-memory OrderingBackend and
 * SharedPreferences. They assert on prefs, on the backend's collections and on the view model's
 * LiveData. Because OrderingBackend is an object, reset empties it before each test. Work that
 * finishes after launch is awaited with until.
 */
package be.weltedex.ui

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.LiveData
import be.weltedex.BuildConfig
import be.weltedex.coreSDK.base.SharedPrefersManager
import be.weltedex.data.model.main.OpenRestaurantHistory
import be.weltedex.data.model.response.FcmToken
import be.weltedex.data.model.response.OrderHistory
import be.weltedex.data.model.response.Restaurant
import be.weltedex.data.model.response.User
import be.weltedex.data.model.response.cart.Cart
import be.weltedex.data.model.response.notification.NotificationResponse
import be.weltedex.data.source.repository.OrderingBackend
import be.weltedex.feature.product.ScreenOpenFrom
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = SharedPrefersManager(app)
    private val backend = OrderingBackend

    /**
     * Needed because the backend object outlives every test, so sessions, read ids and data would
     * otherwise carry over.
     */
    @Before
    fun reset() = with(backend) {
        sessions.clear()
        read.clear()
        listOf(notifications, orders, devices, places).forEach { it.clear() }
    }

    /**
     * setup() takes the activity through create, start and resume, so onCreate's startup calls
     * have already run when this returns.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Runs every task queued on the main looper, including posted LiveData updates.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 1000 times, idling the looper and then sleeping 10 ms, so a condition has about
     * ten seconds to hold before the test fails.
     */
    private fun until(condition: () -> Boolean) {
        repeat(1000) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met")
    }

    /**
     * An empty forever-observer keeps the LiveData active, so values produced only while it is
     * observed do get computed.
     */
    private fun <T> LiveData<T>.watched() = apply { observeForever {} }

    /**
     * The backend always accepts the session "session" whatever token is stored, so
     * signIn("expired") leaves a token that the backend rejects with UnauthorizedException.
     */
    private fun signIn(token: String = "session") {
        backend.sessions += "session"
        prefs.authorization = token
        prefs.user = User(1)
        prefs.fcmToken = FcmToken("device", "fcm")
    }

    /**
     * Puts a stable_versions_android JSON on the Remote Config server side, with another app and
     * this app id at the given version. It then launches and reads the new-version flag once the
     * looper is idle; null means no value was ever set.
     */
    private fun newVersionFor(stableVersion: Int): Boolean? {
        FirebaseRemoteConfig.getInstance(app).serverValues["stable_versions_android"] = """{"apps":[
            {"app_id":"other","stable_version":1},{"app_id":"be.weltedex.itsready.frietshopham","stable_version":$stableVersion}]}"""
        val newVersion = launch().viewModel.getNewVersionAvailable().watched()
        idle()
        return newVersion.value
    }

    @Test
    fun startAppliesRemoteConfigDefaults() {
        launch()
        idle()
        assertEquals("""{"apps":[]}""", FirebaseRemoteConfig.getInstance(app).getString("stable_versions_android"))
    }

    @Test
    fun newVersionOnlyAbove261() {
        assertEquals(true, newVersionFor(262))
    }

    @Test
    fun noNewVersionAt261() {
        assertEquals(false, newVersionFor(261))
    }

    @Test
    fun loginStateFollowsStoredUser() {
        prefs.user = User(1)
        val viewModel = launch().viewModel
        assertTrue(viewModel.isLogin && viewModel.getLoginEvent().value!!)
    }

    @Test
    fun deviceIsRegisteredOnlyWithAuthorization() {
        signIn()
        prefs.authorization = null
        launch()
        assertTrue(backend.devices.isEmpty())
        signIn()
        launch()
        assertEquals(mapOf("device" to "fcm"), backend.devices)
    }

    @Test
    fun rejectedSessionIsReset() {
        signIn("expired")
        prefs.tokenLifeTime = 60
        val viewModel = launch().viewModel
        until { viewModel.getLoginEvent().value == false }
        assertEquals(null to 0L, prefs.authorization to prefs.tokenLifeTime)
    }

    @Test
    fun locationIsStoredWhenMovedAtLeastFiveKilometres() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        backend.places["Brussels"] = 50.85 to 4.35
        backend.places["Mechelen"] = 50.92 to 4.35
        launch()
        // The first fix must be stored before the next is sent. Later checks pass at once, and the
        // 100 ms pause lets each fix be handled in turn.
        for (lat in listOf(50.85, 50.89, 50.9)) {
            shadowOf(app.getSystemService(LocationManager::class.java))
                .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat })
            until { prefs.appCurrentLat != null }
            Thread.sleep(100)
        }
        until { prefs.appCurrentLat == "50.9" && prefs.appCurrentAddress == "Mechelen" }
    }

    @Test
    fun inboxCountIsUnreadTotalOfCartWorkspace() {
        backend.notifications[BuildConfig.WORKSPACE_ID] = listOf(1, 2)
        backend.notifications[7L] = listOf(3)
        prefs.cart = Cart(Restaurant(7), null)
        val count = launch().viewModel.getInboxCounting().watched()
        until { count.value == 1 }
    }

    @Test
    fun readingNotificationLowersCount() {
        backend.notifications[BuildConfig.WORKSPACE_ID] = listOf(1, 2)
        val viewModel = launch().viewModel
        val count = viewModel.getInboxCounting().watched()
        until { count.value == 2 }
        viewModel.readNotification(NotificationResponse(1))
        until { count.value == 1 }
    }

    @Test
    fun logOutSignsOutDisablesDeviceAndWipesSession() {
        signIn()
        prefs.lastTimeRefreshToken = 30
        prefs.cart = Cart(Restaurant(7), null)
        GoogleSignIn.signedIn = true
        LoginManager.getInstance().signedIn = true
        val viewModel = launch().viewModel
        viewModel.updateLastPreviousScreen(ScreenOpenFrom.HOME, 7)
        viewModel.logOut()
        until { viewModel.getLoginEvent().value == false }
        // The or-chain is false only when all three are false.
        assertEquals(false, GoogleSignIn.signedIn || LoginManager.getInstance().signedIn || backend.devices.any())
        // The elvis chain yields null only when every value in it is null.
        assertEquals(null, prefs.authorization ?: prefs.cart ?: viewModel.lastPrevious ?: viewModel.getRestaurantInCart())
        assertEquals(0L, prefs.lastTimeRefreshToken)
        // A second logOut with a session but no FCM token must still clear the authorization.
        prefs.authorization = "session"
        prefs.fcmToken = null
        viewModel.logOut()
        until { prefs.authorization == null }
    }

    @Test
    fun lastRestaurantOpensOnce() {
        val activity = launch()
        val viewModel = activity.viewModel
        viewModel.updateLastPreviousScreen(ScreenOpenFrom.SEARCH, 5)
        assertEquals(OpenRestaurantHistory(ScreenOpenFrom.SEARCH, 5), viewModel.lastPrevious)
        val opened = mutableListOf<Boolean>()
        viewModel.getOpenRestaurantScreenLiveData().observe(activity) { opened += it }
        viewModel.openLastRestaurant()
        viewModel.getOpenRestaurantScreenLiveData().observe(activity) { opened += it }
        assertEquals(listOf(true), opened)
    }

    @Test
    fun languageDefaultsToDutchOnlyWhenUnset() {
        launch()
        assertEquals("nl", prefs.appLanguageCode)
        prefs.appLanguageCode = "fr"
        launch()
        assertEquals("fr", prefs.appLanguageCode)
    }

    @Test
    fun cartGivesItsRestaurantUntilCleared() {
        prefs.cart = Cart(Restaurant(7), null)
        val viewModel = launch().viewModel
        val cart = viewModel.cartFlow.watched()
        var fromCallback: Restaurant? = null
        viewModel.getRestaurantInCart { fromCallback = it }
        until { cart.value?.restaurant == fromCallback && viewModel.getRestaurantInCart() == Restaurant(7) }
        viewModel.clearOldCart()
        until { cart.value == null && viewModel.getRestaurantInCart() == null }
    }

    @Test
    fun pendingOrderIsShownCancelledAndRemoved() {
        prefs.cart = Cart(Restaurant(7), OrderHistory(9, 0))
        backend.orders[9] = OrderHistory(9, 2)
        val viewModel = launch().viewModel
        until { viewModel.getPaymentDialogType().value == Pair(2, 9L) }
        var cancelled = false
        viewModel.cancelOrder { cancelled = it }
        until { cancelled && backend.orders.isEmpty() }
        viewModel.removeOldHistory()
        until { prefs.cart == Cart(Restaurant(7), null) }
    }
}
