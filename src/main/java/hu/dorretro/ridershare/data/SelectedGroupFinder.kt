/*
 * Finds the first group in the list whose id equals the given id, or returns null when none
 * matches.
 */
package hu.dorretro.ridershare.data

internal class SelectedGroupFinder : suspend (List<Group>, Long?) -> Group? {
    override suspend fun invoke(groups: List<Group>, id: Long?): Group? =
        groups.firstOrNull { it.id == id }
}
