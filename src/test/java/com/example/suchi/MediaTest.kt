/*
 * Tests voice and photo messages between alice, the app, and an OtherPhone bob, plus a refused
 * microphone and the camera's effect on locking. Outgoing media are checked by polling bob's relay
 * queue and decoding the base64 media field of the payload. Incoming media are sent by bob,
 * encrypted, and waited for in ChatHub.messages. Robolectric shadows provide permissions, content,
 * activity results and media playback.
 */
package com.example.suchi

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private var service: ServiceController<SuchiService>? = null
    /**
     * Lazy, so bob registers only when first used, after setupPhone has started the relay.
     */
    private val bob by lazy { OtherPhone("bob") }

    @After fun stop() { service?.destroy() }

    private fun chatWithBob() {
        service = setupPhone(rule, "alice")
        openChat(rule, bob.id)
    }

    /**
     * Checks the kind of the first payload bob receives and returns its decoded media bytes.
     */
    private fun bobGets(kind: String): ByteArray {
        val got = rule.nextFor(bob)
        assertEquals(kind, got[0].second.getString("kind"))
        return Net.unb64(got[0].second.getString("media"))
    }

    private fun bobSends(kind: String, text: String, media: ByteArray) {
        // The nanoTime-based id gives each message its own id.
        bob.send(ChatHub.myId(), JSONObject().put("id", "m${System.nanoTime()}").put("kind", kind).put("text", text).put("media", Net.b64(media)))
        rule.await { ChatHub.messages.value.any { !it.mine && it.kind == kind } }
    }

    /**
     * Taps bob's voice bubble, then waits for its label plus the suffix, such as "🎤 bob ⏸".
     */
    private fun tapShows(label: String) {
        rule.onNode(hasText("🎤 bob", substring = true)).performClick()
        rule.shows("🎤 bob$label")
    }

    @Test fun voiceGoesAndPlays() {
        // Granted in advance, so pressing the mic records instead of asking.
        shadowOf(rule.activity.application).grantPermissions(RECORD_AUDIO)
        chatWithBob()
        val mic = rule.onNodeWithText("🎤")
        // Holding the mic starts a recording.
        mic.performTouchInput { down(center) }
        // Robolectric's MediaRecorder writes nothing: these bytes stand for the microphone.
        val voice = byteArrayOf(1, 2, 3, 4, 5)
        // The newest rec_ file by name is the one just started.
        ChatHub.mediaDir().listFiles()!!.filter { it.name.startsWith("rec_") }.maxBy { it.name }.writeBytes(voice)
        // Releasing ends the recording and sends it.
        mic.performTouchInput { up() }
        assertArrayEquals(voice, bobGets("voice"))
        bobSends("voice", "🎤 bob", voice)
        val path = ChatHub.messages.value.last { !it.mine }.mediaPath
        // Gives the received file a 60-second duration so the player can run.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(60_000, 0))
        // Taps alternate play and pause.
        tapShows(" ⏸")
        tapShows(" ▶️")
        tapShows(" ⏸")
    }

    @Test fun photoGoesAndOpens() {
        chatWithBob()
        // An 8×8 PNG as the photo's bytes.
        val png = java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://pics/1")
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, png.inputStream())
        rule.onNodeWithText("📎").performClick()
        rule.onNodeWithText("🖼  Photo or video").performClick()
        val act = shadowOf(rule.activity)
        // Answers the picker with the URI that serves those bytes.
        act.receiveResult(act.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertArrayEquals(png, bobGets("image"))
        bobSends("image", "📷 Photo", png)
        // Index 1 is bob's photo, after alice's own.
        rule.onAllNodesWithContentDescription("photo — tap to view")[1].performClick()
        rule.onNodeWithContentDescription("photo").assertExists()
        rule.onNodeWithText("✕").performClick()
        rule.onNodeWithContentDescription("photo").assertDoesNotExist()
    }

    @Test fun refusedMicSendsNothing() {
        chatWithBob()
        // A quick press without the permission only triggers a request.
        rule.onNodeWithText("🎤").performTouchInput { down(center); up() }
        rule.waitForIdle()
        val req = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(RECORD_AUDIO), req.requestedPermissions.toList())
        rule.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.onNodeWithText("Microphone permission refused").assertExists()
        // Nothing appears in the chat and nothing reaches bob.
        assertTrue(ChatHub.messages.value.isEmpty() && bob.receive().isEmpty())
    }

    @Test fun cameraKeepsChatOpen() {
        chatWithBob()
        shadowOf(rule.activity.application).grantPermissions(CAMERA)
        rule.onNodeWithText("📎").performClick()
        rule.onNodeWithText("📸  Camera — never touches the gallery").performClick()
        // Opening the camera sets cam_busy_until in the future.
        assertTrue(rule.activity.prefs.getLong("cam_busy_until", 0) > System.currentTimeMillis())
        for (s in listOf(Lifecycle.State.CREATED, Lifecycle.State.RESUMED)) rule.activityRule.scenario.moveToState(s)
        rule.waitForIdle()
        // After leaving and returning, the chat is still shown, not the calculator.
        rule.onNodeWithText("🎤").assertExists()
        // The return clears the camera mark to 0.
        assertEquals(0L, rule.activity.prefs.getLong("cam_busy_until", -1))
    }
}
