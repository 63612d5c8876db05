/*
 * Carries a serializable record listing for one kind and radius; fields with defaults may be
 * missing when decoding.
 */
package hu.dorretro.ridershare.data

import kotlinx.serialization.Serializable

@Serializable
data class LocalRecords(
    val kind: String,
    val radius: Double,
    val total: Int = 0,
    val top: List<RecordRow> = emptyList(),
    val me: RecordRow? = null,
    val onBoard: Boolean = true,
    val summary: TourRecordSummary? = null,
)
