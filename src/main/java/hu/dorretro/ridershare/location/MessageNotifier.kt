/*
 * Builds and posts high-importance notifications that appear on the phone and, through the car app
 * extender, on Android Auto, for three events: a chat message, a newly assigned SAR task and an
 * invitation to search in an operation. Every public method first registers the shared message
 * channel, then builds a phone PendingIntent that opens MainActivity, then builds one
 * NotificationCompat notification and posts it through CarNotificationManager. Chat notifications
 * use the message id as the notification id, while tasks and invitations each add their entity id
 * to a separate fixed base. Only chat notifications carry a car-side content intent.
 */
package hu.dorretro.ridershare.location

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.car.app.notification.CarAppExtender
import androidx.car.app.notification.CarNotificationManager
import androidx.car.app.notification.CarPendingIntent
import androidx.core.app.NotificationCompat
import hu.dorretro.ridershare.R
import hu.dorretro.ridershare.repository
import hu.dorretro.ridershare.car.RiderCarAppService
import hu.dorretro.ridershare.data.Message
import hu.dorretro.ridershare.data.SarMembership
import hu.dorretro.ridershare.data.SarTask
import hu.dorretro.ridershare.tr
import hu.dorretro.ridershare.ui.MainActivity

/**
 * Stateless singleton, so the methods can be called in any order from any caller that has a
 * Context.
 */
object MessageNotifier {
    /**
     * Channel id shared by all three notification kinds, so one user-level channel setting
     * controls them together.
     */
    private const val CHANNEL_ID = "messages"
    /**
     * Action the car app service receives when a chat notification is tapped on the car screen.
     */
    const val ACTION_OPEN_MESSAGES = "hu.dorretro.ridershare.OPEN_MESSAGES"

