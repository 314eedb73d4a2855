package au.org.lorlalor.birdata.util

/**
 * A problem found by validation. hint optionally explains how to fix it.
 */
class ValidationMessage(val message: String, val hint: String? = null) {
    fun prefixed(prefix: String): ValidationMessage {
        return ValidationMessage(prefix + message, hint)
    }
}
