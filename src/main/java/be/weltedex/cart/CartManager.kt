package be.weltedex.cart

import be.weltedex.data.model.response.OrderHistory
import be.weltedex.data.source.repository.Repository

class CartManager(private val repository: Repository) {
    private var cart = repository.cart.value

    fun getRestaurant() = cart?.restaurant

    fun getOrderDetail() = cart?.order

    fun setOrderDetail(order: OrderHistory?) {
        cart = cart?.copy(order = order)
    }

    fun save() = repository.saveCart(cart)

    fun destroyCart() = repository.saveCart(null)

    fun resetCartManager() {
        cart = null
    }
}
