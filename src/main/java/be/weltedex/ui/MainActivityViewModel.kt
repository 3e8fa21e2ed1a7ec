/*
 * Keeps the main screen's app-wide state: whether a user is logged in, the unread notification
 * total, order and cart checks, and a remote-config check for a newer version. The init block sets
 * up the remote-config settings and then starts three collectors in viewModelScope. These
 * collectors mirror the repository user into isLogin, register the device whenever an FCM token
 * arrives, and force a session reset on each app login event. Private StateFlows reach the UI
 * through getters wrapped with asLiveData, while SingleLiveEvent fields are handed out directly.
 * logOut and forceResetUserToken both end in clearSession, which wipes the stored authorization.
 */
package be.weltedex.ui

import android.content.Context
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import be.weltedex.BuildConfig
import be.weltedex.R
import be.weltedex.cart.CartManager
import be.weltedex.coreSDK.base.SharedPrefersManager
import be.weltedex.coreSDK.utils.liveData.SingleLiveEvent
import be.weltedex.coreSDK.utils.location.GpsUtils
import be.weltedex.data.model.main.OpenRestaurantHistory
import be.weltedex.data.model.response.Restaurant
import be.weltedex.data.model.response.cart.Cart
import be.weltedex.data.model.response.notification.NotificationResponse
import be.weltedex.data.source.repository.Repository
import be.weltedex.feature.product.ScreenOpenFrom
import be.weltedex.template.utils.isAppGroup
import be.weltedex.template.utils.isAppTemplate
import be.weltedex.utils.AppEvent
import be.weltedex.utils.sociallogin.facebook.FacebookHelper
import be.weltedex.utils.sociallogin.google.GoogleHelper
import be.weltedex.utils.sociallogin.google.GoogleListener
import com.blankj.utilcode.util.LogUtils
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/**
 * All collaborators come from Hilt, and the context is the application context, so holding it does
 * not tie this ViewModel to an activity.
 */
