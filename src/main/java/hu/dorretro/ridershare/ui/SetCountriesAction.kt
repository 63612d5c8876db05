/*
 * Captures a country list at construction time and passes that same list to the repository's
 * setCountries when the action is invoked.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository

internal class SetCountriesAction(private val repo: RiderRepository, private val list: List<String>) : suspend () -> Unit {
    override suspend fun invoke() {
        repo.setCountries(list)
    }
}
