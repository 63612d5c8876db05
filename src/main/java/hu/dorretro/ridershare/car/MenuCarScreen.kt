/*
 * Builds the in-car main menu as a list of rows: five open sub-screens for riders, tours, places,
 * messages and the vehicle profile, and one saves the current position as a place. The menu
 * rebuilds whenever the repository's messages or navigation mode emit while the screen is at least
 * started. The counts and texts in the rows are read from the repository's current values each
 * time the template is built. saveHere is an extension usable from any Screen: it gets a position
 * from CarPosition.update, creates a named place, shows a toast and invalidates the calling
 * screen.
 */
package hu.dorretro.ridershare.car

import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.tr
import hu.dorretro.ridershare.ui.travelMode
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * A csapathoz tartozó listák navigációs központja.
 */
class MenuCarScreen(carContext: CarContext) : Screen(carContext) {
    private val repo = carContext.repository

    init {
        // repeatOnLifecycle stops collecting when the screen falls below STARTED and starts again
        // on return. combine first fires once both flows have emitted, then on every later
        // emission of either. The values are discarded; each emission only triggers invalidate().
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                combine(repo.messages, repo.navMode) { _, _ -> }
                    .collect { invalidate() }
            }
        }
    }

    override fun onGetTemplate(): Template {
        val ridersLine = run {
            // Counts location entries whose userId differs from the current user's id. For
            // example, 3 locations with one belonging to the user give "2 társ". If no user is
            // loaded, the id is null, so every entry with a non-null userId is counted.
            val others = repo.locations.value.count { it.userId != repo.user.value?.id }
            if (others == 0) "Most senki más nem látható" else "$others társ – navigálás hozzájuk"
        }
        // The last element of the messages list is the one previewed.
        val msg = repo.messages.value.lastOrNull()
        val messageLine = if (msg == null) "Még nincs üzenet" else "${msg.fromName}: ${msg.text}"
        val profile = travelMode(repo.navMode.value)

        // The first five rows are browsable and push a screen. The last row runs saveHere in place
        // and stays on this menu.
        val list = ItemList.Builder()
            .addItem(Row.Builder()
                .setTitle(tr("Társak"))
                .addText(tr(ridersLine))
                .setBrowsable(true)
                .setOnClickListener { screenManager.push(RidersCarScreen(carContext)) }
                .build())
            .addItem(Row.Builder()
                .setTitle(tr("Túrák"))
                .addText(tr("A csapat tervezett túrái"))
                .setBrowsable(true)
                .setOnClickListener { screenManager.push(ToursCarScreen(carContext)) }
                .build())
            .addItem(Row.Builder()
                .setTitle(tr("Helyek"))
                .addText(tr("${repo.pois.value.size} elmentett hely"))
                .setBrowsable(true)
                .setOnClickListener { screenManager.push(PoisCarScreen(carContext)) }
                .build())
            .addItem(Row.Builder()
                .setTitle(tr("Üzenetek"))
                .addText(tr(messageLine))
                .setBrowsable(true)
                .setOnClickListener { screenManager.push(MessagesCarScreen(carContext)) }
                .build())
            .addItem(Row.Builder()
                .setTitle(tr("Járműprofil ${profile.icon}"))
                .addText(tr("Ezzel tervez a navigáció – koppints a váltáshoz"))
                .setBrowsable(true)
                .setOnClickListener { screenManager.push(VehicleCarScreen(carContext)) }
                .build())
            .addItem(Row.Builder()
                .setTitle(tr("Hely mentése itt"))
                .addText(tr("A mostani pozíció a csapat helyei közé"))
                .setOnClickListener { saveHere(carContext) }
                .build())
            .build()

        return ListTemplate.Builder()
            .setTitle(tr("Menü"))
            .setHeaderAction(Action.BACK)
            .setSingleList(list)
            .build()
    }
}

/** Hely mentése a pillanatnyi pozícióra. */
fun Screen.saveHere(carContext: CarContext) {
    val repo = carContext.repository
    val screen = this
    // The save runs in the calling screen's lifecycleScope, so it is cancelled if that screen is
    // destroyed.
    screen.lifecycleScope.launch {
        val pos = CarPosition.update(carContext)
        if (pos == null) {
            CarToast.makeText(carContext,
                tr("Nem ismert a pozíció – engedélyezd a helyhozzáférést a telefonon"),
                CarToast.LENGTH_LONG).show()
            screen.invalidate(); return@launch
        }
        // Named after the local clock time, so a save at 14:05 gives "Hely 14:05". Two saves in
        // the same minute get the same name.
        val name = "Hely ${LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))}"
        // Any failure becomes a toast carrying the exception message; a cancellation ends the save.
        val msg = try {
            repo.createPoi(name, pos.latitude, pos.longitude)
            "„$name” elmentve – a telefonon átnevezheted"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            "Mentés sikertelen: ${e.message}"
        }
        CarToast.makeText(carContext, tr(msg), CarToast.LENGTH_LONG).show()
        // Invalidating refreshes the calling screen, so the menu's place count can pick up the new
        // place.
        screen.invalidate()
    }
}
