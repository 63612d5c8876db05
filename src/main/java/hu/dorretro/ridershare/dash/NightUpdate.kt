package hu.dorretro.ridershare.dash

/**
 * Stores the night mode flag [on] in the repository of [presentation].
 */
class NightUpdate(private val presentation: DashPresentation, private val on: Boolean) {
    /**
     * Always writes the flag fixed at construction, so repeated calls store the same value.
     */
    suspend operator fun invoke() {
        presentation.repo.setNight(on)
    }
}
