package hu.dorretro.ridershare.data

import android.content.Context
import android.util.Log
import java.io.File
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Az útvonalrögzítő: a fixekből útvonalat épít, a futó útvonalat a
 * current.json-ba menti, a lezártakat "pending-" fájlokba teszi és feltölti.
 */
class RideRecorder(
    context: Context,
    /** Feltöltés szállítója: hibánál dob, az útvonal marad a lemezen. */
    private val upload: suspend (RecordedRide) -> Unit,
) {
    private val dir = File(context.filesDir, "rides").apply { mkdirs() }
    private val currentFile = File(dir, "current.json")
    /** Egyszerre csak egy módosítás fusson az állapoton és a fájlokon. */
    private val mutex = Mutex()

    /** A legutóbbi mentés óta hozzáadott pontok száma. */
    private var unsaved = 0

    private var current: RecordedRide? = null
    private var loaded = false
    private val meter = RideStatsMeter(context)

    private suspend fun load() {
        if (loaded) return
        // This is set before reading, so load runs once per instance. An unreadable current.json
        // gives null, and a new ride starts.
        loaded = true
        current = withContext(Dispatchers.IO) { read(currentFile) }
        // Újraindulás után a mérő a mentett statisztikából folytatja
        current?.let {
            meter.reset(it.stats)
            meter.start()
        }
    }

    suspend fun add(fix: Fix) {
        mutex.withLock {
        load()

        // 30 perces szünet után új útvonal kezdődik
        val last = current?.points?.lastOrNull()
        // Each point is [lat, lng, time], so index 2 is the fix time in milliseconds. A gap over
        // 1,800,000 ms closes the ride before this fix starts a new one.
        if (current != null && last != null && fix.time - last[2].toLong() > PAUSE_MS) closeLocked()

        val existing = current
        if (existing == null) {
            meter.reset()
            meter.start()
            meter.onFix(fix)
            // The first point is saved at once, so a restart resumes this ride.
            current = RecordedRide(UUID.randomUUID().toString(), listOf(point(fix)))
            unsaved = 1
            saveLocked()
            return
        }

        // A mérő minden fixet megkap, a helyben állókat is
        meter.onFix(fix)

        // Álláskor a GPS zaja nem lesz új útpont
        val lastPoint = existing.points.last()
        // Skipped fixes add no point and do not count toward SAVE_EVERY, but the meter has already
        // seen them.
        if (meters(lastPoint[0], lastPoint[1], fix.lat, fix.lng) < MIN_MOVE_METERS) return

        current = existing.copy(points = existing.points + listOf(point(fix)), stats = meter.snapshot())
        unsaved++
        if (unsaved >= SAVE_EVERY) saveLocked()
        }
    }

    /** Lezárja a futó útvonalat, majd feltölti a várakozókat. */
    suspend fun finish() {
        mutex.withLock {
            load()
            closeLocked()
        }
        flush()
    }

    /**
     * Pillanatmentés: a futó útvonalat a mért statisztikával elmenti, legalább
     * két pontnál nyitottként feltöltésre is kiteszi, majd feltölt.
     */
    suspend fun checkpoint() {
        mutex.withLock {
            load()
            val ride = (current ?: return@withLock).copy(stats = meter.snapshot())
            current = ride
            saveLocked()
            // This uses the same file name as the later closed version, so closing overwrites the
            // open snapshot instead of adding a second file.
            if (ride.points.size >= 2) writePending(ride.copy(final = false))
        }
        flush()
    }

    /**
     * Feltölti a lemezen várakozó útvonalakat. Sikeres feltöltés után
     * újraolvassa a fájlt, és csak akkor törli, ha közben nem változott.
     */
    suspend fun flush() {
        // The list is taken once, and uploads run outside the lock so that add() is not blocked.
        // Files written during this run wait for the next flush.
        val files = withContext(Dispatchers.IO) {
            dir.listFiles { f -> f.name.startsWith("pending-") }?.toList().orEmpty()
        }
        for (file in files) {
            val ride = withContext(Dispatchers.IO) { read(file) }
            if (ride == null) {
                file.delete() // olvashatatlan fájl: eldobjuk
                continue
            }
            try {
                upload(ride)
            } catch (e: Throwable) {
                Log.i(TAG, "Feltöltés később: ${e.message}")
                continue
            }
            mutex.withLock {
                // A checkpoint can overwrite this same pending file with a newer snapshot while
                // the upload runs, so the file is deleted only if it still holds exactly what was
                // uploaded.
                if (withContext(Dispatchers.IO) { read(file) } == ride) {
                    withContext(Dispatchers.IO) { file.delete() }
                }
                // egyébként közben felülírták: a fájl marad a következő feltöltésig
            }
        }
    }

    suspend fun clear() = mutex.withLock {
        current = null
        unsaved = 0
        meter.stop()
        meter.reset()
        withContext(Dispatchers.IO) {
            // This deletes pending uploads too. Because loaded stays true, current.json is not
            // read again.
            dir.listFiles()?.forEach { it.delete() }
        }
    }

    private suspend fun closeLocked() {
        val existing = current ?: return
        val closed = existing.copy(final = true, stats = meter.snapshot())
        meter.stop()
        current = null
        unsaved = 0
        withContext(Dispatchers.IO) { currentFile.delete() }
        // A one-point ride is dropped entirely, because current.json is already gone.
        if (closed.points.size < 2) return // egy pontból nincs útvonal
        writePending(closed)
    }

    private suspend fun saveLocked() {
        val snapshot = current ?: return
        unsaved = 0
        withContext(Dispatchers.IO) { write(currentFile, snapshot) }
    }

    private suspend fun writePending(ride: RecordedRide) {
        withContext(Dispatchers.IO) {
            write(File(dir, "pending-${ride.uid}.json"), ride)
        }
    }

    private fun read(file: File): RecordedRide? {
        if (!file.exists()) return null
        return runCatching {
            ApiClient.json.decodeFromString(RecordedRide.serializer(), file.readText())
        }.getOrNull()
    }

    private fun write(file: File, ride: RecordedRide) {
        // Átmeneti fájlba ír, majd átnevezi, hogy ne maradjon félbeírt fájl
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(ApiClient.json.encodeToString(RecordedRide.serializer(), ride))
        tmp.renameTo(file)
    }

    private fun point(fix: Fix) = listOf(fix.lat, fix.lng, fix.time.toDouble())

    /** Haversine-méterek. */
    private fun meters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLng / 2) * sin(dLng / 2)
        // For example, 0.001° of latitude comes to about 111 m, well over MIN_MOVE_METERS.
        return r * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    companion object {
        private const val TAG = "RideRecorder"

        /** Ilyen szünet után nem folytatunk ugyanabban az útvonalban. */
        private const val PAUSE_MS = 30 * 60 * 1000L

        /** Ennél kisebb elmozdulás zajnak számít. */
        private const val MIN_MOVE_METERS = 15.0

        /** Hány új pont után mentjük lemezre a futó útvonalat. */
        private const val SAVE_EVERY = 10
    }
}
