/*
 * A cart is a restaurant and an order, and both may be null.
 */
package be.weltedex.data.model.response.cart

import be.weltedex.data.model.response.OrderHistory
import be.weltedex.data.model.response.Restaurant

data class Cart(val restaurant: Restaurant?, val order: OrderHistory?)
