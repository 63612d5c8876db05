/*
 * Shows the full text of one message in the car, with a title that depends on who sent it and to
 * whom. Actions appear only for messages from other users. One action is a quick reply. The other
 * opens navigation to the sender and appears only when the sender shares a location. The reply
 * runs in the screen's lifecycle coroutine, shows a toast with the outcome and closes the screen
 * only when sending succeeds.
 */
package hu.dorretro.ridershare.car

import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.lifecycleScope
import hu.dorretro.ridershare.R
import hu.dorretro.ridershare.data.Message
import hu.dorretro.ridershare.data.Waypoint
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.tr
import kotlinx.coroutines.launch

/** Full text of one message + "Rendben" + "navigálás hozzá", in Auto. */
class MessageCarScreen(carContext: CarContext, private val msg: Message) : Screen(carContext) {

    private val repo = carContext.repository

    override fun onGetTemplate(): Template {
        val me = repo.user.value
        // When no user is signed in, this is false, so the message is treated as someone else's
        // and gets the actions.
        val mine = me != null && msg.fromUserId == me.id
        // For your own message, the title shows the recipient, or "mindenkinek" when toName is
        // null. Other messages with no toUserId are marked as broadcasts.
        val title = when {
            mine -> "Te → ${msg.toName ?: "mindenkinek"}"
            msg.toUserId == null -> "💬 ${msg.fromName} (mindenkinek)"
            else -> "💬 ${msg.fromName}"
        }

        val b = MessageTemplate.Builder(msg.text)
            .setTitle(tr(title))
            .setHeaderAction(Action.BACK)
        (repo.avatars.peek(msg.fromAvatarUrl)
            ?.let { CarIcon.Builder(IconCompat.createWithBitmap(it)).build() }
            ?: carContext.icon(R.drawable.ic_notification))
            .let(b::setIcon)

        // Your own messages get no reply or navigation actions.
        if (!mine) {
            b.addAction(
                Action.Builder().setTitle(tr("👍 Rendben"))
                    .setOnClickListener { reply("Rendben 👍") }.build()
            )
            // The location is looked up when the template is built. The tap then navigates to
            // those captured coordinates, even if the sender has moved since.
            repo.locations.value.find { it.userId == msg.fromUserId }?.let { loc ->
                b.addAction(
                    Action.Builder().setTitle(tr("Navigálás hozzá"))
                        .setOnClickListener {
                            carContext.startNavigation(
                                listOf(Waypoint(loc.lat, loc.lng, loc.name)), loc.name,
                            )
                        }.build()
                )
            }
        }
        return b.build()
    }

    /** Quick reply back to the sender; pops this screen on success. */
    private fun reply(text: String) {
        lifecycleScope.launch {
            // runCatching turns a failed send into a result, so the toast can show the error
            // message.
            val r = runCatching { repo.sendMessage(text, msg.fromUserId) }
            CarToast.makeText(
                carContext,
                tr(r.exceptionOrNull()?.let { "Küldés sikertelen: ${it.message}" } ?: "Válasz elküldve: $text"),
                CarToast.LENGTH_SHORT,
            ).show()
            // A failed reply leaves the screen open so the user can try again.
            if (r.isSuccess) screenManager.pop()
        }
    }
}
