/*
 * Keeps one global tutorial state and draws it as a dimmed overlay with a cut-out around the
 * targeted element and an explanation card next to it. The state is the running topic, the current
 * step index and the window rectangles of tagged elements. Elements opt in through
 * Modifier.tutorialTarget, which writes their window bounds into Tutorial.bounds after each layout
 * and removes them on disposal. TutorialPicker lists TUTORIAL_TOPICS and hands the chosen topic to
 * the caller, which can pass it to Tutorial.start. TutorialOverlay then reads topic, step and
 * bounds, runs the step's before action through onAction, and waits briefly before showing the
 * hole and the card. Its buttons call next or back and report the end through onFinish, with true
 * only when the last step is confirmed.
 */
package hu.dorretro.ridershare.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hu.dorretro.ridershare.dash.DashActivity
import kotlinx.coroutines.delay

/**
 * Az útmutató állapota: a futó téma, az aktuális lépés, és a célzott
 * képernyőelemek téglalapjai (kulcs → Rect), amelyeket kiemelésként rajzolunk.
 */
object Tutorial {
	/* Stabil azonosítók — a TutorialStep-ek target-jei hivatkoznak rájuk. */
	const val MENU = "menu"
	/**
	 * The steps in TUTORIAL_TOPICS write their targets as string literals equal to these values,
	 * so a value here and its literal there must stay identical, or the step finds no rect and
	 * shows its card centred with no highlight.
	 */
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
		/**
		 * Only start and close write it, and since it is Compose state, TutorialOverlay recomposes
		 * on each change and draws nothing while it is null.
		 */
		private set

	/**
	 * Zero-based index into topic.steps; next and back keep it inside 0..steps.size-1, and start
	 * and close reset it to 0.
	 */
	var step by mutableIntStateOf(0)
		private set

	fun start(t: TutorialTopic) {
		// Resetting the step means a topic always opens at its first step, even when another topic
		// was running at a later step.
		step = 0; topic = t
	}

	fun next() {
		// Without a running topic there is nothing to advance, so the call is ignored.
		val t = topic ?: return
		// Stops at the last index, so with 8 steps the step never goes past 7; on the last step
		// the overlay's button calls onFinish instead of this.
		if (step < t.steps.size - 1) step++
	}

	fun back() {
		// Only the lower bound is checked; with no topic it still decrements, which is harmless
		// because start resets the step to 0.
		if (step > 0) step--
	}

	fun close() {
		// Clearing topic removes the overlay; bounds is left as it is, because those rects belong
		// to elements still on screen, not to the tutorial run.
		topic = null; step = 0
	}

	/** a célzott elemek itt jegyzik be a rect-jüket; csak változáskor írunk */
	internal fun put(key: String, rect: Rect) {
		// onGloballyPositioned fires on every layout pass, so writing only on change avoids a
		// state-map write, and an overlay recomposition, when nothing moved; if two elements share
		// a key, each overwrites the other and the last one laid out wins.
		if (bounds[key] != rect) bounds[key] = rect
	}

	/** A marked element left the screen: its rect is no longer cut out. */
	internal fun remove(key: String) {
		// Drops the entry whatever element wrote it, so with a shared key, disposing one element
		// also removes the other's rect until it is laid out again.
		bounds.remove(key)
	}
}

/**
 * Shared by three steps: in the first-steps, team and navigation topics.
 */
private const val SHARE_TEXT = "A pozíciód megosztását a Profilodban kapcsolod (Menü → Fiók → Profilom). " +
    "Ilyenkor a csapatod látja, merre jársz, és te is látod őket. A beállítás megmarad " +
    "(újraindítás és frissítés után is). A privát zónáidban a pozíciód rejtve marad."

/** Megjelöli a bemutatóban kiemelhető elemet: a [key] kulcs alatt nyilvántartja az ablakbeli helyét. */
fun Modifier.tutorialTarget(key: String): Modifier = this.then(
    Modifier.composed {
        // Keyed on key, so when the element leaves composition or its key changes, the old key's
        // rect is removed and the overlay stops cutting a hole where the element used to be.
        DisposableEffect(key) { onDispose { Tutorial.remove(key) } }
        // Stores window coordinates rather than local ones, because the marked element and the
        // overlay sit in different layout trees; the overlay converts them back with
        // windowToLocal.
        Modifier.onGloballyPositioned { Tutorial.put(key, it.boundsInWindow()) }
    },
)

/**
 * Each pair becomes a step that targets the same "teamProfile" element and switches to the team
 * tab first, so all eight of these steps highlight one control with different text.
 */
