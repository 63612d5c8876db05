/*
 * Flips the current like state by writing the inverse of likedByMe.
 */
package hu.dorretro.ridershare.ui

import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.data.Tour

suspend fun toggleTourLike(repo: RiderRepository, tour: Tour) {
    val next = !tour.likedByMe
    repo.setTourLike(tour, next)
}
