/*
 * Scans every Kotlin source under src/main/java for R.type.name references. For each one it uses
 * reflection on the generated R class to get the id, looks that id up in the app's resources, and
 * collects every name that does not match.
 */
package com.selroro.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Every R.<type>.<name> the app's code uses is a compiled resource of that name and type. */
class ResourcesTest : AppTest() {
    @Test
    fun usedResourceIdsMatchCompiledResources() {
        // The lookbehind skips android.R and other qualified R references; the sorted set drops
        // duplicates.
        val used = File("src/main/java").walk().filter { it.extension == "kt" }
            .flatMap { Regex("""(?<![\w.])R\.(\w+)\.(\w+)""").findAll(it.readText()).map { m -> m.groupValues[1] to m.groupValues[2] } }
            .toSortedSet(compareBy({ it.first }, { it.second }))
        // Guards against a scan that finds almost nothing passing silently.
        assertTrue(used.size > 100)
        val wrong = used.mapNotNull { (type, name) ->
            val value = Class.forName("com.selroro.app.R\$$type").getField(name).getInt(null)
            val found = runCatching { app.resources.getResourceName(value) }.getOrDefault("none")
            // Style names carry dots, so R.style.A_B is expected as style/A.B; an id that resolves
            // to nothing reads as none.
            val expected = "com.selroro.app:$type/" + if (type == "style") name.replace('_', '.') else name
            "R.$type.$name=$value is $found".takeIf { found != expected }
        }
        assertEquals(emptyList<String>(), wrong)
    }
}
