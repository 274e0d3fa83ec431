/*
 * Bridges the granted-permissions service callback to a SettableFuture: success converts each
 * Permission to its proto and completes the future with the set, and an error fails it with an
 * exception.
 */
package app.health.callbacks

import androidx.health.platform.client.permission.Permission
import androidx.health.platform.client.proto.PermissionProto
import androidx.health.platform.client.service.IGetGrantedPermissionsCallback
import androidx.health.platform.client.error.ErrorStatus
import com.google.common.util.concurrent.SettableFuture

class PermissionListCallback(private val resultFuture: SettableFuture<Set<PermissionProto.Permission>>) : IGetGrantedPermissionsCallback.Stub() {
    override fun onSuccess(response: List<Permission>) {
        // toSet collapses equal protos into one entry, so the set can be smaller than the list.
        resultFuture.set(
            response.map { it.proto }.toSet()
        )
    }

    override fun onError(error: ErrorStatus) {
        resultFuture.setException(error.toException())
    }
}
