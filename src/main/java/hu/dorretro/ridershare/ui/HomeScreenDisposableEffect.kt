package hu.dorretro.ridershare.ui

import androidx.compose.runtime.DisposableEffectResult

// Closes the tutorial when the effect is disposed.
class HomeScreenDisposableEffect : DisposableEffectResult {
                                    /**
                                     * Compose calls this when the effect leaves composition or its
                                     * keys change.
                                     */
                                    override fun dispose() {
                                        Tutorial.close()
                                    }
                                }
