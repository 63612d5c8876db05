@file:JvmName("MenuCarScreenKt")

package hu.dorretro.ridershare.car

import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.lifecycle.lifecycleScope
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.tr
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Hely mentése a pillanatnyi pozícióra. */
fun Screen.saveHere(carContext: CarContext) {
    val repo = carContext.repository
    val screen = this
    screen.lifecycleScope.launch {
        // With no known position nothing is saved and the screen is redrawn.
        val pos = CarPosition.update(carContext)
        if (pos == null) {
            CarToast.makeText(carContext,
                tr("Nem ismert a pozíció – engedélyezd a helyhozzáférést a telefonon"),
                CarToast.LENGTH_LONG).show()
            screen.invalidate(); return@launch
        }
        // Default name from local time, e.g. 14:05 gives "Hely 14:05"; saves within one minute
        // share a name.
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
        screen.invalidate()
    }
}
