package hu.dorretro.ridershare.ui

/**
 * target is expected to be one of the key constants in Tutorial.
 */
data class TutorialStep(
	val title: String, // a lépés címe
	val text: String, // a lépés ismertető szövege
	val target: String? = null, // a kiemelt vezérlő azonosítója; null → nincs kiemelés
	val before: TutorialAction? = null, // mielőtt mutatja, ezt teszi az app-state-tel
)
