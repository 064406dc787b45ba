// Stand-in for Firebase Cloud Functions (callable functions). The one function the app calls,
// createWithdrawal, runs here as a small replacement over the Firestore and Auth stand-ins.
// Only the members this app calls.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctionsException.Code

/**
 * Resolves a callable by name and runs it in the process. call dispatches on that name and returns
 * a task that is already complete, holding either the result or the exception. The public library
 * differs: it sends the call to the Cloud Functions backend and completes the task later.
 */
class FirebaseFunctions private constructor() {

    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)

    companion object {
        private val instances = HashMap<String, FirebaseFunctions>()

        @JvmStatic
        fun getInstance(region: String): FirebaseFunctions =
            synchronized(instances) { instances.getOrPut(region) { FirebaseFunctions() } }
    }
}

class HttpsCallableReference internal constructor(private val name: String) {

    fun call(data: Any?): Task<HttpsCallableResult> = try {
        when (name) {
            "createWithdrawal" -> Tasks.forResult(HttpsCallableResult(createWithdrawal(data)))
            else -> throw FirebaseFunctionsException("NOT_FOUND", Code.NOT_FOUND, null)
        }
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /**
     * For the signed-in user: refuses an amount above users/{uid}.winningBalance (missing = 0),
     * otherwise adds the request to withdrawalRequests and answers { "requestId": its id }.
     */
    private fun createWithdrawal(data: Any?): Map<String, Any> {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
            ?: throw FirebaseFunctionsException("unauthenticated", Code.UNAUTHENTICATED, null)
        val request = (data as? Map<*, *>).orEmpty().mapKeys { it.key.toString() }
        val amount = (request["amount"] as? Number)?.toDouble()
            ?: throw FirebaseFunctionsException("amount must be a number", Code.INVALID_ARGUMENT, null)

        val db = FirebaseFirestore.getInstance()
        // The stand-in's transactions complete before runTransaction returns.
        val task = db.runTransaction { transaction ->
            val user = transaction.get(db.collection("users").document(uid))
            val balance = (user.get("winningBalance") as? Number)?.toDouble() ?: 0.0
            if (amount > balance) {
                throw FirebaseFunctionsException(
                    "Withdrawal amount $amount is more than the winning balance $balance",
                    Code.FAILED_PRECONDITION,
                    null
                )
            }
            val ref = db.collection("withdrawalRequests").document()
            val extra = mapOf("uid" to uid, "status" to "PENDING", "createdAt" to FieldValue.serverTimestamp())
            transaction.set(ref, request + extra)
            ref.id
        }
        if (!task.isSuccessful) throw task.exception!!
        return mapOf("requestId" to task.result)
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

class FirebaseFunctionsException(message: String, val code: Code, val details: Any?) :
    FirebaseException(message) {
    enum class Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS,
        PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE,
        UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED
    }
}
