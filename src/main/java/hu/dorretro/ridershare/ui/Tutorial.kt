package hu.dorretro.ridershare.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/**
 * Az útmutató állapota: a futó téma, az aktuális lépés, és a célzott
 * képernyőelemek téglalapjai (kulcs → Rect), amelyeket kiemelésként rajzolunk.
 */
object Tutorial {
	/* Stabil azonosítók — a TutorialStep-ek target-jei hivatkoznak rájuk. */
	const val MENU = "menu"
	const val SAVE_HERE = "saveHere"
	const val MAP = "map"
	const val TABS = "tabs"
	const val TOUR_NAVIGATE = "tourNavigate"
	const val FIT = "fit"
	const val LAYERS = "layers"
	const val FUEL = "fuel"
	const val TOUR_NEW = "tourNew"
	const val TOUR_GPX = "tourGpx"
	const val PL_SAVE = "plSave"
	const val PL_UNDO = "plUndo"
	const val PL_MORE = "plMore"
	const val PL_MY_LOC = "plMyLoc"
	const val PL_MAP = "plMap"
	const val PL_PROFILE = "plProfile"
	const val PL_MANUAL = "plManual"
	const val PL_SUMMARY = "plSummary"
	const val POI_NEW = "poiNew"
	const val POI_LIST = "poiList"
	const val MEMBERS = "members"
	const val ROAMERS = "roamers"
	const val INVITE = "invite"
	const val MSG_ALL = "msgAll"
	const val ROAM = "roam"
	const val TEAM_PROFILE = "teamProfile"
	const val TEAM_SHARE = "teamShare"
	const val GROUP_SHARE = "groupShare"
	const val SEARCH = "search"
	const val GROUP = "group"

	/** célzott rect-ek kulcs szerint (megfigyelhető állapot) */
	val bounds = mutableStateMapOf<String, Rect>()

	/** a futó útmutató (null → nem látszik) */
	var topic: TutorialTopic? by mutableStateOf(null)
		private set

	/**
	 * Index into topic.steps; kept at 0 while no topic runs.
	 */
	var step by mutableIntStateOf(0)
		private set

	fun start(t: TutorialTopic) {
		// Step is reset before the topic changes, so a new topic is never paired with the previous
		// topic's index.
		step = 0; topic = t
	}

	fun next() {
		val t = topic ?: return
		// Stops at the last step and never closes; with an empty step list size - 1 is -1, so step
		// stays 0.
		if (step < t.steps.size - 1) step++
	}

	fun back() {
		if (step > 0) step--
	}

	fun close() {
		topic = null; step = 0
	}

	/** a célzott elemek itt jegyzik be a rect-jüket; csak változáskor írunk */
	internal fun put(key: String, rect: Rect) {
		// Skipping equal rects spares observers of bounds a recomposition on every layout pass.
		if (bounds[key] != rect) bounds[key] = rect
	}

	/** A marked element left the screen: its rect is no longer cut out. */
	internal fun remove(key: String) {
		bounds.remove(key)
	}
}
