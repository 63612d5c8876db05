package hu.dorretro.ridershare.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposer, amely semmit sem tesz.
 */
internal class NoOpDisposer : DisposableEffectResult {
    /**
     * This keeps the effect's result type while releasing nothing.
     */
    override fun dispose() {}
}
