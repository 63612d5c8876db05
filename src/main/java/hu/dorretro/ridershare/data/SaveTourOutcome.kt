package hu.dorretro.ridershare.data

// What a save produced: the tour and, when the save created a proposal, who it
// was proposed to.
data class SaveTourOutcome(
    val tour: Tour?,
    val proposedTo: String? = null,
)