private val PROFILE_STEPS = listOf(
    "Járműprofil" to "Mivel jársz leggyakrabban? Ez lesz az alapértelmezett tervezési profil, és a navigáció is ehhez igazodik.",
    "Járt utaid" to "A telefonos app rögzíti a megtett utakat. Túrát készíthetsz belőlük, és össze is vonhatod őket.",
    "Nyelv" to "Magyar, English vagy Română – a felület és a hangos navigáció nyelve.",
    "Országok" to "Magyarország és Románia (Partium, Bánság, Erdély). Csak a bekapcsolt országok túráit, helyeit és barangolóit látod.",
    "Hatótáv" to "Hány km-t mész egy tankkal? Ebből számolja a tervező, hol kell tankolni.",
    "Követő link" to "Egy link, amivel bárki – fiók nélkül is – követheti, merre jársz (pl. a családod). Bármikor letilthatod.",
    "Privát zónák" to "Ezeken a helyeken senki nem látja a pozíciódat – pl. otthon vagy a munkahelyeden.",
    "Adataid" to "Név, jármű, bemutatkozás, profilkép és jelszó.",
).map { (t, x) -> TutorialStep(t, x, "teamProfile", TutorialAction.TAB_TEAM) }

/**
 * List order is the order shown in the picker, and each id is what the picker compares against its
 * done set. A step without a target gets a centred card and no hole. The profile topic has 1 + 8 +
 * 1 = 10 steps, so its counter runs from "1 / 10" to "10 / 10".
 */
