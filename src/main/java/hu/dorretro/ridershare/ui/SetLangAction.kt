/*
 * Stores a language string at construction and hands it to the repository's setLang when invoked
 * with a CoroutineScope, matching a scope-taking suspend function type.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository

import kotlinx.coroutines.CoroutineScope

internal class SetLangAction(private val repo: RiderRepository, private val lang: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repo.setLang(lang)
    }
}
