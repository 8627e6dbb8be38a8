package com.calvovex

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: launches the app as the launcher does, carries its commands into the space as the
 * host would, prints the texts on screen and writes target/start.png.
 * Run: mvn -B -ntp test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        val screen = Host.launch()
        while (Host.relay(screen) != null) Unit
        val root = screen.window.decorView
        Host.texts(root).filter { it.isNotBlank() }.forEach { println("| $it") }
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/start.png (${screen.javaClass.simpleName})")
    }
}
