// Stand-in for the ordering backend (a server not had here): in memory, it serves only what a run
// or a test puts into it. A null authorization is a guest; any other must be an accepted session.
package be.weltedex.data.source.repository

import be.weltedex.data.model.response.OrderHistory
import be.weltedex.data.model.response.Paging
import be.weltedex.data.model.response.Place
import kotlin.math.hypot

object OrderingBackend : ApiService {
    val sessions = mutableSetOf<String>()
    val notifications = mutableMapOf<Long?, List<Long>>()
    val read = mutableSetOf<Long>()
    val orders = mutableMapOf<Long, OrderHistory>()
    val devices = mutableMapOf<String, String>()
    val places = mutableMapOf<String, Pair<Double, Double>>()

    private fun <T> serve(authorization: String?, answer: () -> T): T {
        if (authorization != null && authorization !in sessions) throw UnauthorizedException()
        return answer()
    }

    override suspend fun getNotifications(authorization: String?, workspaceId: Long?, page: Int, size: Int) =
        serve(authorization) { Paging(notifications[workspaceId].orEmpty().count { it !in read }) }

    override suspend fun readNotify(authorization: String?, id: Long) = serve(authorization) { read.add(id) }

    override suspend fun getOrderDetail(authorization: String?, id: Long) = serve(authorization) { orders.getValue(id) }

    override suspend fun clearOrder(authorization: String?, id: Long) =
        serve(authorization) { orders.remove(id) != null }

    override suspend fun registerNotify(authorization: String?, deviceId: String, token: String) =
        serve(authorization) { devices[deviceId] = token; true }

    override suspend fun disableNotify(authorization: String?, deviceId: String) =
        serve(authorization) { devices.remove(deviceId) != null }

    override suspend fun getGeoCoding(authorization: String?, lat: Double, lng: Double) = serve(authorization) {
        Place(places.entries.minBy { (_, p) -> hypot(p.first - lat, p.second - lng) }.key)
    }
}
