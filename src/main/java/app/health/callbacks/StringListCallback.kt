package app.health.callbacks

import l2.d_2
import va.m_2

class StringListCallback(private val resultFuture: m_2<List<String>>) : d_2.a_2() {
    override fun n0(response: k2.a_2) {
        resultFuture.B(response.e())
    }

    /**
     * Errors settle the same future as results, through C instead of B.
     */
    override fun a(error: y1.b_2) {
        resultFuture.C(b2.a_2.a(error))
    }
}
