/*
 * Refreshes the SAR "me" data in the caller's coroutine, ignoring any failure.
 */
package hu.dorretro.ridershare.voice

internal suspend fun Walkie.refreshSarMeQuietly() {
    // Every failure, cancellation included, is swallowed, so callers never see an exception.
    runCatching { repo.refreshSarMe() }
}
