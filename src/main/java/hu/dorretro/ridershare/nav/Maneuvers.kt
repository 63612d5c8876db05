/*
 * Turns a route step's type and modifier strings into Hungarian display text, a spoken sentence
 * with a rounded lead distance, a drawable resource, and an integer code for a car display. Each
 * function tests the step type before the modifier, so a type match wins. Unknown values fall back
 * to straight-ahead or turn phrasing.
 */
package hu.dorretro.ridershare.nav

import hu.dorretro.ridershare.R
import hu.dorretro.ridershare.data.RouteStep
import kotlin.math.roundToInt

object Maneuvers {
    /**
     * An unknown or null modifier reads as straight ahead, and the action texts below embed this
     * word after their verb.
     */
    private fun direction(modifier: String?): String = when (modifier) {
        "left" -> "balra"
        "right" -> "jobbra"
        "sharp left" -> "élesen balra"
        "sharp right" -> "élesen jobbra"
        "slight left" -> "enyhén balra"
        "slight right" -> "enyhén jobbra"
        "uturn" -> "vissza"
        else -> "egyenesen"
    }

    /** A manőver szöveges leírása. */
    fun text(step: RouteStep): String {
        val dir = direction(step.modifier)
        val action = when (step.type) {
            "depart" -> "Induljon"
            "arrive" -> "Megérkezett"
            "new name", "continue" -> when (step.modifier) {
                // A continuation without a turn gets a fixed phrase instead of having the
                // straight-ahead word appended.
                null, "straight" -> "Haladjon tovább egyenesen"
                else -> "Haladjon tovább $dir"
            }
            "fork" -> "Az elágazásnál tartson $dir"
            "on ramp", "off ramp" -> "Hajtson le $dir"
            "roundabout", "rotary" ->
                step.exit?.let { "A körforgalomból a $it. kijáraton hajtson ki" }
                    ?: "Hajtson be a körforgalomba"
            "exit roundabout", "exit rotary" -> "Hajtson ki a körforgalomból"
            "merge" -> "Csatlakozzon $dir"
            "end of road" -> "Az út végén forduljon $dir"
            "ride" -> "Folytassa a járművel"
            "walk" -> "Innen gyalog folytassa"
            "foot-back" -> "Gyalog vissza a járműhöz"
            "waypoint" -> "Köztes pont elérve"
            else -> when (step.modifier) {
                "uturn" -> "Forduljon vissza"
                "straight" -> "Haladjon egyenesen"
                else -> "Forduljon $dir"
            }
        }
        // The street name is appended after a dash on every step except arrival, and spoken()
        // later swaps that dash for a comma.
        return if (step.name.isNotBlank() && step.type != "arrive")
            "$action – ${step.name}" else action
    }

    /** Beszédre szánt mondat, megelőző távolsággal. */
    fun spoken(step: RouteStep, distanceM: Double): String {
        val instruction = text(step).replace(" – ", ", ")
        // Under 30 m the instruction is spoken at once, with no distance prefix.
        if (distanceM < 30) return "$instruction."
        // Lowercases the first letter so the instruction continues the distance phrase, for
        // example 250 m gives "250 méter múlva induljon."
        val lowered = if (instruction.isNotEmpty())
            instruction[0].lowercase() + instruction.substring(1) else instruction
        return "${spokenDistance(distanceM)} múlva $lowered."
    }

    private fun spokenDistance(m: Double): String = when {
        // Kilometres are given with one decimal and a comma, and a trailing ",0" is dropped, so
        // 1500 gives "1,5 kilométer" and 2000 gives "2 kilométer".
        m >= 1000 -> "%.1f".format(m / 1000).replace('.', ',').removeSuffix(",0") + " kilométer"
        // Rounds to 50 m steps, so 237 gives 250, and below 100 m rounds to 10 m steps, so 44
        // gives 40; 980 rounds to 1000 but is still said in méter.
        m >= 100 -> "${(m / 50).roundToInt() * 50} méter"
        else -> "${(m / 10).roundToInt() * 10} méter"
    }

    fun icon(step: RouteStep): Int = when {
        step.type == "arrive" || step.type == "waypoint" -> R.drawable.ic_mnv_arrive
        step.type == "walk" || step.type == "foot-back" -> R.drawable.ic_mnv_walk
        step.type == "roundabout" || step.type == "rotary" || step.type == "exit roundabout" ->
            R.drawable.ic_mnv_roundabout
        // The U-turn check comes before left and right, so it wins for any step whose type falls
        // through.
        step.modifier == "uturn" -> R.drawable.ic_mnv_uturn
        step.modifier == "left" || step.modifier == "sharp left" -> R.drawable.ic_mnv_left
        step.modifier == "right" || step.modifier == "sharp right" -> R.drawable.ic_mnv_right
        step.modifier == "slight left" -> R.drawable.ic_mnv_slight_left
        step.modifier == "slight right" -> R.drawable.ic_mnv_slight_right
        else -> R.drawable.ic_mnv_straight
    }

    /** Autós kijelzőhöz való manőver-típus a lépéshez. */
    fun carType(step: RouteStep): Int = when {
        // Codes chosen by type come first, and only steps that match no type fall to the modifier
        // codes; anything still unmatched maps to 36, the same code as walking and riding.
        step.type == "depart" -> 1
        step.type == "waypoint" -> 40
        step.type == "arrive" -> 39
        step.type == "walk" || step.type == "foot-back" || step.type == "ride" -> 36
        step.type == "roundabout" || step.type == "rotary" ->
            if (step.exit != null) 34 else 45
        step.type == "exit roundabout" || step.type == "exit rotary" -> 46
        step.modifier == "uturn" -> 11
        step.modifier == "left" -> 7
        step.modifier == "right" -> 8
        step.modifier == "slight left" -> 5
        step.modifier == "slight right" -> 6
        step.modifier == "sharp left" -> 9
        step.modifier == "sharp right" -> 10
        else -> 36
    }
}