    fun show(context: Context, msg: Message) {
        // Registering a channel that already exists does not create a duplicate, so repeating this
        // on every call lets any method run first.
        val mgr = context.getSystemService(NotificationManager::class.java)!!
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, tr("Üzenetek"), NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "A csapattársak üzenetei" }
        )
        // A null recipient marks a broadcast message, so the sender name gets the broadcast
        // suffix.
        val from = if (msg.toUserId == null) "${msg.fromName} (mindenkinek)" else msg.fromName
        // Avatar csak a gyorsítótárból, ha már be van töltve
        val avatar = context.repository.avatars.peek(msg.fromAvatarUrl)
        // The request code is the message id, so each message gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes one that already has that code.
        val phoneIntent = PendingIntent.getActivity(
            context, msg.id.toInt(),
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Auto → az alkalmazás üzenet-képernyője; ha nem hozható létre, nincs autós contentIntent
        val carIntent = runCatching {
            // Targets RiderCarAppService explicitly with ACTION_OPEN_MESSAGES, and uses the same
            // request code and flags as the phone intent.
            CarPendingIntent.getCarApp(
                context, msg.id.toInt(),
                Intent(ACTION_OPEN_MESSAGES)
                    .setComponent(ComponentName(context, RiderCarAppService::class.java)),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }.getOrNull()

        // The same title and text are set twice, once for the phone notification and once in the
        // CarAppExtender, because the car surface reads its own fields.
        val note = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("💬 $from")
            .setContentText(msg.text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(msg.text))
            .setLargeIcon(avatar)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(phoneIntent)
            .extend(
                CarAppExtender.Builder()
                    .setContentTitle("💬 $from")
                    .setContentText(msg.text)
                    .setSmallIcon(R.drawable.ic_notification)
                    .apply {
                        // The car builder gets a large icon only when the cache returned one,
                        // while the phone builder above is passed the avatar even when it is null.
                        if (avatar != null) setLargeIcon(avatar)
                        // If creating the car intent failed, no content intent is set on the car
                        // side, so tapping there opens nothing.
                        carIntent?.let { setContentIntent(it) }
                    }
                    .setImportance(NotificationManager.IMPORTANCE_HIGH)
                    .build()
            )
        // Posts under the message id, so a second notification with the same id replaces the
        // first; any exception is discarded and nothing is shown.
        runCatching { CarNotificationManager.from(context).notify(msg.id.toInt(), note) }
    }

    /**
     * Új SAR-feladat értesítés (Auto + telefon), a sima üzenetekkel azonos
     * stílusban.
     */
    fun showSarTask(context: Context, task: SarTask) {
        // Same channel registration as in show, repeated so this method works when called alone.
        val mgr = context.getSystemService(NotificationManager::class.java)!!
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, tr("Üzenetek"), NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "A csapattársak üzenetei" }
        )
        // Legfeljebb három rész, az üreseket kihagyva.
        val title = "📋 Új feladatot kaptál"
        // Blank or null parts are dropped before joining, for example title "Check bridge",
        // operation "North" and a blank note give "Check bridge · North"; a blank title falls back
        // to the default label.
        val summary = listOf(
            task.title.ifBlank { "Feladat" },
            task.operationName?.takeIf { it.isNotBlank() },
            task.note?.takeIf { it.isNotBlank() },
        ).filterNotNull().joinToString(" · ")
        // Külön id-tartomány, hogy ne írja felül a chat-értesítéseket.
        val notifId = 0x5A00_0000 + (task.id % 0x00FF_FFFF).toInt()
        // Uses the offset notification id as the request code, so task intents stay separate from
        // chat ones.
        val phoneIntent = PendingIntent.getActivity(
            context, notifId,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Unlike show, this notification has no large icon and no car content intent.
        val note = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(tr(title))
            .setContentText(tr(summary))
            .setStyle(NotificationCompat.BigTextStyle().bigText(tr(summary)))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(phoneIntent)
            .extend(
                CarAppExtender.Builder()
                    .setContentTitle(tr(title))
                    .setContentText(tr(summary))
                    .setSmallIcon(R.drawable.ic_notification)
                    // Autós contentIntent nincs.
                    .setImportance(NotificationManager.IMPORTANCE_HIGH)
                    .build()
            )
        // Failures are swallowed here as in show.
        runCatching { CarNotificationManager.from(context).notify(notifId, note) }
    }

    /**
     * Értesítés arról, hogy a felhasználót keresőnek kérték fel egy mentésbe
     * (Auto + telefon), a showSarTask stílusában.
     */
    fun showSarInvite(context: Context, op: SarMembership) {
        // Same channel registration as in the other two methods.
        val mgr = context.getSystemService(NotificationManager::class.java)!!
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, tr("Üzenetek"), NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "A csapattársak üzenetei" }
        )
        val title = "🚑 Felkérés keresőnek"
        // Inviter, operation name and subject are joined only when non-blank; if all three are
        // missing, the fixed fallback sentence is used instead of an empty text.
        val summary = listOf(
            op.invitedBy?.takeIf { it.isNotBlank() }?.let { "$it felkért keresőnek" },
            op.name.takeIf { it.isNotBlank() },
            op.subject?.takeIf { it.isNotBlank() },
        ).filterNotNull().joinToString(" · ").ifBlank { "Felkértek keresőnek egy mentésbe." }
        // Uses its own base next to the task range, so operationId 42 gives 0x5B00002A while task
        // id 42 gives 0x5A00002A.
        val notifId = 0x5B00_0000 + (op.operationId % 0x00FF_FFFF).toInt()
        // The request code matches the notification id, as in showSarTask.
        val phoneIntent = PendingIntent.getActivity(
            context, notifId,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Built exactly like the task notification, only with the invitation title and summary.
        val note = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(tr(title))
            .setContentText(tr(summary))
            .setStyle(NotificationCompat.BigTextStyle().bigText(tr(summary)))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(phoneIntent)
            .extend(
                CarAppExtender.Builder()
                    .setContentTitle(tr(title))
                    .setContentText(tr(summary))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setImportance(NotificationManager.IMPORTANCE_HIGH)
                    .build()
            )
        // Reposting for the same operation replaces the earlier invitation notification.
        runCatching { CarNotificationManager.from(context).notify(notifId, note) }
    }
}
