/*
 * Adapts a suspending block returning any value into a function object that just calls it.
 */
package hu.dorretro.ridershare.data

internal class SarAction(
    private val block: suspend () -> Any?
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = block()
}
