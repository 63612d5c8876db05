package hu.dorretro.ridershare.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** Szerverről jött képbájtok dekódolása; hibás adatnál null. */
fun decodeRemoteBitmap(bytes: ByteArray): Bitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
