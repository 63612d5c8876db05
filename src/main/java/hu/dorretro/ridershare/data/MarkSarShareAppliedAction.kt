/*
 * Writes each applied entry of an SAR share request into preferences, storing its title under a
 * key the repository builds from the request's user id and that entry's id.
 */
package hu.dorretro.ridershare.data

import androidx.datastore.preferences.core.MutablePreferences

internal class MarkSarShareAppliedAction(
    private val req: SarShareRequest,
    private val repository: RiderRepository
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        req.applied.forEach { (mid, title) ->
            p[repository.sarShareKey(req.userId, mid)] = title
        }
    }
}
