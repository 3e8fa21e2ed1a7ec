/*
 * A notification that carries only its numeric id.
 */
package be.weltedex.data.model.response.notification

data class NotificationResponse(val id: Long)
