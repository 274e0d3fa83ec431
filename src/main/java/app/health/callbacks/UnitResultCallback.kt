package app.health.callbacks

import l2.a_2
import va.m_2

class UnitResultCallback(private val resultFuture: m_2<Unit>) : a_2.a_3() {
    override fun onSuccess() {
        resultFuture.B(Unit)
    }

    /**
     * Success and error both settle the one future, through B and C.
     */
    override fun a(error: y1.b_2) {
        resultFuture.C(b2.a_2.a(error))
    }
}
