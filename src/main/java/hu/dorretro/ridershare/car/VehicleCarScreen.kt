/*
 * Lists the vehicle travel modes and marks the one in navMode with a check. Tapping a row starts
 * setNavMode on the repository scope, shows a toast and pops the screen without waiting for the
 * save to finish. The screen does not observe navMode, so the list reflects its value when the
 * template is built.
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
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.tr
import hu.dorretro.ridershare.ui.travelMode
import hu.dorretro.ridershare.ui.vehicleList
import kotlinx.coroutines.launch

/** Vehicle (riding) profile selection. */
class VehicleCarScreen(carContext: CarContext) : Screen(carContext) {

    private val repo = carContext.repository

    override fun onGetTemplate(): Template {
        val current = repo.navMode.value
        val items = ItemList.Builder()

        // Putting current first before take keeps it past the limit. Example: modes a,b,c,d,
        // current c and limit 3 give c,a,b, sorted back to a,b,c. A current mode missing from the
        // list has index -1 and sorts first.
        vehicleList(current).map { it.second }
            .let { modes ->
                // The current mode always survives the limit; display order follows the vehicle list.
                (listOf(current) + modes.filter { it != current })
                    .take(carContext.listLimit())
                    .sortedBy { modes.indexOf(it) }
            }
            .forEach { key ->
            val m = travelMode(key)
            items.addItem(
                Row.Builder()
                    .setTitle(
                        tr(m.icon + " " + m.label.replaceFirstChar { c -> c.uppercase() } +
                            if (key == current) "  ✓" else ""),
                    )
                    .addText(tr(m.description))
                    .setOnClickListener {
                        repo.scope.launch { repo.setNavMode(key) }
                        CarToast.makeText(carContext, tr("Járműprofil módosítva ${m.icon}"), CarToast.LENGTH_SHORT).show()
                        screenManager.pop()
                    }
                    .build(),
            )
        }
        return ListTemplate.Builder()
            .setTitle(tr("Járműprofil"))
            .setHeaderAction(Action.BACK)
            .setSingleList(items.build())
            .build()
    }
}
