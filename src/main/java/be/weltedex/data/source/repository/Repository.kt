/*
 * Sits between callers and ApiService plus SharedPrefersManager. The user and cart are mirrored
 * from prefs into StateFlows so that observers see changes. Each network call is wrapped by call
 * into a cold Flow that emits a single Resource. Failures never escape: they become
 * Resource(null), and a rejected authorization also fires AppEvent.loginEvent.
 */
package be.weltedex.data.source.repository

import be.weltedex.coreSDK.base.SharedPrefersManager
import be.weltedex.data.model.response.Resource
import be.weltedex.data.model.response.User
import be.weltedex.data.model.response.cart.Cart
import be.weltedex.utils.AppEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

class Repository(
    private val api: ApiService,
    private val prefs: SharedPrefersManager,
    private val appEvent: AppEvent,
) {
    /**
     * Read from prefs once, when the repository is built; afterwards only cleanWhenLogout changes
     * it.
     */
    private val user = MutableStateFlow(prefs.user)
    private val storedCart = MutableStateFlow(prefs.cart)
    val cart: StateFlow<Cart?> = storedCart

    fun getUser(): Flow<User?> = user

    /**
     * Reads the token once, at call time; the flow does not follow later changes.
     */
    fun getFcmToken() = flowOf(prefs.fcmToken)

    /**
     * Writes prefs first and then the flow, so a collector that reacts to the new value finds it
     * already persisted.
     */
    fun saveCart(cart: Cart?) {
        prefs.cart = cart
        storedCart.value = cart
    }

    /**
     * Goes through saveCart so the cart flow updates too; the authorization is left as it is.
     */
    fun cleanWhenLogout() {
        saveCart(null)
        prefs.user = null
        user.value = null
    }

    fun getNotifications(workspaceId: Long?, page: Int, size: Int) =
        call { getNotifications(it, workspaceId, page, size) }

    fun readNotify(id: Long) = call { readNotify(it, id) }

    fun getOrderDetail(id: Long) = call { getOrderDetail(it, id) }

    fun clearOrder(id: Long) = call { clearOrder(it, id) }

    fun registerNotify(deviceId: String, token: String) = call { registerNotify(it, deviceId, token) }

    fun disableNotify(deviceId: String) = call { disableNotify(it, deviceId) }

    fun getGeoCoding(lat: Double, lng: Double) = call { getGeoCoding(it, lat, lng) }

    /**
     * Nothing is sent until the flow is collected, and each collection repeats the request with
     * the authorization read at that moment.
     */
    private fun <T> call(request: suspend ApiService.(String?) -> T): Flow<Resource<T>> = flow {
        val data = try {
            api.request(prefs.authorization)
        } catch (e: UnauthorizedException) {
            // tryEmit never suspends and may drop the event, for example when no buffer slot is
            // free.
            appEvent.loginEvent.tryEmit(Unit)
            null
        } catch (e: Exception) {
            // Every other exception also yields null data, so null is the only failure signal
            // callers receive.
            null
        }
        emit(Resource(data))
    }
}
