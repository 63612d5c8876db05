/*
 * Enumerates waypoint categories, each pairing a string id with a label, a drawable icon, optional
 * flags and a hint text; the companion maps a stored id back to its entry.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.R

/** Waypoint categories. */
enum class PoiCategory(
    val id: String,
    val label: String,
    val icon: Int,
    val sar: Boolean = false,
    val details: String? = null,
    val dispatcherOnly: Boolean = false,
) {
    FUN("fun", "Móka", R.drawable.ic_poi_fun),
    FOOD("food", "Büfé", R.drawable.ic_poi_food),
    WASH("wash", "Mosó", R.drawable.ic_poi_wash),
    DANGER("danger", "Veszély", R.drawable.ic_poi_danger),
    GATE("gate", "Sorompó / kapu", R.drawable.ic_poi_gate),
    MUD("mud", "Sár / víz", R.drawable.ic_poi_mud),
    /**
     * CLUE and VEHICLE are the only entries with a details hint.
     */
    CLUE("clue", "Nyom", R.drawable.ic_poi_clue, true,
        "Pl. ruhadarab, lábnyom, tárgy – szín, méret, irány…"),
    VEHICLE("vehicle", "Sérült jármű", R.drawable.ic_poi_vehicle, true,
        "Rendszám, típus, szín, állapot…"),
    CAMP("camp", "Tábor", R.drawable.ic_poi_camp, true),
    MEAL("meal", "Étkezés", R.drawable.ic_poi_meal, true),
    WC("wc", "WC", R.drawable.ic_poi_wc, true),
    AMBULANCE("ambulance", "Mentők", R.drawable.ic_poi_ambulance, true),
    HELIPAD("helipad", "Helikopter-leszálló", R.drawable.ic_poi_helipad, true),
    /**
     * The only entry marked dispatcherOnly.
     */
    COMMAND("command", "Irányítás", R.drawable.ic_poi_command, true, dispatcherOnly = true);

    companion object {
        /**
         * Linear scan by id; a null or unknown id yields null rather than an exception.
         */
        fun of(id: String?): PoiCategory? = entries.firstOrNull { it.id == id }
    }
}
