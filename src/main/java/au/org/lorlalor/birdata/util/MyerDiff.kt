/*
 * Computes an edit script that turns list a into list b. It searches diagonals k = x - y from both
 * ends at once until the forward and backward paths overlap, then recurses on the part before and
 * the part after the overlap. Delete indexes are absolute positions in a and Insert indexes
 * absolute positions in b, so sub-ranges are passed as offsets a0, b0 and lengths n, m.
 */
package au.org.lorlalor.birdata.util

object MyerDiff: Diff() {
    override fun <T> diff(a: List<T>, b: List<T>): List<Diff.Op<T>> = diff(a, b, 0, 0, a.size, b.size)


    /**
     * Diffs a[a0, a0+n) against b[b0, b0+m), handling an empty side directly.
     */
    fun <T> diff(a: List<T>, b: List<T>, a0: Int, b0: Int, n: Int, m: Int): List<Diff.Op<T>> {
        if (n == 0 && m == 0) return emptyList()
        // Everything left in a is deleted, e.g. a0=2, n=3 gives Delete(2), Delete(3), Delete(4).
        if (m == 0 && n > 0) return (a0 until n+a0).map { i -> Diff.Op.Delete<T>(i) }
        if (n == 0 && m > 0) return b.slice(b0 until (b0+m)).mapIndexed { i, v -> Diff.Op.Insert<T>(i + b0, v) }

        // Diagonal k is stored at index max + k, so negative diagonals fit in the arrays.
        val max = maxOf(n, m) + 2
        val delta = n - m
        // When delta is odd the paths are only checked for overlap after a forward step, and when
        // it is even only after a backward step, so each pass tests just its own parity.
        val deltaIsOdd = (delta % 2 != 0)

        // furthest x reached on each diagonal, forwards from the start and backwards from the end
        val fx = Array(2*max + 1) { 0 }
        val rx = Array(2*max + 1) { 0 }

        var dd = -1
        var ddk = 0

        loop@ for (d in 0..max) {
            // pass 0 runs forwards, pass 1 runs backwards
            for (pass in 0..1) {
                val front = if (pass == 0) fx else rx
                val back = if (pass == 0) rx else fx
                for (k in -d..d step 2) {
                    // Step down from diagonal k+1, taking an element of b with x unchanged, unless
                    // k is the lowest diagonal or k-1 reaches further; in that case step from k-1,
                    // taking an element of a.
                    val xStart = if (k == -d || k != d && front[max + k - 1] < front[max + k + 1]) {
                        front[max + k + 1]
                    } else {
                        front[max + k - 1] + 1
                    }
                    var x = xStart
                    var y = x - k

                    if (pass == 0) {
                        while (x < n && y < m && a[a0+x] == b[b0+y]) {
                            x += 1
                            y += 1
                        }
                    } else {
                        while (x < n && y < m && a[a0+n-x-1] == b[b0+m-y-1]) {
                            x += 1
                            y += 1
                        }
                    }

                    front[max + k] = x

                    if (pass == 0) {
                        if (deltaIsOdd) {
                            if (k >= delta - (d - 1) && k <= delta + (d - 1)) {
                                // Reverse diagonal delta - k is the same line as forward diagonal
                                // k, and the paths overlap once the reverse x, counted from the
                                // end, reaches n - xStart.
                                if (back[max - k + delta] >= n - xStart) {
                                    ddk = k
                                    dd = 2*d-1
                                    break@loop
                                }
                            }
                        }

                    } else {
                        if (!deltaIsOdd) {
                            if (-d <= k && k <= d) {
                                if (back[max - k + delta] >= n - xStart) {
                                    ddk = -k + delta
                                    dd = 2*d
                                    break@loop
                                }
                            }
                        }
                    }
                }
            }
        }

        // find the midpoints based on the endpoint of the trace
        val x = fx[max + ddk]
        // x, y come from the forward path and u, v from the reverse path on diagonal ddk, both
        // relative to a0, b0.
        val y = x - ddk
        val u = n - rx[max - ddk + delta]
        val v = u - ddk

        when {
            dd == 0 -> return emptyList()
            dd < 0 -> throw IllegalStateException("failed assertion: dd < 0")
            dd > 1 -> {
                // More than one edit: diff the prefix ending at u, v and the suffix starting at x,
                // y separately and join the results.
                return diff(a, b, a0, b0, u, v) + diff(a, b, a0+x, b0+y, n-x, m-y)
            }
            // Exactly one edit: a longer b means it is an insert of b's element, otherwise a
            // delete from a.
            m > n -> {

                return listOf(Diff.Op.Insert(b0+v-1, b[b0+v-1]))
            }
            else -> {
                return listOf(Diff.Op.Delete(a0+u-1))
            }
        }



    }

}
