package hu.dorretro.ridershare.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import hu.dorretro.ridershare.data.Group
import hu.dorretro.ridershare.data.Tour
import hu.dorretro.ridershare.data.User

/**
 * Builds a callback that forwards each action to runTutorialAction. selectedTour is fixed when the
 * handler is built, while the state holders are passed as they are, so their current values stay
 * reachable.
 */
internal fun tutorialActionHandler(
    selectedTour: Tour?,
    context: Context,
    dialog: MutableState<Dialog?>,
    planner: MutableState<Planner?>,
    selectedTourId: MutableState<Long?>,
    tab: MutableState<Tab>,
    tours: State<List<Tour>>,
    fitKey: MutableIntState,
    group: State<Group>,
    user: State<User>,
): (TutorialAction) -> Unit = { action ->
    runTutorialAction(
        selectedTour = selectedTour,
        context = context,
        dialog = dialog,
        planner = planner,
        selectedTourId = selectedTourId,
        tab = tab,
        tours = tours,
        fitKey = fitKey,
        group = group,
        user = user,
        action = action,
    )
}
