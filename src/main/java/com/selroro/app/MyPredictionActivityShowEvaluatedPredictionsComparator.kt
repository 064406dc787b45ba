/*
 * Sorts PredictionData in ascending predictionNumber order, comparing the two numbers with
 * compareValues.
 */
package com.selroro.app

class MyPredictionActivityShowEvaluatedPredictionsComparator<T> : Comparator<MyPredictionActivity.PredictionData> {
    override fun compare(a: MyPredictionActivity.PredictionData, b: MyPredictionActivity.PredictionData): Int = compareValues(a.predictionNumber, b.predictionNumber)
}
