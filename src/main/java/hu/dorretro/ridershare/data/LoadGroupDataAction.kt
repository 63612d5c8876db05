package hu.dorretro.ridershare.data

import kotlinx.serialization.builtins.ListSerializer

/**
 * Applies a group's loaded tours, roster and POIs, caches them offline for the
 * signed-in user, then refreshes locations and messages.
 */
internal suspend fun RiderRepository.loadGroupDataAction(
    loaded: Triple<List<Tour>, List<User>, List<Poi>>,
    groupId: Long,
) {
    val (tours, members, pois) = loaded
    // Discards results that arrive after the group changed, so stale data never overwrites the
    // current group.
    if (_groupId.value != groupId) return
    // Tours the user cannot see are dropped before state and cache are written.
    val server = tours.filterTo(mutableListOf()) { seesTour(it) }
    _tours.value = server
    _members.value = members
    _pois.value = withMeshPois(pois)
    _user.value?.let { u ->
        offline.write(u.id, "tours-$groupId", ListSerializer(Tour.serializer()), _tours.value)
        offline.write(u.id, "members-$groupId", ListSerializer(User.serializer()), members)
        offline.write(u.id, "pois-$groupId", ListSerializer(Poi.serializer()), pois)
    }
    // Keep the signed-in user's cached name/color/avatar in sync with the roster.
    members.find { _user.value?.id == it.id }?.let { sm ->
        _user.value?.let { cur ->
            if (cur.name != sm.name || cur.color != sm.color || cur.avatarUrl != sm.avatarUrl) {
                setUser(cur.copy(name = sm.name, color = sm.color, avatarUrl = sm.avatarUrl))
            }
        }
    }
    refreshLocations()
    refreshMessages()
}
