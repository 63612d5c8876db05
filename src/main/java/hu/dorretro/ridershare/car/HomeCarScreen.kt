/*
 * Drives the car head unit's main navigation template from shared app state and turns button
 * presses into app actions. An init-time collector watches the navigator state, the repository
 * flows and the banner message while the screen is started, and calls invalidate on any change.
 * onGetTemplate then rebuilds the whole template from the current values. While navigating it
 * fills routing and arrival info through fillNavigation and carStep; otherwise it may show a
 * sign-in or group prompt. The quick-reply and sharing-toggle handlers report their outcome with
 * car toasts.
 */
package hu.dorretro.ridershare.car

import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.DateTimeWithZone
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.MessageInfo
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.navigation.model.Step
import androidx.car.app.navigation.model.TravelEstimate
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import hu.dorretro.ridershare.R
import hu.dorretro.ridershare.navigator
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.tr
import hu.dorretro.ridershare.data.Message
import hu.dorretro.ridershare.data.RouteStep
import hu.dorretro.ridershare.location.LocationShareService
import hu.dorretro.ridershare.location.Roaming
import hu.dorretro.ridershare.nav.Maneuvers
import hu.dorretro.ridershare.nav.NavState
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import java.util.TimeZone

/**
 * Home screen: live map with zoom and re-center actions, a position-sharing
 * toggle, a quick reply to an incoming message, and turn-by-turn info while
 * navigating. While started, it rebuilds on any state change.
 */
class HomeCarScreen(carContext: CarContext, private val renderer: CarMapRenderer) : Screen(carContext) {

    /**
     * Shared state holders from CarContext extensions; their flows drive redraws and their current
     * values feed each template build.
     */
    private val repo = carContext.repository
    private val navigator = carContext.navigator

