/*
 * A one-method callback; as a fun interface, it accepts Kotlin lambdas.
 */
package games.my.mrgs.utils.optional

fun interface Consumer<T> {
    fun accept(value: T)
}
