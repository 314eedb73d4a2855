package au.org.lorlalor.birdata.util

/**
 * Base class for an object that can compute the differences between two lists of objects.
 *
 */
abstract class Diff {
    /**
     * Each op carries a position, and inserts also carry the value.
     */
    abstract fun <T> diff(a: List<T>, b: List<T>): List<Op<T>>
    sealed class Op<T> {
        data class Insert<T>(val index: Int, val value: T) : Op<T>()
        data class Delete<T>(val index: Int) : Op<T>()
    }
}