    init {
        // repeatOnLifecycle cancels collection when the screen drops below STARTED and restarts it
        // on return, so a stopped screen never calls invalidate.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // User and banner message are paired in a nested combine so the outer call stays
                // at five flows. Values are discarded because the template rereads everything
                // itself. No invalidate happens until every combined flow has emitted at least
                // once.
                combine(
                    navigator.state,
                    repo.sharing,
                    repo.locations,
                    repo.selectedGroup,
                    combine(repo.user, CarBanner.message) { u, m -> u to m },
                ) { _, _, _, _, _ -> }
                    .collect { invalidate() }
            }
        }
    }

    /**
     * Reads snapshot values, not flows, so each invalidate yields a template matching the state at
     * that moment.
     */
    override fun onGetTemplate(): Template {
        val nav = navigator.state.value
        val builder = NavigationTemplate.Builder()
            .setActionStrip(
                ActionStrip.Builder()
                    .addAction(
                        Action.Builder()
                            .setTitle(tr("Menü"))
                            .setOnClickListener { screenManager.push(MenuCarScreen(carContext)) }
                            .build(),
                    )
                    .addAction(
                        Action.Builder()
                            .setIcon(
                                carContext.icon(
                                    if (repo.sharing.value) R.drawable.ic_share_on else R.drawable.ic_share_off,
                                ),
                            )
                            .setOnClickListener { toggleRoaming() }
                            .build(),
                    )
                    .apply {
                        // Quick-reply to an inbound message, but not to your own.
                        CarBanner.message.value
                            ?.takeIf { repo.user.value?.id != it.fromUserId }
                            ?.let { msg ->
                                addAction(
                                    Action.Builder()
                                        .setTitle(tr("👍"))
                                        .setOnClickListener { quickReply(msg) }
                                        .build(),
                                )
                            }
                        // The end action appears only while navigation is active, after the
                        // optional quick reply, so the strip grows from two to up to four actions.
                        if (nav.active) {
                            addAction(
                                Action.Builder()
                                    .setTitle(tr("Vége"))
                                    .setOnClickListener { navigator.stop() }
                                    .build(),
                            )
                        }
                    }
                    .build(),
            )
            .setMapActionStrip(
                ActionStrip.Builder()
                    .apply {
                        // The PAN action needs car API level 2 or higher, so older hosts get only
                        // zoom and recenter.
                        if (carContext.carAppApiLevel >= 2) {
                            addAction(Action.PAN)
                        }
                    }
                    .addAction(
                        Action.Builder()
                            .setIcon(carContext.icon(R.drawable.ic_zoom_in))
                            .setOnClickListener { renderer.zoomBy(1.0) }
                            .build(),
                    )
                    .addAction(
                        Action.Builder()
                            .setIcon(carContext.icon(R.drawable.ic_zoom_out))
                            .setOnClickListener { renderer.zoomBy(-1.0) }
                            .build(),
                    )
                    .addAction(
                        Action.Builder()
                            .setIcon(carContext.icon(R.drawable.ic_recenter))
                            .setOnClickListener { renderer.recenter() }
                            .build(),
                    )
                    .build(),
            )
        // Registered under the same API-level check as PAN; the listener ignores pan mode changes.
        if (carContext.carAppApiLevel >= 2) builder.setPanModeListener { }

        // When not navigating, the missing-user check runs first, so a signed-out user sees the
        // sign-in prompt even with no group. With both present, no navigation info is set and only
        // the map shows.
        if (nav.active) fillNavigation(builder, nav)
        else {
            var info: MessageInfo? = null
            when {
                repo.user.value == null -> info = MessageInfo.Builder("Jelentkezz be a telefonon").build()
                repo.selectedGroup.value == null -> info = MessageInfo.Builder("Válassz csapatot a telefonon").build()
            }
            info?.let { builder.setNavigationInfo(it) }
        }
        return builder.build()
    }

    private fun fillNavigation(builder: NavigationTemplate.Builder, nav: NavState) {
        val step = nav.nextStep
        // Shows a loading routing panel while the route is still loading or no next step exists,
        // and sets no travel estimate in that case.
        if (nav.loading || step == null) {
            builder.setNavigationInfo(RoutingInfo.Builder().setLoading(true).build())
            return
        }
        val routing = RoutingInfo.Builder()
            .setCurrentStep(carStep(step), carDistance(nav.distanceToStep))
        // The following step is shown only when the navigator has one.
        nav.afterStep?.let { routing.setNextStep(carStep(it)) }
        builder.setNavigationInfo(routing.build())
        // Arrival is the current time plus remainingSeconds converted to milliseconds; for
        // example, 90 seconds gives an arrival 90,000 ms after now in the device's default time
        // zone.
        builder.setDestinationTravelEstimate(
            TravelEstimate.Builder(
                carDistance(nav.remainingDistance),
                DateTimeWithZone.create(
                    System.currentTimeMillis() + (nav.remainingSeconds * 1000).toLong(),
                    TimeZone.getDefault(),
                ),
            )
                .setRemainingTimeSeconds(nav.remainingSeconds.toLong())
                .build(),
        )
    }

    /**
     * Builds the car Step from a RouteStep, with maneuver type, icon and instruction text all
     * coming from Maneuvers.
     */
    private fun carStep(s: RouteStep): Step {
        val maneuverType = Maneuvers.carType(s)
        val maneuver = Maneuver.Builder(maneuverType)
            .setIcon(carContext.icon(Maneuvers.icon(s)))
        // This roundabout maneuver type needs an exit number.
        if (maneuverType == 34) {
            // Falls back to exit 1 when the route step carries no exit number.
            maneuver.setRoundaboutExitNumber(s.exit ?: 1)
        }
        val step = Step.Builder(Maneuvers.text(s)).setManeuver(maneuver.build())
        // The road is set only for a non-blank name, so unnamed segments show the instruction
        // alone.
        if (s.name.isNotBlank()) step.setRoad(s.name)
        return step.build()
    }

    /**
     * The banner is dismissed before sending, so the reply can't be tapped twice from the same
     * banner. runCatching turns any exception from sendMessage into the failure toast instead of a
     * crash.
     */
    private fun quickReply(msg: Message) {
        CarBanner.dismiss()
        lifecycleScope.launch {
            val ok = runCatching { repo.sendMessage("Rendben 👍", msg.fromUserId) }.isSuccess
            CarToast.makeText(
                carContext,
                tr(if (ok) "Válasz elküldve: Rendben 👍" else "Küldés sikertelen"),
                CarToast.LENGTH_SHORT,
            ).show()
        }
    }

    /**
     * The target state is the inverse of the current sharing flag. Starting without location
     * permission returns the permission text without calling Roaming.set. Otherwise Roaming.set's
     * return value is the error, and null means success.
     */
    private fun toggleRoaming() {
        val start = !repo.sharing.value
        val error = if (start && !LocationShareService.hasLocationPermission(carContext)) {
            "Engedélyezd a helyhozzáférést a telefonon a DirtPing appban"
        } else Roaming.set(carContext, start)
        // An error message takes priority; otherwise the toast reports the newly requested on or
        // off state.
        val text = when {
            error != null -> error
            start -> "Pozíció megosztása bekapcsolva – mindenki lát és üzenhet neked"
            else -> "Pozíció megosztása kikapcsolva"
        }
        CarToast.makeText(carContext, tr(text), CarToast.LENGTH_LONG).show()
    }
}
