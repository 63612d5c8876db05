/*
 * Completes the given deferred on the first broadcast whose bond state is not bonding, including
 * intents lacking the extra, which read as -1.
 */
package hu.dorretro.ridershare.mesh

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CompletableDeferred

internal class BondReceiver(private val done: CompletableDeferred<Unit>) : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1) != BluetoothDevice.BOND_BONDING) done.complete(Unit)
    }
}
