package com.selroro.app

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Base of the app's tests: each starts with an empty Firestore stand-in and nobody signed in.
 * Tasks, snapshot listeners and coroutines run when the main looper is idled.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    protected val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()
    protected val auth: FirebaseAuth get() = FirebaseAuth.getInstance()
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetServices() {
        db.clearPersistence()
        auth.signOut()
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Creates an account through the Auth stand-in, signs it in and returns its uid. */
    protected fun signIn(email: String = "player${System.nanoTime()}@test.example"): String {
        auth.createUserWithEmailAndPassword(email, "secret1")
        idle()
        return auth.currentUser!!.uid
    }

    /** The document at [path], for example "series/s1/matches/m1". */
    protected fun ref(path: String): DocumentReference {
        val parts = path.split('/')
        var ref = db.collection(parts[0]).document(parts[1])
        for (i in 2 until parts.size step 2) ref = ref.collection(parts[i]).document(parts[i + 1])
        return ref
    }

    protected fun put(path: String, vararg fields: Pair<String, Any?>) {
        ref(path).set(mapOf(*fields))
    }

    /** The stored fields of the document at [path], or null when it does not exist. */
    protected fun doc(path: String): Map<String, Any>? = ref(path).get().result.data

    /** MainActivity with the bottom bar's [itemId] tab shown; the start's permission request is drained. */
    protected fun mainTab(itemId: Int): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = itemId
        idle()
        nextStarted()
        return main
    }

    protected fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    protected fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity
}
