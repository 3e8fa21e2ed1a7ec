/*
 * Keeps one pending cart edit on top of the repository's stored cart. Reads use the edit when
 * there is one. setOrderDetail copies the current cart with a new order into the edit. save writes
 * the edit through Repository.saveCart and clears it, and resetCartManager throws it away without
 * saving.
 */
package be.weltedex.cart

import be.weltedex.data.model.response.OrderHistory
import be.weltedex.data.model.response.cart.Cart
import be.weltedex.data.source.repository.Repository

class CartManager(private val repository: Repository) {
    private var unsaved: Cart? = null
    private val cart get() = unsaved ?: repository.cart.value

    fun getRestaurant() = cart?.restaurant

    fun getOrderDetail() = cart?.order

    fun setOrderDetail(order: OrderHistory?) {
        // With no cart at all the copy is null, so no edit stays pending.
        unsaved = cart?.copy(order = order)
    }

    fun save() {
        repository.saveCart(cart)
        unsaved = null
    }

    fun destroyCart() = repository.saveCart(null)

    fun resetCartManager() {
        unsaved = null
    }
}
