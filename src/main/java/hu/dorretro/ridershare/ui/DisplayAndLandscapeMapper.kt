/*
 * Passes the latest display settings and landscape flag through unchanged as a pair, as the
 * transform that combine calls.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.DisplaySettings

internal class DisplayAndLandscapeMapper : suspend (DisplaySettings, Boolean) -> Pair<DisplaySettings, Boolean> {

    override suspend fun invoke(settings: DisplaySettings, landscape: Boolean): Pair<DisplaySettings, Boolean> =
        settings to landscape
}
