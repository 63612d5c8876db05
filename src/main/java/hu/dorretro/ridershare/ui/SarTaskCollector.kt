/*
 * Collects a flow of SarTask values and shows each one as a notification through MessageNotifier,
 * using the stored Context.
 */
package hu.dorretro.ridershare.ui

import android.content.Context

import hu.dorretro.ridershare.data.SarTask
import hu.dorretro.ridershare.location.MessageNotifier

import kotlinx.coroutines.flow.FlowCollector

internal class SarTaskCollector(private val context: Context) : FlowCollector<SarTask> {
    /**
     * Invoked once for every emitted task, in emission order.
     */
    override suspend fun emit(value: SarTask) {
        MessageNotifier.showSarTask(context, value)
    }
}
