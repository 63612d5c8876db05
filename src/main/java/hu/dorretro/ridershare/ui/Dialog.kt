/*
 * Lists every dialog the UI can show as one closed set of variants. Variants with no inputs are
 * singleton data objects, and the others are data classes that carry the values their dialog
 * needs. Because the interface is sealed, a `when` over Dialog can cover every case without an
 * `else` branch. Data-class equality compares fields, so two instances built from equal values are
 * equal.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.DirectoryGroup
import hu.dorretro.ridershare.data.FuelStation
import hu.dorretro.ridershare.data.Photo
import hu.dorretro.ridershare.data.Poi
import hu.dorretro.ridershare.data.PrivacyZone
import hu.dorretro.ridershare.data.RiderLocation
import hu.dorretro.ridershare.data.RoadBlock
import hu.dorretro.ridershare.data.RoadGate
import hu.dorretro.ridershare.data.SarMembership
import hu.dorretro.ridershare.data.SarTask
import hu.dorretro.ridershare.data.SharedPlace
import hu.dorretro.ridershare.data.User
import hu.dorretro.ridershare.data.UserProfile
import hu.dorretro.ridershare.data.Waypoint

/**
 * Every implementation must be declared in this package and module, so the set of variants is
 * fixed at compile time. Adding a variant makes exhaustive `when` expressions fail to compile
 * until they handle it.
 */
sealed interface Dialog {
    data object SarReport                     : Dialog
    data class SarSos(val op: SarMembership)  : Dialog
    /**
     * `rejoin` has no default, so every caller must pass a membership or an explicit null.
     */
    data class SarPhone(val rejoin: SarMembership?) : Dialog
    data class SarTaskActions(val task: SarTask) : Dialog
    data object SarTasks                      : Dialog
    data class SarLeave(val op: SarMembership) : Dialog
    data class VoiceClips(val operationId: Long) : Dialog
    data object MeshRadio                     : Dialog
    /**
     * `kinds` defaults to null, which is a different value from an empty list, so the two give
     * unequal instances.
     */
    data class LocalRecords(val lat: Double, val lng: Double,
                            val radius: Int, val title: String,
                            val kinds: List<String>? = null) : Dialog
    data object Diagnostics                   : Dialog
    data object Guide                         : Dialog
    data object ZoneAsk                       : Dialog
    data object AutoCheck                     : Dialog
    /**
     * `zone` may be null, and when the coordinates are omitted both default to 0.0.
     */
    data class EditZone(val zone: PrivacyZone?,
                        val lat: Double = 0.0, val lng: Double = 0.0) : Dialog
    data class DeleteZone(val zone: PrivacyZone) : Dialog
    data object Rides                         : Dialog
    data object Zones                         : Dialog
    data object Offline                       : Dialog
    data object Search                        : Dialog
    data object Display                       : Dialog
    data object Drones                        : Dialog
    /**
     * `to` defaults to null here, whereas SendMessage below requires the argument even though it
     * is nullable.
     */
    data class Messages(val to: User? = null) : Dialog
    data class NewPoi(val lat: Double, val lng: Double) : Dialog
    data class RenamePoi(val poi: Poi)        : Dialog
    data class DeletePoi(val poi: Poi)        : Dialog
    data class Fuel(val station: FuelStation) : Dialog
    data object FuelRange                     : Dialog
    data class AddToTour(val point: Waypoint) : Dialog
    data object CreateGroup                   : Dialog
    data object JoinGroup                     : Dialog
    data class RequestJoin(val group: DirectoryGroup) : Dialog
    data object LeaveGroup                    : Dialog
    data class EditProfile(val profile: UserProfile) : Dialog
    data object ChangePassword                : Dialog
    data object DeleteAvatar                  : Dialog
    data object Directory                     : Dialog
    data object Leaderboard                   : Dialog
    data class Profile(val userId: Long)      : Dialog
    data class SendMessage(val to: User?)     : Dialog
    data class Rider(val rider: RiderLocation): Dialog
    data class BlockInfo(val block: RoadBlock): Dialog
    data class GateInfo(val gate: RoadGate)   : Dialog
    data class DeleteBlock(val block: RoadBlock) : Dialog
    data class PhotoView(val photo: Photo)    : Dialog
    /**
     * Waypoint lists are compared element by element in equals, so two routes with the same points
     * and title are equal.
     */
    data class RouteStyle(val targets: List<Waypoint>, val title: String, val mode: String,
                          val followUserId: Long? = null)  : Dialog
    data class T3bConfirm(val targets: List<Waypoint>, val title: String, val mode: String,
                          val tourId: Long, val warning: String) : Dialog
    data object SavePlace                     : Dialog
    data class SharedPlaceInfo(val place: SharedPlace) : Dialog
    data object BlockSave                     : Dialog
    data class MapPoint(val lat: Double, val lng: Double) : Dialog
    data object Ideas                         : Dialog
    data object DeleteAccount                 : Dialog
    /**
     * `then` can hold another Dialog, including another NavMode, so instances can nest. Both
     * parameters have defaults, so `NavMode()` is valid.
     */
    data class NavMode(val then: Dialog? = null, val welcome: Boolean = false) : Dialog
    /**
     * ReportTarget is not imported, so it must be declared in this same ui package.
     */
    data class Report(val target: ReportTarget) : Dialog
}
