/*
 * Shows one row per entry of ROUTE_STYLES and starts navigation to the given targets as soon as
 * the driver picks one. The style stored in the repository gets a check mark. The chosen style is
 * saved as the new default in the background, while navigation starts straight away with that
 * style.
 */
package hu.dorretro.ridershare.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import hu.dorretro.ridershare.data.Waypoint
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.tr
import hu.dorretro.ridershare.ui.ROUTE_STYLES
import hu.dorretro.ridershare.ui.travelMode
import kotlinx.coroutines.launch

/**
 * Kocsis útvonal-stílus választó közvetlenül az indítás előtt. A választott
 * módot mentjük is alapértelmezettnek, és minden stílushoz rövid magyarázatot
 * mutatunk.
 */
class RouteStyleCarScreen(
    carContext: CarContext,
    private val targets: List<Waypoint>,
    private val title: String,
    private val mode: String,
) : Screen(carContext) {

    private val repo = carContext.repository

    override fun onGetTemplate(): Template {
        // The stored style is read once each time the template is built. It is compared by id, so
        // at most one row gets the check mark.
        val last = repo.routeStyle.value
        val items = ItemList.Builder()
        ROUTE_STYLES.forEach { style ->
            val mark = if (style.id == last) "  ✓" else ""
            items.addItem(
                Row.Builder()
                    .setTitle(tr("${style.icon} ${style.label}$mark"))
                    .addText(tr(style.hint))
                    .setOnClickListener {
                        // The save runs on the repository's scope, not the screen's, and nothing
                        // waits for it. navigateNow below runs without waiting for the write to
                        // finish.
                        repo.scope.launch { repo.setRouteStyle(style.id) }
                        // The style id is passed straight in, so this navigation does not depend
                        // on when the saved default is updated.
                        carContext.navigateNow(targets, title, mode, null, style.id)
                    }
                    .build(),
            )
        }
        // travelMode is used here only for the icon in the header title.
        val m = travelMode(mode)
        return ListTemplate.Builder()
            .setTitle(tr("Hogyan menjünk? ${m.icon}"))
            .setHeaderAction(Action.BACK)
            .setSingleList(items.build())
            .build()
    }
}
