/*
 * Carries app-wide signals; loginEvent has one extra buffer slot, so tryEmit can succeed without
 * suspending.
 */
package be.weltedex.utils

import kotlinx.coroutines.flow.MutableSharedFlow

class AppEvent {
    val loginEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
}
