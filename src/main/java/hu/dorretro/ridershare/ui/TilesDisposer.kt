package hu.dorretro.ridershare.ui

import androidx.compose.runtime.DisposableEffectResult
import org.osmdroid.views.overlay.TilesOverlay

/**
 * Disposer, amely a csempe-réteget (ha volt) leválasztja.
 */
internal class TilesDisposer(
    private val radarOverlay: TilesOverlay?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null overlay means there is nothing to detach; the MapView argument is passed as null.
        radarOverlay?.onDetach(null)
    }
}
