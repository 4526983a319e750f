// Starts the app here, where Robolectric stands in for the phone: the replacement backend of
// stubs/backend on 127.0.0.1, then MainActivity launched as the launcher would, and a PNG of the
// screen it shows left in target/screen.png. README's start command runs it.
package com.telmemex.mutual

import android.graphics.Bitmap
import android.graphics.Canvas
import com.telmemex.mutual.activity.MainActivity
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : AppTest() {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Backend on ${backend.baseUrl()}, MainActivity started")
        waitUntil { (activity.findViewById<SwipeRecyclerView>(R.id.recyclerView)?.adapter?.itemCount ?: 0) > 0 }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${file.absolutePath}")
    }
}
