/*
 * Wraps a suspending no-argument block and runs it unchanged when invoked.
 */
package hu.dorretro.ridershare.data

internal class MeshAwareAction(
    private val net: suspend () -> Unit
) : suspend () -> Unit {
    override suspend fun invoke() { net() }
}
