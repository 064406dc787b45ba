/*
 * Declares a class with no properties or methods, constructed with no arguments.
 */
package com.selroro.app

class TransactionModel
