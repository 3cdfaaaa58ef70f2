package com.lorvelin.roulette

// Runs f on the receiver only when condition holds, otherwise yields null
inline fun <T, R> T.given(condition: Boolean, f: T.() -> R?): R? {
    return if (condition) f() else null
}

/**
 * Receiver-less form of given: returns f's result only when condition holds, otherwise null.
 */
inline fun <T> given(condition: Boolean, f: () -> T): T? {
    return if (condition) f() else null
}

// Runs f only when anotherValue is present
inline fun <T, R> T.with(anotherValue: R?, f: T.(R) -> Unit) {
    if (anotherValue != null) {
        f(anotherValue)
    }
}
