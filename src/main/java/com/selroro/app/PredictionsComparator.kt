/*
 * Sorts SlotPredictionModel items by ascending predictionNumber.
 */
package com.selroro.app

class PredictionsComparator<T> : Comparator<Any> {
    override fun compare(o1: Any, o2: Any): Int {
        // Any argument of another type throws ClassCastException.
        return compareValues(
            (o1 as SlotPredictionModel).predictionNumber,
            (o2 as SlotPredictionModel).predictionNumber
        )
    }

}
