/*
 * Turns tutorial actions into changes of the home screen's shared Compose state.
 * tutorialActionHandler captures the state holders and returns a lambda that forwards each action
 * to runTutorialAction, which switches on it. Tab actions first dismiss any dialog and any planner
 * the tutorial opened, then set the tab. The tour, planner and profile actions change only their
 * own piece of state, and the dash action starts another activity.
 */
package hu.dorretro.ridershare.ui

import android.content.Context

import android.content.Intent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import hu.dorretro.ridershare.dash.DashActivity
import hu.dorretro.ridershare.data.Group
import hu.dorretro.ridershare.data.Tour
import hu.dorretro.ridershare.data.User

/**
 * The lambda keeps selectedTour as it was when the handler was built. The state holders are read
 * only when an action runs.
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
    group: State<Group?>,
    user: State<User?>,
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

/** Puts the home screen where a tutorial step wants it: a tab, a tour, the planner, the profile or the dash. */
internal fun runTutorialAction(
    selectedTour: Tour?,
    context: Context,
    dialog: MutableState<Dialog?>,
    planner: MutableState<Planner?>,
    selectedTourId: MutableState<Long?>,
    tab: MutableState<Tab>,
    tours: State<List<Tour>>,
    fitKey: MutableIntState,
    group: State<Group?>,
    user: State<User?>,
    action: TutorialAction,
) {
    // Only a planner that the tutorial opened is closed by it.
    fun closePlanner() { if (planner.value?.tutorial == true) planner.value = null }
    // A planner the user opened stays open even when the tab changes.
    fun show(t: Tab) { dialog.value = null; closePlanner(); tab.value = t }
    when (action) {
        // HOME also drops the selected tour; plain TAB_MAP keeps it.
        TutorialAction.HOME -> { selectedTourId.value = null; show(Tab.MAP) }
        TutorialAction.TAB_MAP -> show(Tab.MAP)
        TutorialAction.TAB_TOURS -> show(Tab.TOURS)
        TutorialAction.TAB_POIS -> show(Tab.POIS)
        TutorialAction.TAB_TEAM -> show(Tab.TEAM)
        // Falls back to the first tour, and with an empty list the selection becomes null. This
        // branch does not use show, so any open dialog or planner stays.
        TutorialAction.OPEN_TOUR -> { tab.value = Tab.TOURS; selectedTourId.value = (selectedTour ?: tours.value.firstOrNull())?.id; fitKey.intValue++ }
        // Does nothing while any planner is open, so a planner the user opened is never replaced.
        // The tutorial flag lets closePlanner remove it later.
        TutorialAction.OPEN_PLANNER -> if (planner.value == null) planner.value = Planner(null, tutorial = true)
        TutorialAction.CLOSE_PLANNER -> closePlanner()
        // With no user loaded, no dialog opens.
        TutorialAction.OPEN_PROFILE -> user.value?.let { dialog.value = Dialog.Profile(it.id) }
        // Starts the dash activity from the given context and leaves all the state holders as they
        // are.
        TutorialAction.OPEN_DASH -> context.startActivity(Intent(context, DashActivity::class.java))
    }
}
