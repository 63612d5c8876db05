package hu.dorretro.ridershare.ui

/**
 * steps is indexed by Tutorial.step, which next() caps at the last element.
 */
data class TutorialTopic(
	val id: String,
	val icon: String,
	val title: String,
	val desc: String, // rövid leírás
	val steps: List<TutorialStep>,
	val after: TutorialAction? = null, // a legvégén ezt teszi az app-state-tel
)
