package app.health.callbacks

import androidx.health.platform.client.permission.Permission
import androidx.health.platform.client.proto.n1_2
import l2.b_2
import va.m_2

class PermissionListCallback(private val resultFuture: m_2<Set<n1_2>>) : b_2.a_2() {
    override fun E(response: List<Permission>) {
        // Collected into a set, so a permission listed twice is reported once.
        resultFuture.B(
            response.map { it.b() }.toSet()
        )
    }

    override fun a(error: y1.b_2) {
        resultFuture.C(b2.a_2.a(error))
    }
}
