/*
 * Tests calls between alice's app and simulated phones whose call controllers the test owns and
 * steps by hand. Each Peer sends signals through the relay and, on pump, drains its inbox and
 * feeds each event to the matching controller, recording event names so tests can wait on them.
 * Tests wait with a 15-second limit, advancing the main looper where retries are scheduled, and
 * read private controller fields by reflection. Teardown hangs up before destroying the service,
 * so each test starts idle.
 */
package com.example.suchi

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.AudioTrack
import java.time.Duration

/** Calls between the app (through MainActivity) and other phones whose controllers the test drives. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var service: ServiceController<SuchiService>? = null
    /**
     * Read on each use, since setupPhone sets alice's id.
     */
    private val a get() = ChatHub.myId()

    @After fun stop() { Calls.hangUp(); service?.destroy() }

    /** Another phone with a CallController and a GroupCallController, its signals routed by pump(). */
    inner class Peer(name: String) {
        val phone = OtherPhone(name)
        val id = phone.id
        val seen = mutableListOf<String>()
        /**
         * Counts onConnected callbacks; tests wait for exactly one.
         */
        var up = 0
        val cc = CallController(app).apply {
            onIce = { s, m, i -> phone.send(a, ev("ice").put("sdp", s).put("mid", m).put("idx", i)) }
            onConnected = { up++ }
        }
        /**
         * Every group signal gets tagged with the shared GID so alice's app can match it to the
         * group.
         */
        val gc = GroupCallController(app).apply { onSignal = { m, p -> phone.send(m, p.put("groupId", GID)) } }

        fun pump() = phone.receive().forEach { (from, p) ->
            val e = p.getString("ev"); val s = p.optString("sdp")
            // Every event is recorded, including ones with no handler here such as end, decline
            // and gleave, which tests only wait for.
            seen += e
            when (e) {
                "offer" -> cc.acceptOffer(s, p.optBoolean("video")) { phone.send(from, ev("answer").put("sdp", it)) }
                "answer" -> cc.onAnswerReceived(s)
                "ice" -> cc.addIce(s, p.getString("mid"), p.getInt("idx"))
                "goffer" -> gc.onOffer(from, s)
                "ganswer" -> gc.onAnswer(from, s)
                "gice" -> gc.onIce(from, s, p.getString("mid"), p.getInt("idx"))
            }
        }

        fun call() = cc.startOutgoing(false) { phone.send(a, ev("offer").put("sdp", it).put("video", false)) }
    }

    /**
     * The suchi_call marker plus an event name is the envelope that every call signal uses.
     */
    private fun ev(name: String) = JSONObject().put("suchi_call", 1).put("ev", name)
    private fun wait(ok: () -> Boolean) = rule.await(15_000, ok)
    /**
     * Infix and binds tighter than !=, so this tests the keep-screen-on bit of the window flags.
     */
    private fun keptOn() = rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    private fun Any.field(n: String): Any? = javaClass.getDeclaredField(n).apply { isAccessible = true }.get(this)
    @Suppress("UNCHECKED_CAST")
    private fun linked(g: GroupCallController, vararg ids: String) =
        (g.field("peers") as Map<String, Any>).let { m -> ids.all { m[it]?.field("ice").toString() == "CONNECTED" } }
    private fun logged(text: String) = ChatHub.messages.value.any { it.kind == "call" && it.text.startsWith(text) }

    @Test fun voiceCallRingsConnectsAndHangsUp() {
        service = setupPhone(rule, "alice")
        val b = Peer("bob")
        b.call()
        wait { Calls.callState.value == "ringing" }
        rule.onNodeWithText("Accept").performClick()
        wait { b.pump(); b.up == 1 && Calls.callState.value == "connected" }
        assertTrue(keptOn() && SuchiService.callActive)
        // No speaker device here: setOutput says false and the call stays on the earpiece.
        rule.onNodeWithText("🔊 Speaker").performClick()
        // Asking for the speaker with no such device leaves the output on the earpiece.
        assertEquals("earpiece", Calls.callOutput.value)
        // A muted mic stays off through hold and back.
        rule.onNodeWithText("🎙 Mute").performClick()
        rule.onNodeWithText("⏸ Hold").performClick()
        rule.onNodeWithText("⏸ On hold").performClick()
        // Mute, then hold and resume: the local audio track stays disabled.
        assertFalse((Calls.callCtl.field("localAudio") as AudioTrack).enabled())
        rule.onNodeWithText("✕").performClick()
        wait { b.pump(); "end" in b.seen && Calls.callState.value == "idle" }
        // A call under a minute is logged starting with a zero minute count.
        assertTrue(logged("📞 Call 0:"))
        wait { !keptOn() }
        assertFalse(SuchiService.callActive)
    }

    @Test fun videoCallWithCameraSwapsViews() {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        // One front-facing camera, id 0, gives the video call a source.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", chars)
        service = setupPhone(rule, "alice")
        val b = Peer("bob")
        openChat(rule, b.id)
        rule.onNodeWithContentDescription("video call").performClick()
        wait { b.pump(); b.up == 1 && Calls.callState.value == "connected" }
        wait { Calls.callCtl.hasRemoteVideo() && Calls.callCtl.hasLocalVideo() }
        assertTrue(Calls.callVideo.value)
        rule.onNodeWithTag("remoteVideo").performClick()
        wait { Calls.callCtl.field("swapped") == true }
        // The track objects are taken before hanging up so their sink sets can still be checked
        // afterwards.
        val tracks = listOf("localVideo", "remoteVideo").map { Calls.callCtl.field(it)!! }
        rule.onNodeWithText("✕").performClick()
        wait { b.pump(); "end" in b.seen }
        // Hanging up took both views off the tracks.
        assertTrue(tracks.all { (it.field("sinks") as Set<*>).isEmpty() })
    }

    @Test fun hangingUpStopsTheCameraRetries() {
        service = setupPhone(rule, "alice")
        val b = Peer("bob")
        openChat(rule, b.id)
        // No camera here: the call retries it, and the user hangs up meanwhile.
        rule.onNodeWithContentDescription("video call").performClick()
        wait { Calls.callCtl.pc != null }
        rule.onNodeWithText("✕").performClick()
        // Seven seconds of main-looper time lets any scheduled camera retry run; the connection
        // must stay null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals(null, Calls.callCtl.pc)
    }

    @Test fun groupCallConnectsEveryPair() {
        service = setupPhone(rule, "alice")
        val b = Peer("bob"); val c = Peer("carol")
        // Sets the group directly, listing all three phones.
        ChatHub.groups.value = listOf(SuchiGroup(GID, "Trio", listOf(a, b.id, c.id)))
        var ready = 0
        // Carol's phone has no camera: her video join goes on by voice after the retries.
        c.gc.join(true) { ready++ }
        b.gc.join(false) { ready++ }
        // Each round advances the main looper 700 ms so Carol's camera retries run out and her
        // join finishes by voice.
        wait { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700)); ready == 2 }
        // Bob starts the group call; Carol answers him, the app rings, joins and offers to Carol.
        // Carol takes Bob's offer first, so the bundle the app fetches for her holds her next prekey.
        b.gc.makeOfferTo(c.id)
        wait { c.pump(); "goffer" in c.seen }
        b.gc.makeOfferTo(a)
        wait { c.pump(); Calls.callState.value == "ringing" }
        rule.onNodeWithText("Accept").performClick()
        // A full mesh: each of the three controllers must reach CONNECTED with both others.
        wait { b.pump(); c.pump(); linked(Calls.groupCtl, b.id, c.id) && linked(b.gc, a, c.id) && linked(c.gc, a, b.id) }
        assertEquals("connected", Calls.callState.value)
        // The member list holds the two other phones, not alice.
        wait { Calls.groupCallMembers.value.size == 2 }
        rule.onNodeWithText(c.id).assertExists()       // Carol's tile
        rule.onNodeWithText("✕").performClick()
        wait { b.pump(); c.pump(); "gleave" in b.seen && "gleave" in c.seen }
        // The peers' group controllers belong to the test, so it leaves them itself; teardown only
        // hangs up alice.
        b.gc.leaveAll(); c.gc.leaveAll()
    }

    @Test fun autoDeclineIntentDeclines() {
        service = setupPhone(rule, "alice")
        val b = Peer("bob")
        b.call()
        wait { Calls.callState.value == "ringing" }
        // ring adds Answer first, so the second action is Decline.
        val ring = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(SuchiService.RING_ID)
        val decline = shadowOf(ring.actions[1].actionIntent).savedIntent
        // The app is away (and locks); the notification's Decline reaches the singleTask activity.
        val act = rule.activity
        // CREATED sends the activity to the background before the intent arrives, as with a tap
        // from the notification.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
            .apply { isAccessible = true }.invoke(act, decline)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // The decline is not acted on while the app is locked; the call rings until unlock.
        assertEquals("ringing", Calls.callState.value)
        unlock(rule)
        wait { b.pump(); "decline" in b.seen && Calls.callState.value == "idle" }
        assertTrue(logged("📞 Declined call"))
    }

    @Test fun iceIsHeldUntilTheRemoteDescription() {
        val x = CallController(app); val y = CallController(app)
        val xIce = mutableListOf<Triple<String, String, Int>>(); val yIce = mutableListOf<Triple<String, String, Int>>()
        var offer = ""; var answer = ""; var up = 0
        x.onIce = { s, m, i -> xIce += Triple(s, m, i) }; y.onIce = { s, m, i -> yIce += Triple(s, m, i) }
        x.onConnected = { up++ }; y.onConnected = { up++ }
        x.startOutgoing(false) { offer = it }
        // Waits for the offer and the first candidate before passing it on.
        wait { offer != "" && xIce.size == 1 }
        xIce[0].let { (s, m, i) -> y.addIce(s, m, i) }       // before y has a connection: held
        y.acceptOffer(offer, false) { answer = it }
        wait { answer != "" && yIce.size == 1 }
        yIce[0].let { (s, m, i) -> x.addIce(s, m, i) }       // before x has the answer: held
        // No remote description yet, so the candidate given to x was held, not applied.
        assertEquals(null, x.pc!!.remoteDescription)
        x.onAnswerReceived(answer)
        wait { up == 2 }
        x.hangup(); y.hangup()
    }

    @Test fun outputFallsBackToFalseWithoutADevice() {
        val x = CallController(app)
        // Fails before any call has set up audio.
        assertFalse(x.setOutput("speaker"))                   // no call audio yet
        var offer = ""
        x.startOutgoing(false) { offer = it }
        wait { offer != "" }
        assertFalse(x.setOutput("speaker"))
        assertFalse(x.setOutput("bluetooth"))
        assertFalse(x.hasBluetooth())
        // The earpiece is the only output that succeeds without an extra device.
        assertTrue(x.setOutput("earpiece"))
        x.hangup()
    }


    /**
     * The group id shared by the Peers' signal tags and the group set in the test.
     */
    companion object { const val GID = "g-trio" }
}
