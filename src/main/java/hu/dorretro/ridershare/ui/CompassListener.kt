/*
 * Turns rotation-vector sensor events into a heading in degrees, corrected for magnetic
 * declination, and writes it into the first slot of a shared array for other code to read. The
 * rot, remapped and orient arrays are scratch buffers supplied by the caller and reused on every
 * event, so no arrays are allocated per event.
 */
package hu.dorretro.ridershare.ui

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import android.view.WindowManager
import androidx.compose.runtime.State
import hu.dorretro.ridershare.data.Fix

/**
 * Iránytű-figyelő: a ROTATION_VECTOR-ból a képernyő forgatásához igazított mátrixot számol,
 * ebből az irányszöget (0 = észak, óramutató szerint), a mágneses elhajlással korrigálva,
 * és a `headingTarget[0]`-ba írja.
 */
internal class CompassListener(
    private val meNow: State<Fix?>,
    private val rot: FloatArray,
    private val context: Context,
    private val remapped: FloatArray,
    private val orient: FloatArray,
    private val headingTarget: FloatArray,
) : SensorEventListener {
    override fun onSensorChanged(e: SensorEvent) {
        // csak állóban / lassan (legfeljebb 1,5 m/s) frissítjük az irányt
        val fx = meNow.value ?: return
        // A fix with a null speed counts as stationary, so it still updates the heading.
        if ((fx.speed ?: 0.0) > 1.5) return
        SensorManager.getRotationMatrixFromVector(rot, e.values)
        // a tengelyeket a képernyő aktuális forgatásához igazítjuk
        val wm = context.getSystemService(WindowManager::class.java)
        // If the window service or display is unavailable, the heading is computed as if the
        // screen were unrotated.
        val rotation = wm?.defaultDisplay?.rotation ?: Surface.ROTATION_0
        val (axisX, axisY) = when (rotation) {
            Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
            Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
            Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
            else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
        }
        SensorManager.remapCoordinateSystem(rot, axisX, axisY, remapped)
        SensorManager.getOrientation(remapped, orient)
        // The azimuth comes out in radians between -π and π, so here it is between -180 and 180
        // degrees.
        val az = Math.toDegrees(orient[0].toDouble()).toFloat()
        val dec = GeomagneticField(fx.lat.toFloat(), fx.lng.toFloat(), 0f, System.currentTimeMillis()).declination
        // The double modulo maps any sum into [0, 360). For example, an azimuth of -170 plus a
        // declination of 5 gives -165; -165 % 360 stays -165, adding 360 gives 195, and 195 % 360
        // is 195.
        headingTarget[0] = ((az + dec) % 360f + 360f) % 360f
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
