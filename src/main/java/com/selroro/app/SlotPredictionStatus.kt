/*
 * Lists the prediction states; ELIMINATED and COMPLETED block team changes in the adapter.
 */
package com.selroro.app

enum class SlotPredictionStatus {
    PENDING,
    ALIVE,
    ELIMINATED,
    COMPLETED
}
