/*
 * Holds one whole-number entry fee amount shown by EntryFeeAdapter.
 */
package com.selroro.app

data class EntryFeeModel(
    val entryFee: Int
)
