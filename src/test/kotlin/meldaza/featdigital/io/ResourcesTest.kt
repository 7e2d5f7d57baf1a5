/*
 * Collects every R.type.name and @type/name reference in the main sources and manifest, looks each
 * one up as a field of the generated R class, and checks that the runtime resource table names the
 * same resource.
 */
package meldaza.featdigital.io

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Every R id that the sources and the manifest use names its resource in the aapt-built table. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun everyUsedIdResolvesToItsResource() {
        val res = RuntimeEnvironment.getApplication().resources
        // Kotlin references fill groups 1 and 2 and XML ones groups 3 and 4. XML dots become
        // underscores to match R fields, so @style/A.B is checked as style A_B.
        val used = File("../src/main").walk().filter { it.extension in setOf("kt", "xml") && it.name != "public.xml" }
            .flatMap { f -> Regex("""R\.(\w+)\.(\w+)|@(\w+)/([\w.]+)""").findAll(f.readText()).map { it.groupValues } }
            .map { g -> if (g[1].isNotEmpty()) g[1] to g[2] else g[3] to g[4].replace('.', '_') }
            .filter { it.first != "android" }.toSet()
        // Fails if the scan finds almost nothing, for example from a wrong path, instead of
        // passing on an empty set.
        assertTrue(used.size > 20)
        for ((type, name) in used) {
            val field = R::class.java.declaredClasses.first { it.simpleName == type }.getField(name)
            val id = field.getInt(null)
            assertEquals("R.$type.$name", "meldaza.featdigital.io:$type/$name", res.getResourceName(id).replace('.', '_').replace("meldaza_featdigital_io", "meldaza.featdigital.io"))
        }
    }
}
