package hu.dorretro.ridershare.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import hu.dorretro.ridershare.data.AvatarCache
import hu.dorretro.ridershare.data.RiderRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decode and encode the picked image off the main thread and upload it as the avatar. */
internal suspend fun homeScreenUploadAvatar(
    repo: RiderRepository,
    context: Context,
    uri: Uri,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    // Decoding and JPEG encoding are CPU work, so they run on Dispatchers.Default instead of the
    // caller's dispatcher.
    val jpg = withContext(Dispatchers.Default) { AvatarCache.toUploadJpeg(decodeBitmap(context, uri)) }
    // If decoding or encoding throws, neither the upload nor the toast happens.
    repo.uploadAvatar(jpg)
    toast(scope, snackbar, "Profilkép frissítve")
}
