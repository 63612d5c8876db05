package hu.dorretro.ridershare.data

import java.time.Instant

/** Parse the tour's `expiresAt` as an [Instant]. null = unset/unparseable. */
fun Tour.expiryInstant(): Instant? = expiresAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
/**
 * An expiry exactly at now already counts as expired; a missing or unparseable expiry never does.
 */
fun Tour.isExpired(now: Instant = Instant.now()): Boolean = expiryInstant()?.let { !it.isAfter(now) } ?: false
/**
 * Also false with no expiry, so an unset tour is neither expired nor expiring later.
 */
fun Tour.expiresLater(now: Instant = Instant.now()): Boolean = expiryInstant()?.isAfter(now) ?: false

/**
 * View a [RoadGate] as a [Poi], with a creator id of 0.
 */
fun RoadGate.asPoi(): Poi =
    Poi(
        id = this.id,
        groupId = this.groupId,
        createdBy = 0,
        name = this.name,
        note = this.note,
        lat = this.lat,
        lng = this.lng,
        createdAt = this.createdAt,
        category = this.category,
    )

/** The single basemap the layer switches resolve to: satellite first, then
 *  trails, then topo, otherwise the plain map. */
fun baseMapOf(satellite: Boolean, topo: Boolean, trails: Boolean = false): BaseMap =
    when {
        satellite -> BaseMap.SATELLITE
        // When both are on, trails wins over topo.
        trails -> BaseMap.TRAILS
        topo -> BaseMap.TOPO
        else -> BaseMap.MAP
    }
