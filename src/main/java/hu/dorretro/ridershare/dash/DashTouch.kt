package hu.dorretro.ridershare.dash

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent

import kotlin.math.abs

/**
 * A dash érintéseit MotionEvent-ekké alakítja, és átadja a [dispatch]-nek.
 *
 * **Több egyidejű pontot** fenntart (legfeljebb [MAX_POINTERS]-t), a kijelző
 * mutatóazonosítóit saját belső azonosítókra képezve.
 *
 * Az elengedést nem adjuk tovább azonnal: várunk egy picit, és ha közben a
 * közelben új `DOWN` érkezik, azt ugyanannak az ujjnak a folytatásaként kezeljük.
 */
class DashTouch(
    private val dispatch: (MotionEvent) -> Unit,
) {
    /**
     * Delayed releases run on the main looper; the maps below are not synchronized.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Egy élő mutató. Az azonosító a belső, nem a kijelzőtől kapott –
     * a kettőt az [alias] köti össze.
     */
    private class Pointer(val id: Int, var x: Float, var y: Float, var updated: Long)

    /** Az aktív mutatók: belső azonosító → pozíció. Több is lehet. */
    private val active = linkedMapOf<Int, Pointer>()

    /** A kijelző mutatóazonosítóihoz számunkra értelmes id. */
    private val alias = HashMap<Int, Int>()
    private var nextId = 0

    private var downTime = 0L

    /**
     * Az utoljára elengedett mutató. Ha a következő `DOWN` a közelében történik,
     * egy koppintás *része* volt, nem új érintés.
     */
    private var pendingUp: Pointer? = null
    private var pendingRunnable: Runnable? = null

    /**
     * Fogad egy mutatóeseményt a kijelzőről (1 = fel, 2 = le, 3 = mozgás).
     */
    fun onDash(action: Int, x: Float, y: Float, dashPointer: Int) {
        val now = SystemClock.uptimeMillis()

        // Azok az ujjak, amelyekhez nem jön UP, egy idő után maguktól eltűnnek,
        // hogy ne ragadjanak be.
        forgetStale(now)

        when (action) {
            1 -> up(dashPointer, x, y, now)
            2 -> down(dashPointer, x, y, now)
            3 -> move(dashPointer, x, y, now)
        }
    }

    /**
     * Régi mutatók takarítása.
     */
    private fun forgetStale(now: Long) {
        // The pending pointer is skipped here because its own timer releases it.
        val old = active.values.filter { now - it.updated > STALE_MS && it !== pendingUp }
        for (pointer in old) {
            release(pointer, now)
        }
    }

    private fun down(dashId: Int, x: Float, y: Float, now: Long) {
        // Egy függő elengedett mutatót FOLYTATUNK, ha az új érintés közel van
        // hozzá – különben lezárjuk.
        val pending = pendingUp
        // Within HOLD_UP_MS and 150 px on each axis (a square, not a circle), the new touch
        // resumes the held pointer and is sent as MOVE, not DOWN.
        if (pending != null && abs(pending.x - x) < REACQUIRE_PX && abs(pending.y - y) < REACQUIRE_PX) {
            cancelPending()
            alias[dashId] = pending.id
            moveTo(pending, x, y, now)
            return
        }
        // Any held pointer is released first, so its UP comes before the new DOWN.
        flushPending()

        // Ha eddig is ez a mutató volt (konzisztencia-vesztés után újra DOWN jött).
        alias[dashId]?.let { existing ->
            active[existing]?.let { moveTo(it, x, y, now); return }
        }

        // Egy már élő pont közvetlen közelébe érkező DOWN nem új ujj – elnyeljük.
        if (active.values.any { abs(it.x - x) < GHOST_PX && abs(it.y - y) < GHOST_PX }) return

        // Legfeljebb MAX_POINTERS pont lehet: a legrégebben frissítettet elengedjük.
        if (active.size >= MAX_POINTERS) {
            // With MAX_POINTERS = 2, a third finger releases whichever of the two was updated
            // least recently.
            active.values.minByOrNull { it.updated }?.let { stale -> release(stale, now) }
        }

        // The mask wraps ids to 0..255, e.g. the 257th pointer gets id 0 again.
        val pointer = Pointer(nextId++ and 0xFF, x, y, now)
        alias[dashId] = pointer.id
        // downTime is fixed by the first finger and shared by every event of the gesture.
        if (active.isEmpty()) downTime = now
        active[pointer.id] = pointer
        // The index is the position in insertion order, the same order emit uses; e.g. a second
        // pointer gives 5 + (1 shl 8) = 261.
        val action = if (active.size == 1) MotionEvent.ACTION_DOWN else
            // ACTION_POINTER_DOWN | (index << 8)
            MotionEvent.ACTION_POINTER_DOWN + (indexOf(pointer.id) shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        emit(action, now)
    }

    private fun move(dashId: Int, x: Float, y: Float, now: Long) {
        val existing = alias[dashId] ?: return
        val pointer = active[existing] ?: return
        moveTo(pointer, x, y, now)
    }

    private fun moveTo(pointer: Pointer, x: Float, y: Float, now: Long) {
        pointer.x = x; pointer.y = y; pointer.updated = now
        emit(MotionEvent.ACTION_MOVE, now)
    }

    private fun up(dashId: Int, x: Float, y: Float, now: Long) {
        // The alias goes now, but the pointer stays active until the hold expires.
        val existing = alias.remove(dashId) ?: return
        val pointer = active[existing] ?: return
        // Updating the position here makes the eventual UP report the lift point.
        pointer.x = x; pointer.y = y; pointer.updated = now

        // Ha előtte volt már egy függő elengedett mutató, az most véglegesen
        // elengedett – egyszerre egy függő pontot tartunk fenn.
        flushPending()

        // Nem engedjük el azonnal: várunk, mert a következő DOWN ugyanennek az
        // ujjnak a folytatása lehet.
        pendingUp = pointer
        val runnable = Runnable { flushPending() }
        pendingRunnable = runnable
        handler.postDelayed(runnable, HOLD_UP_MS)
    }

    private fun cancelPending() {
        pendingRunnable?.let { handler.removeCallbacks(it) }
        pendingRunnable = null
        pendingUp = null
    }

    private fun flushPending() {
        val pending = pendingUp ?: return
        cancelPending()
        release(pending, SystemClock.uptimeMillis())
    }

    private fun release(pointer: Pointer, now: Long) {
        if (pointer.id !in active) return
        val action = if (active.size == 1) MotionEvent.ACTION_UP else
            MotionEvent.ACTION_POINTER_UP + (indexOf(pointer.id) shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        // Emitted before removal so the UP event still contains the leaving pointer.
        emit(action, now)
        active.remove(pointer.id)
        alias.entries.removeAll { it.value == pointer.id }
        // Stops the hold timer when the held pointer is released some other way.
        if (pendingUp === pointer) cancelPending()
    }

    private fun indexOf(id: Int) = active.keys.indexOfFirst { it == id }

    /**
     * Egy MotionEvent-et épít az aktuális pontkészletből és átadja.
     */
    private fun emit(action: Int, now: Long) {
        val pointers = active.values.toList()
        if (pointers.isEmpty()) return

        val props = Array(pointers.size) { i ->
            MotionEvent.PointerProperties().apply {
                id = pointers[i].id
                toolType = MotionEvent.TOOL_TYPE_FINGER
            }
        }
        val coords = Array(pointers.size) { i ->
            MotionEvent.PointerCoords().apply {
                x = pointers[i].x
                y = pointers[i].y
                pressure = 1f
                size = 1f
            }
        }
        val motion = MotionEvent.obtain(
            downTime, now, action, pointers.size, props, coords,
            0, 0, 1f, 1f, 0, 0,
            InputDevice.SOURCE_TOUCHSCREEN, 0,
        )
        // dispatch must not keep the event, since it is recycled once dispatch returns or throws.
        try {
            dispatch(motion)
        } finally {
            motion.recycle()
        }
    }

    /** Minden érintést elengedünk – a kijelző eltűnésekor. */
    fun reset() {
        cancelPending()
        val now = SystemClock.uptimeMillis()
        // Copied because release removes from active; each release emits POINTER_UP until the last
        // one emits UP.
        active.values.toList().forEach { release(it, now) }
        alias.clear()
    }

    companion object {
        /**
         * Mekkora távolságig számít "ugyanannak az ujjnak" a visszatérő mutató.
         */
        private const val REACQUIRE_PX = 150f

        /**
         * Ugyanez a DOWN-duplázáshoz: ilyen közel már nem új ujj.
         */
        private const val GHOST_PX = 48f

        /**
         * Hány mutatót fogadunk el.
         */
        private const val MAX_POINTERS = 2

        /**
         * Ennyi ideig tartjuk ébren az elengedett ujjat.
         */
        private const val HOLD_UP_MS = 80L

        /**
         * Ennyi idő után feltételezzük, hogy egy elfelejtett UP-pal van dolgunk –
         * nem tartjuk örökre.
         */
        private const val STALE_MS = 300L
    }
}
