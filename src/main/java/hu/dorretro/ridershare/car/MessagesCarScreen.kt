/*
 * Lists recent messages in the car, most recent entry first. Each row opens a MessageCarScreen for
 * that message. While the screen is at least STARTED, every emission of repo.messages triggers
 * invalidate(). That makes onGetTemplate rebuild the list from the current message value.
 */
package hu.dorretro.ridershare.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import hu.dorretro.ridershare.data.Message
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.tr
import hu.dorretro.ridershare.ui.formatAgo
import kotlinx.coroutines.launch

/**
 * Recent messages (broadcasts and 1:1), newest first. Tapping a row opens the
 * full text, a quick reply, and a "navigate there" action when the sender
 * shares their location.
 */
class MessagesCarScreen(carContext: CarContext) : Screen(carContext) {

    private val repo = carContext.repository

    init {
        lifecycleScope.launch {
            // repeatOnLifecycle stops collecting when the screen drops below STARTED and starts
            // again when it returns.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                repo.messages.collect { invalidate() }
            }
        }
    }

    override fun onGetTemplate(): Template {
        val me = repo.user.value?.id
        val items = ItemList.Builder().setNoItemsMessage("Még nincs üzenet")
        // The list is reversed before the limit is applied, so the newest entries are kept. For
        // example, with 10 messages and a limit of 6, entries 10 down to 5 are shown.
        repo.messages.value.asReversed().take(carContext.listLimit()).forEach { m ->
            val sender = if (me != null && m.fromUserId == me) "Te" else m.fromName
            val row = Row.Builder()
                .setTitle(tr("$sender · ${formatAgo(m.createdAt)}"))
                .addText(m.text)
            // Rows without a cached avatar get no image, unlike the detail screen, which falls
            // back to the notification icon.
            avatarIcon(m)?.let(row::setImage)
            // The listener captures this message, so the detail screen shows it as it was when the
            // list was built.
            row.setOnClickListener { screenManager.push(MessageCarScreen(carContext, m)) }
            items.addItem(row.build())
        }
        return ListTemplate.Builder()
            .setTitle(tr("Üzenetek"))
            .setHeaderAction(Action.BACK)
            .setSingleList(items.build())
            .build()
    }

    /**
     * Returns null when peek yields no bitmap.
     */
    private fun avatarIcon(msg: Message): CarIcon? =
        repo.avatars.peek(msg.fromAvatarUrl)
            ?.let { CarIcon.Builder(IconCompat.createWithBitmap(it)).build() }
}
