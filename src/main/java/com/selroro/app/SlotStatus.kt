/*
 * Lists the three states a slot can be in: CLOSED, OPEN and UPCOMING.
 */
package com.selroro.app

enum class SlotStatus {
    CLOSED,
    OPEN,
    UPCOMING
}
