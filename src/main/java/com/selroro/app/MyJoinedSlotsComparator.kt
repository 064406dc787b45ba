/*
 * Sorts MySlotModel items by ascending slotNumber.
 */
package com.selroro.app

class MyJoinedSlotsComparator<T> : Comparator<Any> {
    override fun compare(o1: Any, o2: Any): Int {
        // Any argument of another type throws ClassCastException.
        return compareValues((o1 as MySlotModel).slotNumber, (o2 as MySlotModel).slotNumber)
    }

}