@HiltViewModel
class MainActivityViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val appEvent: AppEvent,
    private val repository: Repository,
    private val cartManager: CartManager,
    private val sharedPreferences: SharedPrefersManager,
    private val remoteConfig: FirebaseRemoteConfig,
) : ViewModel() {

    /**
     * Matches whether the repository's user flow last emitted a non-null user, and stays false
     * until the first emission.
     */
    var isLogin = false
        private set
    private val mutex = Mutex()

    /**
     * Holds the paging total from the last notification query, starting at 0 until
     * loadNotifications succeeds.
     */
    private val _inboxCounting = MutableStateFlow(0)
    private val _logInEvent = SingleLiveEvent<Boolean>(null)

    private val _gotoConfirmError = MutableStateFlow(false)
    private val _gotoHomeFromLoginToken = MutableStateFlow(false)
    private val _lastOpenRestaurantScreenState = SingleLiveEvent<Boolean>(null)

    /**
     * Pairs an order status with its order id, starting at (0, null) before any order is checked.
     */
    private val _paymentDialogType = SingleLiveEvent<Pair<Int, Long?>>(Pair(0, null))

    private val _gotoConfirmRegisterSuccess = MutableStateFlow<Pair<String?, Boolean>>(Pair(null, false))

    /**
     * Becomes true once the remote stable_version for this app is greater than 261.
     */
    private val _newVersionAvailable = MutableStateFlow(false)

    /**
     * The getter builds a new LiveData on each access, so observers should keep a single reference
     * rather than calling it repeatedly.
     */
    val cartFlow: LiveData<Cart?>
        get() = repository.cart.asLiveData()

    /**
     * Remote-config settings are applied before any fetch; the collectors started here run until
     * the ViewModel is cleared.
     */
    init {
        initFirebaseConfigs()
        initLoginEvent()
        initUpdateToken()
        initTokenUnAuthor()
    }

    // current last opened restaurant
    var lastPrevious: OpenRestaurantHistory? = null

    fun getOpenRestaurantScreenLiveData(): LiveData<Boolean> = _lastOpenRestaurantScreenState

    /**
     * Getter
     */
    fun getGotoConfirmRegisterSuccess(): LiveData<Pair<String?, Boolean>> = _gotoConfirmRegisterSuccess.asLiveData()

    /**
     * Each asLiveData call creates a fresh LiveData, and because these are StateFlow-backed, new
     * observers get the latest value replayed.
     */
    fun getGotoHomeFromLoginToken(): LiveData<Boolean> = _gotoHomeFromLoginToken.asLiveData()

    fun getGotoConfirmError(): LiveData<Boolean> = _gotoConfirmError.asLiveData()

    fun getPaymentDialogType(): LiveData<Pair<Int, Long?>> = _paymentDialogType

    fun getInboxCounting(): LiveData<Int> = _inboxCounting.asLiveData()

    fun getNewVersionAvailable(): LiveData<Boolean> = _newVersionAvailable.asLiveData()

    fun getLoginEvent(): LiveData<Boolean> = _logInEvent

    /**
     * Every emission of appEvent.loginEvent triggers a reset, whatever value it carries.
     */
    private fun initTokenUnAuthor() {
        viewModelScope.launch {
            appEvent.loginEvent.collect {
                forceResetUserToken()
            }
        }
    }

    /**
     * Each new FCM token, including the first one, triggers registerNotify, which reads the token
     * again through first().
     */
    private fun initUpdateToken() {
        viewModelScope.launch {
            repository.getFcmToken().collect {
                registerNotify()
            }
        }
    }

    /**
     * isLogin is set before the event is posted, so observers that read isLogin see the same value
     * the event carries.
     */
    private fun initLoginEvent() {
        viewModelScope.launch {
            repository.getUser().collect { user ->
                isLogin = user != null
                _logInEvent.value = isLogin
            }
        }
    }

    /**
     * Each accepted location update is stored and geocoded; for other builds no listener is
     * registered at all.
     */
    fun requestLocation(gpsUtils: GpsUtils) {
        // only load location with app template
        if (!isAppTemplate())
            return

        // register location callback, if current location is different to the new one then update
        gpsUtils.registerUpdateLocationListener(true) { location: Location ->
            if (checkValidNewLocation(location)) {
                LogUtils.e("reload", location.latitude, location.longitude)
                handleCurrentLocation(location)
            }
        }
    }

    fun loadNotifications() {
        viewModelScope.launch(Dispatchers.IO) {
            // Template and group builds use the cart restaurant's id, falling back to
            // BuildConfig.WORKSPACE_ID; other builds pass null.
            val workspaceId: Long? = if (isAppTemplate() || isAppGroup()) {
                cartManager.getRestaurant()?.id ?: BuildConfig.WORKSPACE_ID
            } else null

            // Only the paging total is used, so the content of the returned item is ignored.
            repository.getNotifications(workspaceId, 1, 1).collect { resource ->
                resource.data?.let { paging ->
                    _inboxCounting.value = paging.total
                }
            }
        }
    }

    /**
     * The flow emits only when an authorization exists. Without a stored FCM token the backend
     * disable is skipped.
     */
    fun logOut() {
        // When no authorization is stored the flow emits nothing, so none of the steps run: no
        // social sign-out and no session clear. Otherwise the steps run in order on
        // Dispatchers.IO: Google and Facebook sign-out, the backend disable if a token exists,
        // then clearSession.
        flow {
            if (sharedPreferences.authorization == null) return@flow
            val fcmToken = repository.getFcmToken().first()
            emit(fcmToken)
        }.onEach {
            googleLogout()
            facebookLogout()
        }.onEach { fcmToken ->
            fcmToken?.let { repository.disableNotify(it.deviceId).collect() }
        }.onEach {
            clearSession()
        }.flowOn(Dispatchers.IO).launchIn(viewModelScope)
    }

    /**
     * Shared by logOut and forceResetUserToken; resets the token timestamps to 0 and then clears
     * repository data.
     */
    private fun clearSession() {
        lastPrevious = null
        sharedPreferences.authorization = null
        sharedPreferences.tokenLifeTime = 0L
        sharedPreferences.lastTimeRefreshToken = 0L
        repository.cleanWhenLogout()
    }

    private fun facebookLogout() {
        FacebookHelper.quickSignOut()
    }

    /**
     * The listener's callbacks are empty, so the outcome of the sign-out is ignored.
     */
    private suspend fun googleLogout() {
        val googleHelper = GoogleHelper(object : GoogleListener {
            override fun onGoogleAuthSignIn(authToken: String?, userId: String?) {
            }

            override fun onGoogleAuthSignInFailed(errorMessage: String?) {
            }

            override fun onGoogleAuthSignOut() {
            }
        }, context, null)
        googleHelper.performSignOutFlow()
    }

    fun updateLastPreviousScreen(@ScreenOpenFrom screenType: Int, restaurantId: Long?) {
        lastPrevious = OpenRestaurantHistory(screenType, restaurantId)
    }

    /**
     * Sets "nl" only when no language is stored, so an existing choice is kept.
     */
    fun updateCurrentLanguage() {
        if (sharedPreferences.appLanguageCode == null) {
            sharedPreferences.appLanguageCode = "nl"
        }
    }

    /**
     * Same steps as destroyCart, but run inside viewModelScope rather than on the caller's thread.
     */
    fun clearOldCart() {
        viewModelScope.launch {
            cartManager.destroyCart()
            cartManager.resetCartManager()
        }
    }

    /**
     * The callback runs only when the cart holds a restaurant; when it does not, nothing is
     * called.
     */
    fun getRestaurantInCart(callBack: (Restaurant) -> Unit) {
        viewModelScope.launch {
            cartManager.getRestaurant()?.apply {
                callBack(this)
            }
        }
    }

    fun getRestaurantInCart(): Restaurant? = cartManager.getRestaurant()

    fun openLastRestaurant() {
        _lastOpenRestaurantScreenState.value = true
    }

    fun destroyCart() {
        cartManager.destroyCart()
        cartManager.resetCartManager()
    }

    /**
     * The unread count is reloaded only when the read call returns data.
     */
    fun readNotification(data: NotificationResponse) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.readNotify(id = data.id).collect { resource ->
                if (resource.data != null) {
                    loadNotifications()
                }
            }
        }
    }

    /**
     * Does nothing when no order is stored; postValue is used because this runs on the IO
     * dispatcher.
     */
    fun checkOrderInCart() {
        viewModelScope.launch(Dispatchers.IO) {
            val orderId = cartManager.getOrderDetail()?.id ?: return@launch
            repository.getOrderDetail(orderId).collect { resource ->
                resource.data?.let { history ->
                    _paymentDialogType.postValue(Pair(history.status, history.id))
                }
            }
        }
    }

    /**
     * The callback is skipped when there is no stored order or the response carries no data, and
     * it runs on an IO thread.
     */
    fun cancelOrder(callback: (Boolean) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val orderId = cartManager.getOrderDetail()?.id ?: return@launch
            repository.clearOrder(orderId).collect { resource ->
                resource.data?.let(callback)
            }
        }
    }

    /**
     * Clears the stored order first, then persists the cart state.
     */
    fun removeOldHistory() {
        viewModelScope.launch(Dispatchers.IO) {
            cartManager.setOrderDetail(null)
            cartManager.save()
        }
    }

    fun fetchFirebaseConfig() {
        viewModelScope.launch {
            // In the success listener, the JSON under stable_versions_android is parsed and
            // searched for this app's entry. For example, a stable_version of 262 sets the flag to
            // true, while 261 leaves it false.
            remoteConfig.fetchAndActivate().addOnSuccessListener {
                val versionConfig = remoteConfig.getString("stable_versions_android")
                val json = JSONObject(versionConfig)

                // now filter app version
                filterCurrentSetting(json)?.apply {
                    _newVersionAvailable.value = getInt("stable_version") > 261
                }
            }
        }
    }

    /**
     * This function is to register device to backend
     */
    internal suspend fun registerNotify() {
        // With no token the function returns before logging; without authorization the token is
        // only logged.
        val token = repository.getFcmToken().first() ?: return
        if (sharedPreferences.authorization != null) {
            repository.registerNotify(token.deviceId, token.token).collect()
        }

        LogUtils.e(token.deviceId, token.token)
    }

    /**
     * Returns true when no coordinates are stored or the device has moved at least
     * MAX_DISTANCE_TO_LOAD. For example, a new fix 4999 m from the stored point returns false, so
     * no reload happens.
     */
    private fun checkValidNewLocation(location: Location): Boolean {
        val currentLat = sharedPreferences.appCurrentLat
        val currentLng = sharedPreferences.appCurrentLng
        return currentLat == null || currentLng == null || distanceBetween(
            currentLat.toDouble(),
            currentLng.toDouble(),
            location.latitude,
            location.longitude
        ) >= MAX_DISTANCE_TO_LOAD
    }

    private fun handleCurrentLocation(location: Location) {
        viewModelScope.launch(Dispatchers.IO) {
            // Coordinates are saved before geocoding, so later distance checks compare against
            // this point even if geocoding returns no data.
            sharedPreferences.appCurrentLat = location.latitude.toString()
            sharedPreferences.appCurrentLng = location.longitude.toString()
            repository.getGeoCoding(location.latitude, location.longitude).collect { resource ->
                resource.data?.let { place ->
                    sharedPreferences.appCurrentAddress = place.description
                }
            }
        }
    }

    private suspend fun disableNotification() {
        val token = repository.getFcmToken().first() ?: return
        if (sharedPreferences.authorization != null) {
            repository.disableNotify(token.deviceId).collect()
        }
    }

    /**
     * With a 3600-second minimum interval, fetches within an hour reuse cached values; defaults
     * come from the XML resource.
     */
    private fun initFirebaseConfigs() {
        val configSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = 3600
        }

        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
    }

    /**
     * The disable call has to run first, because clearSession nulls the authorization and
     * disableNotification skips the backend call without it.
     */
    private suspend fun forceResetUserToken() {
        disableNotification()
        clearSession()
    }

    /**
     * Returns the first entry in "apps" whose app_id matches the fixed id; entries that fail to
     * read are logged and skipped, and the result is null when the input is null or nothing
     * matches.
     */
    private fun filterCurrentSetting(objects: JSONObject?): JSONObject? {
        if (objects == null) return null
        val apkVersions = objects.getJSONArray("apps")
        val size = apkVersions.length()
        var currentConfig: JSONObject? = null
        for (i in 0 until size) {
            try {
                val obj = apkVersions.getJSONObject(i)
                val appId = obj.optString("app_id")
                if (appId != "be.weltedex.itsready.frietshopham") continue
                currentConfig = obj
                break
            } catch (e: Exception) {
                LogUtils.e("cannot get config by ID")
            }
        }

        return currentConfig
    }

    // distance in meters between two coordinates, 0 when it cannot be computed
    private fun distanceBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Location.distanceBetween writes the distance in meters into the first slot of this
        // array.
        val results = FloatArray(2)
        Location.distanceBetween(lat1, lon1, lat2, lon2, results)
        return results.firstOrNull()?.toDouble() ?: 0.0
    }

    companion object {
        /**
         * Distance in meters that checkValidNewLocation requires before it accepts a new location.
         */
        const val MAX_DISTANCE_TO_LOAD = 5000.0
    }
}
