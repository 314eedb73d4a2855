package com.renlevan.bind

import kotlin.reflect.KProperty

/**
 * Lets a Kotlin property be backed by an Obs: `var x by Obs(value)`. Reading the property goes
 * through get, so it is tracked by a Computed that is evaluating.
 */
operator fun <T> Obs<T>.getValue(thisRef: Any?, property: KProperty<*>): T {
    return get()
}

operator fun <T> Obs<T>.setValue(thisRef: Any?, property: KProperty<*>, value: T) {
    set(value)
}
