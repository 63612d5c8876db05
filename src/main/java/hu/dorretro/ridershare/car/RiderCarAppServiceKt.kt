package hu.dorretro.ridershare.car

/**
 * Milliseconds; 2500L is 2.5 seconds.
 */
private const val POLL_MS = 2500L
private const val TAG = "RiderCar"
