/*
 * Saves a new point of interest at the coordinates held by a Dialog.NewPoi, then toasts a
 * confirmation that names it.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.material3.SnackbarHostState
import kotlin.jvm.internal.Ref

import hu.dorretro.ridershare.data.RiderRepository

import kotlinx.coroutines.CoroutineScope

internal suspend fun createPoi(
    repo: RiderRepository,
    name: String,
    d: Dialog,
    category: String,
    note: String,
    vis: Ref.ObjectRef<String>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    // The caller must pass a Dialog.NewPoi, or the cast throws before anything is saved;
    // visibility is read from vis at call time.
    repo.createPoi(name, (d as Dialog.NewPoi).lat, d.lng, category, note, vis.element)
    toast(scope, snackbar, "„$name” elmentve")
}
