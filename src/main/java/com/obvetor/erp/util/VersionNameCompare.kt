/*
 * Compares version names as dot-separated numbers, segment by segment, after trimming a leading v
 * or V.
 */
package com.obvetor.erp.util

object VersionNameCompare {

    fun isLocalAtLeast(local: String, remote: String): Boolean =
        compare(local, remote) >= 0

    fun compare(local: String, remote: String): Int {
        val pa = segments(local)
        val pb = segments(remote)
        val n = maxOf(pa.size, pb.size)
        for (i in 0 until n) {
            // Missing segments count as 0, so "1.2" equals "1.2.0".
            val va = pa.getOrElse(i) { 0 }
            val vb = pb.getOrElse(i) { 0 }
            if (va != vb) return va.compareTo(vb)
        }
        return 0
    }

    private fun normalize(s: String): String =
        s.trim().removePrefix("v").removePrefix("V").trim()

    private fun segments(s: String): List<Int> {
        val n = normalize(s)
        if (n.isEmpty()) return listOf(0)
        // Only the leading digits of each segment count: "v1.10-beta" gives [1, 10], and a segment
        // without leading digits gives 0.
        return n.split('.').map { part ->
            part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
        }
    }
}