val TUTORIAL_TOPICS: List<TutorialTopic> = listOf(
    TutorialTopic(
        "start", "🚀", "Első lépések", "A felület fő részei egy perc alatt.",
        listOf(
            TutorialStep(
                "Üdv a DirtPingben!",
                "Ez a rövid bemutató megmutatja a felület fő részeit. Bármikor " +
                    "kiléphetsz (✕), és később a ⋮ menü ❓ Súgó pontjával újraindíthatod.",
                before = TutorialAction.HOME,
            ),
            TutorialStep(
                "Csapat",
                "Itt választod ki a csapatot. A túrák, a helyek és az üzenetek " +
                    "mindig a kiválasztott csapathoz tartoznak.",
                "group",
            ),
            TutorialStep(
                "Térkép, Túrák, Helyek, Csapat",
                "Ezzel a sávval váltasz a térkép, a csapat túrái, a megjelölt helyek " +
                    "és a csapattagok (üzenetek) között.",
                "tabs",
            ),
            TutorialStep(
                "Térkép",
                "A térkép a saját helyeden nyílik. Egy pontot hosszan nyomva: " +
                    "navigáció oda, mentés helyként vagy privát zóna.",
                "map",
                TutorialAction.TAB_MAP,
            ),
            TutorialStep(
                "Rétegek",
                "Itt kapcsolod be az időjárás-radart és a védett (Natura 2000) " +
                    "területeket. Fölötte a benzinkutak és a műholdkép gombja.",
                "layers",
                TutorialAction.TAB_MAP,
            ),
            TutorialStep(
                "Mindenki a képernyőn",
                "Ezzel a gombbal mindenkit a képernyőre hozol, aki éppen úton van.",
                "fit",
                TutorialAction.TAB_MAP,
            ),
            TutorialStep("Pozíció megosztása", SHARE_TEXT, "menu", TutorialAction.TAB_MAP),
            TutorialStep(
                "Menü és Súgó",
                "A ⋮ menüben éred el a profilodat, az offline térképeket és a csapatkezelést – " +
                    "és itt a ❓ Súgó is: bármikor újraindíthatod ezt a bemutatót, vagy " +
                    "választhatsz részletes oktatót.",
                "menu",
            ),
        ),
    ),
    TutorialTopic(
        "plan", "🗺️", "Túratervezés", "Útpontok, járműprofil, szabályok, mentés.",
        listOf(
            TutorialStep(
                "Új túra",
                "Új túrát ezzel a gombbal kezdesz. A Tovább gombra megnyitom neked a tervezőt.",
                "tourNew",
                TutorialAction.TAB_TOURS,
            ),
            TutorialStep(
                "GPX import",
                "Ha már van nyomvonalad (más appból vagy GPS-ről), töltsd be GPX-ként: " +
                    "a DirtPing felismeri a kanyarokat, és pontosan a nyomvonalon navigál.",
                "tourGpx",
                TutorialAction.TAB_TOURS,
            ),
            TutorialStep(
                "Útpontok",
                "Koppints a térképre: minden koppintás egy útpont, a DirtPing összeköti őket. " +
                    "Egy pontot hosszan nyomva húzhatsz, rákoppintva átnevezheted vagy törölheted.",
                "plMap",
                TutorialAction.OPEN_PLANNER,
            ),
            TutorialStep(
                "Saját helyed",
                "A saját pozíciódat is felveheted útpontként; a másik gombbal a teljes túra " +
                    "a képernyőre kerül.",
                "plMyLoc",
                TutorialAction.OPEN_PLANNER,
            ),
            TutorialStep(
                "Járműprofil",
                "Mivel mész? Autós, Quad vagy 4×4 – de kerékpárral és gyalog is tervezhetsz. " +
                    "A profil dönti el, milyen utakon vezet.",
                "plProfile",
                TutorialAction.OPEN_PLANNER,
            ),
            TutorialStep(
                "Hogyan kösse össze?",
                "Offroad, amíg lehet: a földutakat keresi. 50/50: vegyesen. Leggyorsabb: főleg " +
                    "aszfalt. Ugyanezen a gombon állítod át.",
                "plProfile",
                TutorialAction.OPEN_PLANNER,
            ),
            TutorialStep(
                "Szabályok",
                "Elkerülheted a gázlókat, a kompokat, a fizetős utakat vagy a földutakat.",
                "plProfile",
                TutorialAction.OPEN_PLANNER,
            ),
            TutorialStep(
                "Visszavonás",
                "Mellékattintottál? Visszavonás, és ha kell, Újra.",
                "plUndo",
                TutorialAction.OPEN_PLANNER,
            ),
            TutorialStep(
                "Kézi szakasz",
                "Ahol a tervező nem talál utat (pl. erdei ösvény), rajzold be kézzel: " +
                    "a pontokat egyenesen köti össze.",
                "plManual",
                TutorialAction.OPEN_PLANNER,
            ),
            TutorialStep(
                "Megfordítás, tankolás",
                "⇄ Megfordítás: visszaút egy koppintással. ⛽ Tankolások beszúrása: a " +
                    "profilodban megadott hatótáv alapján benzinkutakat tesz az útvonalba.",
                "plMore",
                TutorialAction.OPEN_PLANNER,
            ),
            TutorialStep(
                "Összesítő",
                "Itt látod a túra hosszát és a becsült menetidőt. Rákoppintva lenyílik az " +
                    "útpontok listája.",
                "plSummary",
                TutorialAction.OPEN_PLANNER,
            ),
            TutorialStep(
                "Mentés",
                "Mentés után a túra megjelenik a csapat minden tagjánál, és rögtön " +
                    "navigálható.",
                "plSave",
                TutorialAction.OPEN_PLANNER,
            ),
            TutorialStep(
                "Kész a túra",
                "A listában a túrára koppintva: ▶ Túra navigálása, 👍 Tetszik, ⭐ Kedvenc, " +
                    "Google Maps, szerkesztés.",
                before = TutorialAction.TAB_TOURS,
            ),
        ),
    ),
    TutorialTopic(
        "profile", "👤", "Profil és beállítások", "Jármű, nyelv, országok, hatótáv, zónák.",
        listOf(
            TutorialStep(
                "A profilod",
                "A profilodat itt, vagy a ⋮ menü „Profilom” pontjában nyitod meg. " +
                    "Ezt látják a többiek is, ha a nevedre koppintanak.",
                "teamProfile",
                TutorialAction.TAB_TEAM,
            ),
        ) + PROFILE_STEPS + listOf(
            TutorialStep(
                "Profil megnyitása",
                "A Kész gombra megnyitom a profilodat.",
                "teamProfile",
                TutorialAction.TAB_TEAM,
            ),
        ),
        TutorialAction.OPEN_PROFILE,
    ),
    TutorialTopic(
        "team", "👥", "Csapat és üzenetek", "Csapat, meghívás, tagok, üzenetek.",
        listOf(
            TutorialStep(
                "Új csapat",
                "A ⋮ menüben hozhatsz létre csapatot a túratársaidnak. A csapat túrái, helyei és " +
                    "üzenetei csak a tagoknak látszanak.",
                "menu",
                TutorialAction.HOME,
            ),
            TutorialStep(
                "Csatlakozás",
                "Kaptál meghívókódot? A ⋮ menü „Csatlakozás kóddal” pontjában add meg.",
                "menu",
            ),
            TutorialStep(
                "Csapatok",
                "A „Csapatok böngészése” menüpontban kérhetsz felvételt – a létrehozó egy " +
                    "gombnyomással felveheti.",
                "menu",
            ),
            TutorialStep(
                "Meghívókód",
                "Ezt a kódot küldd el annak, akit meghívnál – rákoppintva meg is oszthatod.",
                "invite",
                TutorialAction.TAB_TEAM,
            ),
            TutorialStep(
                "Pozíció megosztása", SHARE_TEXT, "teamShare", TutorialAction.TAB_TEAM,
            ),
            TutorialStep(
                "Kik látják a helyed",
                "Barangolás közben ezeknek a csapatoknak a tagjai látják a pozíciódat. Csapatonként " +
                    "külön állíthatod.",
                "groupShare",
                TutorialAction.TAB_TEAM,
            ),
            TutorialStep(
                "Csapattagok",
                "Akik épp úton vannak, a térképen is látszanak. Egy tagra koppintva: profil, üzenet, " +
                    "navigálás hozzá. Aki 10 perce nem küldött pozíciót, eltűnik a térképről.",
                "members", TutorialAction.TAB_TEAM,
            ),
            TutorialStep(
                "Barangolók",
                "Akik nem a csapatod tagjai, de nyilvánosan barangolnak.",
                "roamers", TutorialAction.TAB_TEAM,
            ),
            TutorialStep(
                "Üzenet mindenkinek",
                "Üzenet az egész csapatnak. A telefonos app vezetés közben fel is olvassa.",
                "msgAll", TutorialAction.TAB_TEAM,
            ),
            TutorialStep(
                "Ranglista, Ötletláda",
                "A ⋮ menüben: 🏆 Ranglista – ki hány km-t tett meg az appal; Ötletláda – ötlet " +
                    "vagy hiba, akár képpel.",
                "menu",
            ),
        ),
    ),
    TutorialTopic(
        "pois", "📍", "Helyek", "Benzinkút, büfé, kapu, sár, veszély.",
        listOf(
            TutorialStep(
                "Új hely",
                "Ezzel a mostani helyedet mented el. Bárhová máshová: „🗺 Hely kijelölése a térképen”, " +
                    "majd koppints a helyére (vagy nyomd hosszan a térképet).",
                "poiNew",
                TutorialAction.TAB_POIS,
            ),
            TutorialStep(
                "Kategóriák",
                "Mentéskor kategóriát is választhatsz: benzinkút, büfé, kapu, sár, veszély vagy " +
                    "mókás hely.",
                "poiNew",
                TutorialAction.TAB_POIS,
            ),
            TutorialStep(
                "A csapat helyei",
                "A csapat összes helye. Rákoppintva odaugrik a térkép, a gombokkal navigálhatsz " +
                    "oda, szerkesztheted vagy törölheted.",
                "poiList",
                TutorialAction.TAB_POIS,
            ),
            TutorialStep(
                "Hely mentése itt",
                "A térképen ezzel a gombbal is elmentheted a mostani helyedet.",
                "saveHere", TutorialAction.TAB_MAP,
            ),
            TutorialStep(
                "Benzinkutak a térképen",
                "A ⛽ gombbal az összes benzinkutat megmutatja – a túrába pedig a tervező szúrja " +
                    "be a tankolásokat.",
                "fuel", TutorialAction.TAB_MAP,
            ),
        ),
    ),
    TutorialTopic(
        "mapedit", "⛔", "Térképszerkesztés", "Magánút, lezárás, járhatatlan szakasz jelölése.",
        listOf(
            TutorialStep(
                "Mire jó?",
                "Ha egy út magánút lett, lezárták, vagy járhatatlan (sár, kidőlt fa), jelöld meg " +
                    "a térképen: az útvonaltervező ezután mindenkinél kikerüli. A jelölésnél " +
                    "látszik, ki és mikor tette.",
                before = TutorialAction.TAB_MAP,
            ),
            TutorialStep(
                "Jelölés indítása",
                "Térképrétegek → ⛔ Nem járható szakasz jelölése. Előtte nagyíts rá az útra, " +
                    "hogy pontosan jelölhess.",
                "layers", TutorialAction.TAB_MAP,
            ),
            TutorialStep(
                "Eleje és vége",
                "Koppints a nem járható szakasz elejére, majd a végére: a vonal magától követi " +
                    "az utat a kanyarokkal. Ha rossz úton menne, koppints közé egy pontot. " +
                    "↶ Vissza: az utolsó pont, Mégse: kilépés.",
                "map", TutorialAction.TAB_MAP,
            ),
            TutorialStep(
                "Kész",
                "Megadod az okot (🚧 Magánút, ⛔ Lezárva, 🌳 Járhatatlan, ❓ Egyéb), hogy meddig " +
                    "érvényes (végleges, 1 nap … 1 év), és ha kell, egy megjegyzést – pl. " +
                    "„sorompó”.",
                "map", TutorialAction.TAB_MAP,
            ),
            TutorialStep(
                "Mindenki látja",
                "A jelölések piros szaggatott vonallal látszanak. Rákoppintva: az ok, ki és " +
                    "mikor jelölte, meddig érvényes. Törölni a jelölő vagy az admin tudja.",
                "map", TutorialAction.TAB_MAP,
            ),
            TutorialStep(
                "🚧 Sorompók, kapuk",
                "A „Sorompó / kapu” helyek minden csapatból mindenkinek látszanak: ezek " +
                    "térképszerkesztési feladatok. Rákoppintva a „⛔ Szakasz jelölése itt” " +
                    "gombbal rögtön ott kezdheted a jelölést.",
                "map", TutorialAction.TAB_MAP,
            ),
        ),
    ),
    TutorialTopic(
        "nav", "🧭", "Navigáció és megosztás", "Navigálás, hangos bemondás, megosztás, offline.",
        listOf(
            TutorialStep(
                "Navigálás",
                "A túra adatlapján: ▶ Túra navigálása. A kanyarokat hangosan bemondja, a zenét " +
                    "közben lehalkítja. Az „Indulási pontig” gomb előbb a starthoz visz.",
                "tourNavigate",
                TutorialAction.OPEN_TOUR,
            ),
            TutorialStep(
                "Navigáció bárhová",
                "Egy pontot hosszan nyomva a térképen, vagy egy helynél, társnál a listában: " +
                    "🧭 Navigáció ide. Előtte választhatsz: offroad, amíg lehet / 50/50 / " +
                    "leggyorsabb.",
                "map", TutorialAction.TAB_MAP,
            ),
            TutorialStep(
                "Cím keresése",
                "Túra nélkül is: a 🔍 gombbal beírsz egy címet vagy helyet, és egy koppintással " +
                    "odanavigál – barangolás közben is.",
                "search", TutorialAction.TAB_MAP,
            ),
            TutorialStep("Pozíció megosztása", SHARE_TEXT, "menu", TutorialAction.TAB_MAP),
            TutorialStep(
                "Offline térképek",
                "A ⋮ menüben letöltheted a térképet egy területre vagy a túra mentén – így " +
                    "térerő nélkül is látod.",
                "menu",
            ),
            TutorialStep(
                "Követés a családnak",
                "A profilodban kérhetsz követő linket: aki megkapja, böngészőben látja, " +
                    "merre jársz és mikor érsz oda. (Részletesen: 🔗 Követő link téma.)",
            ),
        ),
    ),
    TutorialTopic(
        "follow", "🔗", "Követő link",
        "Megosztható link: fiók nélkül is látják, merre jársz.",
        listOf(
            TutorialStep(
                "Mire jó?",
                "Egy megosztható link, amellyel bárki – DirtPing-fiók nélkül, egy böngészőben – " +
                    "látja, merre jársz, és navigáció közben azt is, mikor érsz oda. Pl. " +
                    "a családodnak vagy annak, aki vár rád.",
                before = TutorialAction.HOME,
            ),
            TutorialStep(
                "Hol találod?",
                "A profilodban (⋮ menü → Fiók → Profilom, vagy itt a Csapat fülön): " +
                    "🔗 Követő link.",
                "teamProfile",
                TutorialAction.TAB_TEAM,
            ),
            TutorialStep(
                "Létrehozás",
                "„Követő link létrehozása” – a link azonnal kész.",
                "teamProfile",
                TutorialAction.TAB_TEAM,
            ),
            TutorialStep(
                "Megosztás",
                "A Megosztás gombbal rögtön elküldheted Messengeren, Viberen, SMS-ben vagy " +
                    "e-mailben.",
                "teamProfile",
                TutorialAction.TAB_TEAM,
            ),
            TutorialStep(
                "Mit látnak?",
                "A pozíciódat, amíg megosztod (a profilodban bekapcsolva). A privát zónáidban " +
                    "nem látszol. A linkkel semmi mást nem érnek el: se a csapatot, se az üzeneteket.",
                "teamProfile",
                TutorialAction.TAB_TEAM,
            ),
            TutorialStep(
                "Kikapcsolás",
                "A Kikapcsolás gombbal a link azonnal érvénytelen lesz. Ha újat kérsz, " +
                    "a régi már nem működik. A Kész gombra megnyitom a profilodat.",
                "teamProfile",
                TutorialAction.TAB_TEAM,
            ),
        ),
        TutorialAction.OPEN_PROFILE,
    ),
    TutorialTopic(
        "dash", "🏍", "Motor kijelző (CFMOTO)", "A DirtPing a motor, quad, UTV kijelzőjén – Béta.",
        listOf(
            TutorialStep(
                "Mire jó?",
                "A CFMOTO motorok, ATV-k és UTV-k (pl. CForce, UForce, ZForce), valamint más " +
                    "EasyConnect / MotoPlay kijelzők képernyőjén a DirtPing jelenik meg: " +
                    "térkép a menetiránnyal, következő kanyar, érkezési idő, a társak, a " +
                    "helyek, a túra vonala, a beérkező üzenetek és az óra. Külön app nem kell " +
                    "hozzá. (Béta: még kevés motoron kipróbálva.)",
                before = TutorialAction.HOME,
            ),
            TutorialStep(
                "Hol találod?",
                "⋮ menü → Térkép és kijelző → 🏍 Motor kijelző (Béta). Navigáció közben a " +
                    "jobb oldali 🏍 gombbal is megnyitod – a navigáció közben fut tovább.",
                "menu",
                TutorialAction.HOME,
            ),
            TutorialStep(
                "CFMOTO ATV / UTV",
                "Quadon és UTV-n ugyanígy megy: ha a jármű kijelzőjén van telefon-kapcsolat " +
                    "(MotoPlay / „Connect with mobile phone”) QR-kóddal, a DirtPing ugyanúgy " +
                    "kirakható rá. A kormány vagy a kijelző gombjai a jármű szerint " +
                    "eltérhetnek – amelyiket a jármű Bluetooth-on küldi, azt az app felismeri.",
            ),
            TutorialStep(
                "Párosítás",
                "A jármű kijelzőjén nyisd meg a telefon-kapcsolat képernyőt („Connect with " +
                    "mobile phone”, MotoPlay), és olvasd be az ott látható QR-kódot (📷). " +
                    "Ha a tükröződés vagy a por miatt nem megy, fényképezd le, és a " +
                    "🖼 QR-kód fényképről gombbal válaszd ki. Kézzel is megadhatod a Wi-Fi " +
                    "nevét és jelszavát.",
            ),
            TutorialStep(
                "Csatlakozás",
                "Csatlakozás gomb → a telefon megkérdezi, csatlakozhat-e a „DIRECT-…CFMOTO…” " +
                    "hálózathoz: hagyd jóvá (első alkalommal fél percig is eltarthat). A " +
                    "helymeghatározás legyen bekapcsolva. A gyári CFMOTO app ne fusson közben " +
                    "– ha foglalja a kapcsolatot, az app szól, és egy gombbal leállíthatod.",
            ),
            TutorialStep(
                "Kormánygombok",
                "Ha a telefon Bluetooth-on párosítva van a járművel: ▲ nagyít, ▼ kicsinyít, " +
                    "dupla ▲ vissza a saját pozícióra, dupla ▼ áttekintés; OK: saját pozíció " +
                    "és nagyítás körbe (közel → közepes → távol). Minden gombnyomás felirattal " +
                    "látszik a kijelző alján.",
            ),
            TutorialStep(
                "Zsebben is megy",
                "A kapcsolat a háttérben fut: a telefon képernyője lehet kikapcsolva, mehet " +
                    "a zsebbe vagy a tanksapka-táskába. Leállítani a Motor kijelző " +
                    "képernyőn vagy az értesítésből lehet.",
            ),
            TutorialStep(
                "Ha nem megy",
                "A Motor kijelző képernyőn az állapotsorok mutatják, hol tart (Wi-Fi, kapcsolat, " +
                    "kép). Hiba esetén a 📋 Napló megosztása gombbal küldd el a naplót – abból " +
                    "látjuk, mi a gond. A Kész gombra megnyitom a Motor kijelzőt.",
            ),
        ),
        TutorialAction.OPEN_DASH,
    ),
)

