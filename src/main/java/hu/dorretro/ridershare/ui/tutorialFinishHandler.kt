/*
 * Ends a tutorial topic. tutorialFinishHandler returns a lambda taking the topic and whether it
 * was completed, and forwards both with the captured state to finishTutorial. That function closes
 * the tutorial, closes a planner the tutorial opened, and for a completed topic records it as done
 * and runs the topic's follow-up action.
 */
package hu.dorretro.ridershare.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import hu.dorretro.ridershare.data.Group
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.Tour
import hu.dorretro.ridershare.data.User

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun tutorialFinishHandler(
    scope: CoroutineScope,
    planner: MutableState<Planner?>,
    repo: RiderRepository,
    selectedTour: Tour?,
    context: Context,
    dialog: MutableState<Dialog?>,
    selectedTourId: MutableState<Long?>,
    tab: MutableState<Tab>,
    tours: State<List<Tour>>,
    fitKey: MutableIntState,
    group: State<Group?>,
    user: State<User?>,
): (TutorialTopic, Boolean) -> Unit = { topic, completed ->
    finishTutorial(
        scope = scope,
        planner = planner,
        repo = repo,
        selectedTour = selectedTour,
        context = context,
        dialog = dialog,
        selectedTourId = selectedTourId,
        tab = tab,
        tours = tours,
        fitKey = fitKey,
        group = group,
        user = user,
        topic = topic,
        completed = completed,
    )
}

/** Ends the tutorial: its planner closes; a topic run to its end is marked done and leaves the screen as it says. */
internal fun finishTutorial(
    scope: CoroutineScope,
    planner: MutableState<Planner?>,
    repo: RiderRepository,
    selectedTour: Tour?,
    context: Context,
    dialog: MutableState<Dialog?>,
    selectedTourId: MutableState<Long?>,
    tab: MutableState<Tab>,
    tours: State<List<Tour>>,
    fitKey: MutableIntState,
    group: State<Group?>,
    user: State<User?>,
    topic: TutorialTopic,
    completed: Boolean,
) {
    // Local helper that passes all the captured state to runTutorialAction, so each call names
    // only the action.
    fun run(a: TutorialAction) = runTutorialAction(selectedTour, context, dialog, planner, selectedTourId, tab, tours, fitKey, group, user, a)
    Tutorial.close()
    run(TutorialAction.CLOSE_PLANNER)
    // When completed is false, nothing is recorded and the screen stays where the tutorial left
    // it.
    if (!completed) return
    // Launched and not awaited, so the follow-up action below runs without waiting for the
    // repository write.
    scope.launch { repo.markGuideDone(topic.id) }
    // A null after leaves the screen unchanged.
    topic.after?.let(::run)
}
