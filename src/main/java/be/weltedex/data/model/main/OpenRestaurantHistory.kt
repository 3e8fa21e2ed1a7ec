/*
 * Pairs a ScreenOpenFrom screen type with a restaurant id that may be null.
 */
package be.weltedex.data.model.main

data class OpenRestaurantHistory(val screenType: Int, val restaurantId: Long?)
