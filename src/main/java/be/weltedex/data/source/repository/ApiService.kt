/*
 * Declares the backend calls as suspend functions. Each takes the stored authorization first,
 * where null means there is none. An implementation throws UnauthorizedException when it rejects
 * that authorization.
 */
package be.weltedex.data.source.repository

import be.weltedex.data.model.response.OrderHistory
import be.weltedex.data.model.response.Paging
import be.weltedex.data.model.response.Place

interface ApiService {
    suspend fun getNotifications(authorization: String?, workspaceId: Long?, page: Int, size: Int): Paging
    suspend fun readNotify(authorization: String?, id: Long): Boolean
    suspend fun getOrderDetail(authorization: String?, id: Long): OrderHistory
    suspend fun clearOrder(authorization: String?, id: Long): Boolean
    suspend fun registerNotify(authorization: String?, deviceId: String, token: String): Boolean
    suspend fun disableNotify(authorization: String?, deviceId: String): Boolean
    suspend fun getGeoCoding(authorization: String?, lat: Double, lng: Double): Place
}

/**
 * Repository catches this apart from every other failure and turns it into a login event.
 */
class UnauthorizedException : Exception()
