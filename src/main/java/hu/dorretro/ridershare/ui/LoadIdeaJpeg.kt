/*
 * Passes the context and uri to ideaJpeg and returns its bytes.
 */
package hu.dorretro.ridershare.ui

import android.content.Context
import android.net.Uri

internal suspend fun loadIdeaJpeg(context: Context, uri: Uri): ByteArray = ideaJpeg(context, uri)
