/*
 * Plain response models. In Repository, a Resource with null data marks a failed call.
 */
package be.weltedex.data.model.response

data class Resource<T>(val data: T?)

data class Restaurant(val id: Long)

data class Paging(val total: Int)

data class OrderHistory(val id: Long, val status: Int)

data class Place(val description: String)

data class FcmToken(val deviceId: String, val token: String)

data class User(val id: Long)
