package com.norbemex.batteryToast

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.norbemex.batteryToast.service.MainService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * Starts the app here, where Robolectric stands for Android (see README): MainActivity to
 * visible, the MainService that it asked for, and a PNG of the window in target/main-screen.png.
 * Its name keeps it out of a plain test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenLauncher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val serviceIntent = shadowOf(activity).nextStartedService
        Robolectric.buildService(MainService::class.java, serviceIntent).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        FileOutputStream("target/main-screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
