/*
 * Collects SarMembership values from a flow and passes each one, with the stored context, to
 * MessageNotifier.showSarInvite.
 */
package hu.dorretro.ridershare.ui

import android.content.Context
import hu.dorretro.ridershare.data.SarMembership
import hu.dorretro.ridershare.location.MessageNotifier
import kotlinx.coroutines.flow.FlowCollector

class SarInviteCollector<T>(
  private val context: Context,
) : FlowCollector<SarMembership> {
  override suspend fun emit(value: SarMembership) {
    MessageNotifier.showSarInvite(context, value)
  }
}
