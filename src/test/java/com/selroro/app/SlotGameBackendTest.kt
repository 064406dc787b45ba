/*
 * Checks SlotGameBackend against the in-memory Firestore: one flow joins a slot, saves predictions
 * and queries the results, and two more check that each refused join or save leaves the stored
 * documents as they were. Each backend call runs on a fresh SlotGameBackend, and every assertion
 * reads the stored documents directly.
 */
package com.selroro.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

/** Job 26: SlotGameBackend (join, save predictions, joined-slot queries, match lookup). */
class SlotGameBackendTest : AppTest() {

    /**
     * Builds a new backend for every call and blocks until its suspend result is ready.
     */
    private fun <T> call(block: suspend SlotGameBackend.() -> T): T = runBlocking { SlotGameBackend().block() }

    /**
     * Gives the failure message, or null when the call succeeded.
     */
    private fun err(r: Result<*>) = r.exceptionOrNull()?.message

    private fun predictionCount(uid: String, slot: String) =
        ref("users/$uid/joinedSlots/$slot").collection("predictions").get().result.size()

    @Test
    fun joinThenSavePredictionsAndQueryTheSlot() {
        val uid = signIn()
        put("series/s1", "status" to "active", "totalMatches" to 20)
        put("series/s1/matches/match1", "teamA" to "MI", "teamB" to "CSK", "winner" to "MI")
        put("users/$uid", "balance" to 400)
        put("users/$uid/joinedSlots/live", "status" to "ACTIVE", "alivePredictions" to 3)
        // Slot ids read as series, entry fee and slot number, so this is slot 1 of s1 at fee 50.
        val id = "s1_50_slot_1"
        assertEquals(id, call { joinSlot("s1", 1, 50) }.getOrThrow())
        // The store keeps whole numbers as Long, hence 1L. With 20 matches, slot 1 spans matches 1
        // to 10.
        assertEquals(listOf(1L, 10L, 35L, 1L), doc("slots/$id")!!.let { s -> listOf("startMatch", "endMatch", "initialPredictionCount", "participantCount").map { s[it] } })
        assertEquals(50L, doc("slots/$id/participants/$uid")!!["entryFee"])
        // Saving 35 picks costs 10 points each: 35 × 10 = 350, and 400 − 350 leaves the 50 checked
        // below.
        assertEquals(35, call { savePredictions(id, List(35) { if (it < 20) "MI" else "CSK" }) }.getOrThrow())
        assertEquals(50L, doc("users/$uid")!!["balance"])
        val js = doc("users/$uid/joinedSlots/$id")!!
        assertEquals(listOf("ACTIVE", 1L, 35L, true), listOf("status", "currentMatch", "predictionCount", "predictionLocked").map { js[it] })
        assertEquals(35, predictionCount(uid, id))
        assertEquals(listOf(350L, 35L, "PREDICTION_ENTRY"), doc("transactions/prediction_${uid}_${id}_1")!!.let { t -> listOf(t["amount"], t["predictionCount"], t["type"]) })
        call {
            assertEquals(setOf(id, "live"), getMyJoinedSlots().map { it.slotId }.toSet())
            assertEquals(listOf(1, 10), getMySlot(id).getOrThrow().let { listOf(it.slotNumber, it.totalMatches) })
            assertEquals("Slot not found", err(getMySlot("none")))
            assertEquals(listOf(true, false), listOf(hasAlivePredictions("live"), hasAlivePredictions(id)))
            assertEquals(3, getAlivePredictionCount("live"))
            assertEquals(listOf(true, false), listOf(isPredictionLocked(id), isPredictionLocked("live")))
            assertEquals(1, getCurrentMatch(id))
            assertEquals(listOf("MI", "CSK", "MI"), getMatch("s1", 1).getOrThrow().let { listOf(it.teamA, it.teamB, it.winner) })
            assertEquals("Match 2 not found", err(getMatch("s1", 2)))
        }
        // Unlocks the slot and asks for 3 more picks, so only the match-1 duplicate check can
        // refuse the next save.
        ref("users/$uid/joinedSlots/$id").update(mapOf("predictionLocked" to false, "alivePredictions" to 3))
        assertEquals("Predictions already submitted for Match 1", err(call { savePredictions(id, List(3) { "MI" }) }))
        // A second member joining must keep these fields and only raise participantCount from 1 to
        // 2.
        ref("slots/$id").update(mapOf("status" to "CLOSED", "createdAt" to 7L))
        signIn()
        assertTrue(call { joinSlot("s1", 1, 50) }.isSuccess)
        assertEquals(listOf("CLOSED", 7L, 2L), doc("slots/$id")!!.let { s -> listOf(s["status"], s["createdAt"], s["participantCount"]) })
    }

