/*
 * Holds a success value or an error; Nothing makes each case fit any Either.
 */
package com.etermax.xmediator.core.domain.core

sealed class Either<out E, out T> {
    data class Success<out T>(val value: T) : Either<Nothing, T>()
    data class Error<out E>(val error: E) : Either<E, Nothing>()
}
