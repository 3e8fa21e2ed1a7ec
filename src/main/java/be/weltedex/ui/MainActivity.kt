/*
 * Starts the main screen. It builds the app's objects inside a view-model factory and, on
 * creation, runs the view model's startup calls in a fixed order.
 */
package be.weltedex.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import be.weltedex.cart.CartManager
import be.weltedex.coreSDK.base.SharedPrefersManager
import be.weltedex.coreSDK.utils.location.GpsUtils
import be.weltedex.data.source.repository.OrderingBackend
import be.weltedex.data.source.repository.Repository
import be.weltedex.utils.AppEvent
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class MainActivity : ComponentActivity() {
    /**
     * The initializer runs only when this activity has no stored MainActivityViewModel yet. Prefs,
     * AppEvent and Repository are therefore created once and survive recreation, and CartManager
     * shares that Repository, so both see one cart flow.
     */
    val viewModel: MainActivityViewModel by viewModels {
        viewModelFactory {
            initializer {
                // applicationContext is used so that nothing the view model holds refers to the
                // activity itself.
                val prefs = SharedPrefersManager(applicationContext)
                val appEvent = AppEvent()
                val repository = Repository(OrderingBackend, prefs, appEvent)
                MainActivityViewModel(
                    applicationContext, appEvent, repository, CartManager(repository), prefs,
                    FirebaseRemoteConfig.getInstance(applicationContext),
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These calls run on every onCreate, including after recreation, so each must tolerate
        // being repeated.
        with(viewModel) {
            updateCurrentLanguage()
            fetchFirebaseConfig()
            loadNotifications()
            checkOrderInCart()
            // A new GpsUtils is built from the activity each time.
            requestLocation(GpsUtils(this@MainActivity))
        }
    }
}
