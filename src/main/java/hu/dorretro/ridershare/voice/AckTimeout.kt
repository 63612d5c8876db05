package hu.dorretro.ridershare.voice

import kotlinx.coroutines.delay

// Ha 8 s-on belül nem érkezik nyugta, a várakozás leáll és a felvétel feltöltésre vált
suspend fun ackTimeout(tx: Walkie.Tx, walkie: Walkie) {
    delay(8000)
    synchronized(tx) {
        if (tx.waitingAck) {
            tx.waitingAck = false
            tx.upload = true
            // If recording is still running, only the upload flag is set here.
            if (tx.recordDone) walkie.finish(tx)
        }
    }
}
