/*
 * Sends reply text for an idea by its id, then signals a refresh.
 */
package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState
import hu.dorretro.ridershare.data.Idea

internal suspend fun replyToIdea(
    text: String,
    reply: suspend (Long, String) -> Idea?,
    idea: Idea,
    reload: MutableState<Int>,
) {
    reply(idea.id, text)
    // This runs only if reply did not throw, and the Idea that reply returns is discarded.
    reload.value++
}
