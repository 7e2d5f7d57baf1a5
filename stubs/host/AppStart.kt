// The app's start here: Robolectric stands in for the phone. It runs the app from MainActivity with the backend
// replacement (stubs/backend) and the contacts provider (stubs/contacts), plays the sign-in page's part by delivering
// its return link with a token that the replacement issued for a seeded user, follows the started activities to
// MainAppScreen, prints the texts on the screen and writes a PNG of it (app/target/screenshots/start.png).
// Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package meldaza.featdigital.io.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import meldaza.featdigital.io.MainActivity
import meldaza.featdigital.io.MainAppActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun run() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        BackendStub.start()
        BackendStub.reset()
        val token = BackendStub.createUser("Maria Silva", "5511912345678", planName = "Premium", maxContacts = 200)
        BackendStub.addFaq("Como funciona?", "Entre na lista e importe os contatos quando ela for liberada.")
        BackendStub.openList()
        installContactsProvider()

        var activity: Activity = Robolectric.buildActivity(
            MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("meldaza://auth?token=$token"))
        ).setup().get()
        while (activity !is MainAppActivity) {
            val next = waitFor { shadowOf(activity).nextStartedActivity }
            println("started: ${next.component?.className}")
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(cls, next).setup().get()
        }
        val decor = activity.window.decorView
        waitFor { texts(decor).takeIf { t -> t.any { it.contains("Maria Silva") } } }
        frames(1000)
        texts(decor).forEach { println("screen: $it") }
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }

    private fun frames(ms: Long) = repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    private fun <T> waitFor(get: () -> T?): T {
        repeat(600) {
            get()?.let { return it }
            frames(48)
            Thread.sleep(10)
        }
        error("the app did not get there in time")
    }

    private fun texts(view: View): List<String> = when (view) {
        is ViewRootForTest -> flatten(view.semanticsOwner.rootSemanticsNode).flatMap { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()
        }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { flatten(it) }
}