    @Test
    fun joinRefusalsWriteNothing() {
        val uid = signIn()
        // Status "ACTIVE" here and "active" above are both accepted, while "closed" is refused.
        put("series/on", "status" to "ACTIVE", "totalMatches" to 20)
        put("series/off", "status" to "closed")
        put("users/$uid/joinedSlots/on_0_slot_2", "status" to "ACTIVE")
        call {
            assertEquals("You have already joined this slot", err(joinSlot("on", 2, 0)))
            assertEquals("Series not found", err(joinSlot("none", 1, 0)))
            assertEquals("Series is not active", err(joinSlot("off", 1, 0)))
            // With 20 matches, slot 12 is refused while slot 11 below is accepted.
            assertEquals("This slot is not available", err(joinSlot("on", 12, 0)))
            assertTrue(joinSlot("on", 11, 0).isSuccess)
        }
        // Covers the already-joined id and every refused id; none may have a slot or participant
        // document.
        listOf("on_0_slot_2", "none_0_slot_1", "off_0_slot_1", "on_0_slot_12").forEach {
            assertNull(doc("slots/$it"))
            assertNull(doc("slots/$it/participants/$uid"))
        }
        // The earlier joined-slot record must stay exactly as it was put.
        assertEquals(mapOf("status" to "ACTIVE"), doc("users/$uid/joinedSlots/on_0_slot_2"))
        assertNull(doc("users/$uid/joinedSlots/on_0_slot_12"))
    }

    @Test
    fun savePredictionsRefusalsWriteNothing() {
        val uid = signIn()
        put("users/$uid", "balance" to 349)
        fun js(id: String, vararg f: Pair<String, Any>) =
            put("users/$uid/joinedSlots/$id", "status" to "ACTIVE", "currentMatch" to 1, *f)
        js("ok")
        js("off", "status" to "ELIMINATED")
        js("lock", "predictionLocked" to true)
        // Once 35 picks are stored, the required count becomes alivePredictions, here 3.
        js("again", "predictionCount" to 35, "alivePredictions" to 3)
        val teams = List(35) { "MI" }
        call {
            assertEquals("Slot is not active", err(savePredictions("off", teams)))
            assertEquals("Predictions are already locked", err(savePredictions("lock", teams)))
            assertEquals("Exactly 35 predictions are required", err(savePredictions("ok", teams.drop(1))))
            assertEquals("Exactly 3 predictions are required", err(savePredictions("again", teams)))
            // A blank team counts as missing, and picks are numbered from 1.
            assertEquals("Prediction 2 has no team", err(savePredictions("ok", listOf("MI", " ") + teams.drop(2))))
            // Balance 349 falls one short of the 350 needed for 35 picks.
            assertEquals("Insufficient points. Required 350, available 349", err(savePredictions("ok", teams)))
        }
        assertEquals(349L, doc("users/$uid")!!["balance"])
        // The refused saves must add no fields to the joined-slot record.
        assertEquals(mapOf("status" to "ACTIVE", "currentMatch" to 1L), doc("users/$uid/joinedSlots/ok"))
        assertEquals(0, predictionCount(uid, "ok"))
        assertNull(doc("slots/ok"))
        assertNull(doc("transactions/prediction_${uid}_ok_1"))
    }
}
