/*
 * Holds a bitmap with an optional position pair and optional tour id; as a plain class, instances
 * compare by identity.
 */
package hu.dorretro.ridershare.ui

import android.graphics.Bitmap

import kotlin.Pair

class PhotoEdit(val bitmap: Bitmap, val position: Pair<Double, Double>?, val tourId: Long?)
