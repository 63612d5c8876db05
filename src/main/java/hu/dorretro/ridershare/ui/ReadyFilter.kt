/*
 * Returns its input unchanged, so first stops at the first true value.
 */
package hu.dorretro.ridershare.ui

internal class ReadyFilter : suspend (Boolean) -> Boolean {

    override suspend fun invoke(ready: Boolean): Boolean = ready
}