/** A kiemelés keretének és a haladásjelzőnek a színe. */
private val HIGHLIGHT = Color(0xFFF57C00)
/**
 * Drawn over the whole overlay at 62% opacity; the highlighted area is then cleared from it.
 */
private val DIM = Color.Black.copy(alpha = 0.62f)

/**
 * A bemutató témaválasztója: görgethető lista a témákkal. Egy témára koppintva [onPick] hívódik.
 *
 * @param done azon témák azonosítói, amelyek végigvitele már megtörtént (✓ jelöli).
 */
@Composable
fun TutorialPicker(done: Set<String>, onPick: (TutorialTopic) -> Unit, onDismiss: () -> Unit) {
    // Tapping outside or on the close button both call onDismiss, while a card tap calls only
    // onPick and leaves the dialog in place, so closing it after a pick is up to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Bezár") } },
        title = { Text("❓ Súgó") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "Válassz egy témát – lépésenként végigvezetünk az appon.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Keeps every topic except "dash", which is listed only when
                // DashActivity.supported is true; the remaining topics keep their order from
                // TUTORIAL_TOPICS.
                TUTORIAL_TOPICS.filter { it.id != "dash" || DashActivity.supported }.forEach { topic ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { onPick(topic) },
                    ) {
                        Row(
                            Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(topic.icon, style = MaterialTheme.typography.headlineSmall)
                            // weight(1f) gives the text column all the width left after the icon,
                            // which pushes the check mark to the right edge.
                            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                                Text(topic.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                                Text(topic.desc, style = MaterialTheme.typography.bodySmall)
                            }
                            // Matched by id, so a topic is marked only if the caller's done set
                            // holds exactly the id string used in TUTORIAL_TOPICS.
                            if (topic.id in done) {
                                Text("✓", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * Az interaktív bemutató rétege: elhomályosított háttér, a kiemelt elem körül keretezett nyílás,
 * és alatta (vagy fölötte) a magyarázó kártya. Minden érintést elfog, így a mögötte lévő UI nem
 * reagál.
 */
@Composable
fun TutorialOverlay(onAction: (TutorialAction) -> Unit, onFinish: (TutorialTopic, Boolean) -> Unit) {
    // With no running topic the overlay composes nothing, not even the BackHandler or the touch
    // blocker, so it can sit in the tree permanently and appear only after start.
    val topic = Tutorial.topic ?: return
    val total = topic.steps.size
    // coerceIn keeps the index valid for the list, so every topic needs at least one step: with
    // total 0, coerceIn(0, -1) throws.
    val index = Tutorial.step.coerceIn(0, total - 1)
    val step = topic.steps[index]

    // Lépésváltáskor végrehajtja a lépéshez tartozó műveletet; a várakozás alatt nincs
    // kivágás és kártya.
    var ready by remember { mutableStateOf(false) }
    // The effect below is not restarted when the caller passes a new lambda, so it reads this
    // holder to call the latest onAction.
    val currentAction by rememberUpdatedState(onAction)
    // Keyed on topic id and index, so every step change restarts it and cancels any pending delay
    // from the previous step before that step's hole can appear.
    LaunchedEffect(topic.id, index) {
        // Hides the hole and card at once, so the previous step's rect is not shown while the
        // action changes the screen.
        ready = false
        // A failing action is swallowed, so the step is still shown, just without a hole if its
        // target never appears.
        step.before?.let { runCatching { currentAction(it) } }
        // rövid várakozás a kiemelés előtt
        delay(if (step.before != null) 350L else 120L)
        // Until this point the overlay shows only the dim layer and still swallows every touch.
        ready = true
    }

    // A vissza gomb bezárja a bemutatót.
    BackHandler { onFinish(topic, false) }

    // onGloballyPositioned can pass the same LayoutCoordinates instance after each layout, and
    // structural equality would then skip the write; neverEqualPolicy makes every callback a state
    // change, so hole is recomputed when the overlay moves.
    var coords by remember { mutableStateOf<LayoutCoordinates?>(null, neverEqualPolicy()) }
    val density = LocalDensity.current
    // BoxWithConstraints provides the overlay size for clipping and card placement; the pointer
    // loop consumes every change and never exits, so nothing behind the overlay gets taps.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { coords = it }
            .pointerInput(Unit) {
                // minden érintést elfogunk (nem megy át az alatta lévő felületre)
                awaitPointerEventScope { while (true) awaitPointerEvent().changes.forEach { it.consume() } }
            },
    ) {
        // Both sizes are in pixels, the same unit as the converted rect; with fillMaxSize they
        // equal the overlay's own size.
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()

        // a kiemelt elem téglalapja (ablak-koordinátából a felületéhez igazítva)
        val hole: Rect? = run {
            // No hole while the step's action and delay are still running.
            if (!ready) return@run null
            // A step with no target, or whose target has not reported a rect, yields null and thus
            // a centred card.
            val r = step.target?.let { Tutorial.bounds[it] } ?: return@run null
            // windowToLocal needs attached coordinates; before the first layout coords is still
            // null.
            val c = coords?.takeIf { it.isAttached } ?: return@run null
            // Both corners go through runCatching, so any failed conversion falls back to no hole
            // instead of crashing.
            val tl = runCatching { c.windowToLocal(r.topLeft) }.getOrNull() ?: return@run null
            val br = runCatching { c.windowToLocal(r.bottomRight) }.getOrNull() ?: return@run null
            // Clipping to the overlay bounds keeps partly hidden elements inside the screen, and
            // results 4 px or smaller are dropped, so an element scrolled away to a 3 px strip
            // gets no hole; with no overlap, intersect gives a negative width and also yields
            // null.
            Rect(tl, br).intersect(Rect(0f, 0f, w, h)).takeIf { it.width > 4f && it.height > 4f }
        }

        // The hole is grown by padPx on every side, so a 100×40 px rect at density 1 becomes a
        // 112×52 px rounded cut-out.
        val padPx = with(density) { 6.dp.toPx() }
        // Space kept between the grown hole and the card.
        val gapPx = with(density) { 14.dp.toPx() }
        // An offscreen layer makes BlendMode.Clear erase only the dim pixels drawn in this layer,
        // so the content below shows through the hole; the orange-free stroke drawn after it
        // outlines the same grown rectangle.
        Canvas(Modifier.fillMaxSize().graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)) {
            // Fills the whole overlay; the hole drawn next is cleared out of this fill.
            drawRect(DIM)
            hole?.let { r ->
                // a nyílás láttassa az alatta lévő tartalmat (tényleges kihagyás)
                drawRoundRect(
                    Color.Transparent,
                    topLeft = Offset(r.left - padPx, r.top - padPx),
                    size = Size(r.width + padPx * 2, r.height + padPx * 2),
                    cornerRadius = CornerRadius(12.dp.toPx()),
                    blendMode = BlendMode.Clear,
                )
                // rajzolt keret a kiemelés körül
                drawRoundRect(
                    HIGHLIGHT,
                    topLeft = Offset(r.left - padPx, r.top - padPx),
                    size = Size(r.width + padPx * 2, r.height + padPx * 2),
                    cornerRadius = CornerRadius(12.dp.toPx()),
                    style = Stroke(width = 3.dp.toPx()),
                )
            }
        }

        // While waiting, only the dim layer is drawn; the card is built only once the step is
        // ready.
        if (!ready) return@BoxWithConstraints

        // a kártya helye: a kiemelt elemhez képest a szabad oldalra, hogy ne fedjen
        val card = @Composable { m: Modifier ->
            Card(
                m.widthIn(max = 420.dp).fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
            ) {
                // The small end padding leaves room for the close button, which brings its own
                // touch padding.
                Column(Modifier.padding(start = 16.dp, top = 6.dp, end = 8.dp, bottom = 10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(topic.icon)
                        Text(
                            topic.title,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.padding(start = 6.dp),
                        )
                        // Pushes the counter and the close button to the right edge of the header.
                        Spacer(Modifier.weight(1f))
                        // The counter is 1-based: index 0 of 10 shows "1 / 10".
                        Text(
                            "${index + 1} / $total",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // Closing reports false, the same as the back gesture, so the caller can
                        // tell cancelling apart from finishing.
                        IconButton(onClick = { onFinish(topic, false) }) { Text("✕") }
                    }
                    // Fraction of steps reached: on index 2 of 8 it shows (2 + 1) / 8 = 0.375.
                    LinearProgressIndicator(
                        progress = { (index + 1f) / total },
                        color = HIGHLIGHT,
                        modifier = Modifier.fillMaxWidth().padding(end = 8.dp),
                    )
                    Text(
                        step.title, fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(top = 10.dp, end = 8.dp),
                    )
                    Text(
                        step.text, style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = 4.dp, end = 8.dp),
                    )
                    Row(
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Disabled on the first step, where back would do nothing.
                        TextButton(onClick = { Tutorial.back() }, enabled = index > 0) { Text("‹ Vissza") }
                        Spacer(Modifier.weight(1f))
                        // On the last step the button changes its label and reports
                        // onFinish(topic, true) instead of advancing, which next would refuse
                        // anyway.
                        Button(onClick = {
                            if (index >= total - 1) onFinish(topic, true) else Tutorial.next()
                        }) { Text(if (index >= total - 1) "Kész ✓" else "Tovább ›") }
                    }
                }
            }
        }
        // nincs kiemelés vagy túl nagy → középre; egyébként a kiemelt elem alá/fölé
        if (hole == null || hole.height > h * 0.55f) {
            // Centred when there is no hole or when the hole is taller than 55% of the overlay:
            // with h = 2000 px, a 1200 px tall hole exceeds 1100 and gets a centred card, because
            // no side would leave enough room.
            Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
                card(Modifier)
            }
        } else if (hole.center.y < h / 2) {
            // a kiemelés felül → a kártya lentre
            Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.TopCenter) {
                // Hole centre above mid-height, so the card goes below it: top padding is
                // hole.bottom + padPx + gapPx measured from the overlay top; with hole.bottom 300
                // px at density 1 that is 320, plus the outer 16 dp.
                card(
                    Modifier.padding(
                        top = with(density) { (hole.bottom + padPx + gapPx).toDp() },
                    ),
                )
            }
        } else {
            // a kiemelés alul → a kártya fentre
            Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.BottomCenter) {
                // Hole in the lower half, so the card goes above it: bottom padding is the
                // distance from the overlay bottom to the hole top plus padPx and gapPx; with h =
                // 2000 and hole.top = 1500 that is 520 px, plus the outer 16 dp, and it is never
                // negative.
                card(
                    Modifier.padding(
                        bottom = with(density) { (h - hole.top + padPx + gapPx).coerceAtLeast(0f).toDp() },
                    ),
                )
            }
        }
    }
}
