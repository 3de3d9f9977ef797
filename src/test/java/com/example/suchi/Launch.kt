package com.example.suchi

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import relay.RelayServer
import java.io.File

/**
 * Starts the app the way its users do, with the host's part done here: the relay stand-in (unless
 * one runs), the server setting pointed at this machine, SuchiService created when the app asks
 * for it. Prints the texts on screen and writes screen.png. Run: see README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    init {
        RelayServer.start(Net.PORT)
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        app.getSharedPreferences("suchi_vault", 0).edit().putString("server_ip", "127.0.0.1").commit()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        shadowOf(rule.activity.application).nextStartedService?.let { Robolectric.buildService(SuchiService::class.java, it).create() }
        println(rule.onRoot().printToString())
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        File("screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote screen.png")
    }
}
