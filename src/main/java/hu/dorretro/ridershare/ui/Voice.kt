/*
 * Returns a remembered function that opens the system speech recognizer, set to the language of
 * I18n.locale and a translated prompt. When the recognizer returns RESULT_OK, the trimmed first
 * result, with its first character uppercased, goes to the latest onResult, and blank results are
 * dropped.
 */
package hu.dorretro.ridershare.ui

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import hu.dorretro.ridershare.I18n
import hu.dorretro.ridershare.tr

/**
 * Mikrofon-gomb: a rendszer beszédfelismerőjét indítja, és az első,
 * nagybetűvel kezdődő, nem üres találatot adja vissza a hívónak.
 */
@Composable
fun rememberSpeechInput(
	/** a felismerő-panel promptja; csak indításkor fordítjuk le. */
	prompt: String = "Mondd a hely nevét",
	onResult: (String) -> Unit,
): () -> Unit {
	val context = LocalContext.current
	// The launcher callback is registered once, so it reads this holder to call the newest
	// onResult.
	val callback by rememberUpdatedState(onResult)
	val launcher = rememberLauncherForActivityResult(
		ActivityResultContracts.StartActivityForResult()
	) { res ->
		if (res.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
		// Only the first result is used, matching the EXTRA_MAX_RESULTS of 1 requested below.
		val spoken =
			res.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
				?.firstOrNull()?.trim()
		if (!spoken.isNullOrBlank())
			// " budapest " arrives as "Budapest"; only the first character changes.
			callback(spoken.replaceFirstChar { it.uppercase() })
	}
	// A new launch function is built only when prompt, launcher or context changes.
	return remember(prompt, launcher, context) {
		{
			val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
				putExtra(
					RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
				)
				putExtra(RecognizerIntent.EXTRA_LANGUAGE, I18n.locale.toLanguageTag())
				// The prompt is translated at each press, so a language change applies from the
				// next launch on.
				putExtra(RecognizerIntent.EXTRA_PROMPT, tr(prompt))
				putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
			}
			try {
				// Launching fails when no activity handles the recognize intent; every Throwable
				// is caught and a short toast is shown instead.
				launcher.launch(intent)
			} catch (_: Throwable) {
				Toast.makeText(context, tr("A telefonon nincs beszédfelismerő"), Toast.LENGTH_SHORT)
					.show()
			}
		}
	}
}
