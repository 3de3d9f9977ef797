/*
 * Robolectric tests that drive MainActivity's Compose screens as alice against the local relay,
 * with OtherPhone objects acting as peers in the same process. Most tests start with setupPhone,
 * which unlocks, takes an ID and creates SuchiService, and keep its controller in service so the
 * @After hook destroys it. Results are read from ChatHub state, the activity's prefs, and what the
 * relay queues for the peer, which the peer decrypts with its own SuchiDevice. The last test uses
 * SuchiDevice alone, with no screen.
 */
package com.example.suchi

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import androidx.lifecycle.Lifecycle
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private var service: ServiceController<SuchiService>? = null

    @After fun stop() { service?.destroy() }

    @Test fun identityIsRegisteredAtTheRelay() {
        service = setupPhone(rule, "alice")
        val me = rule.activity.prefs.getString("my_id", "")!!
        // The ID is @, the name, # and exactly four digits: @alice#0427 matches, but @alice#42
        // does not.
        assertTrue(me.matches(Regex("@alice#\\d{4}")))
        // The identity key the relay serves for this ID equals the local device's, so registration
        // uploaded this device's bundle.
        assertEquals(ChatHub.device.value!!.bundleJson().getString("identity"), Net.fetchBundle(LOCAL, me)!!.getString("identity"))
        rule.onNodeWithText(me).assertExists()
    }

    @Test fun unknownIdIsNotAddedKnownIdIs() {
        service = setupPhone(rule, "alice")
        // Nobody registered this ID, so addContact stops waiting once statusHint mentions it
        // rather than when contacts holds it.
        addContact(rule, "@nobody#0000")
        rule.onNodeWithText("Unknown ID: @nobody#0000").assertExists()
        val bob = OtherPhone("bob")
        addContact(rule, bob.id)
        // Exactly one entry: the unknown ID from before was never added.
        assertEquals(listOf(bob.id), ChatHub.contacts.value)
        rule.onNodeWithText(bob.id).assertExists()
    }

    @Test fun textGoesBothWaysEncrypted() {
        service = setupPhone(rule, "alice")
        val bob = OtherPhone("bob")
        openChat(rule, bob.id)
        sendText(rule, "hi bob")
        rule.onNodeWithText("hi bob").assertExists()
        // Waits for ChatHub to report online before polling bob's relay queue.
        rule.await { ChatHub.online.value }
        val got = rule.nextFor(bob)
        // The first delivered pair is compared as a whole: the sender must be alice's ID and the
        // decrypted payload's text must match.
        assertEquals(ChatHub.myId() to "hi bob", got[0].first to got[0].second.getString("text"))
        // Bob encrypts to alice's bundle fetched from the relay, and shows keeps polling until the
        // reply is on screen.
        bob.text(ChatHub.myId(), "hi alice")
        rule.shows("hi alice")
        // The chat survives a restart.
        val stored = rule.activity.prefs.getString("chat_${bob.id}", "")!!
        assertTrue(stored.contains("hi bob") && stored.contains("hi alice"))
    }

    @Test fun timedMessageCountsDownAndDisappears() {
        service = setupPhone(rule, "alice")
        val bob = OtherPhone("bob")
        openChat(rule, bob.id)
        // Opens the chat options and picks the 10-second timer.
        rule.onNodeWithText("⋯ options").performClick()
        rule.onNodeWithText("○ 10 s").performClick()
        sendText(rule, "soon gone")
        rule.onNodeWithText("soon gone").assertExists()
        rule.onNode(hasText("💣", substring = true)).assertExists()
        // The payload bob receives carries a positive expiresAt timestamp.
        assertTrue(rule.nextFor(bob)[0].second.getLong("expiresAt") > 0)
        // The chat ticks each second of its clock; the message expires by the wall clock.
        rule.await(20_000) { rule.mainClock.advanceTimeBy(1000); rule.onAllNodes(hasText("soon gone")).fetchSemanticsNodes().isEmpty() }
        // The expired message is removed from the stored history too.
        assertFalse(rule.activity.prefs.getString("chat_${bob.id}", "")!!.contains("soon gone"))
    }

    @Test fun changedIdentityKeyIsWarned() {
        service = setupPhone(rule, "alice")
        val bob = OtherPhone("bob")
        openChat(rule, bob.id)
        // Bob's ID now answers with another identity key.
        val other = SuchiDevice.loadOrCreate(ApplicationProvider.getApplicationContext<android.app.Application>().getSharedPreferences("bob2", 0))
        // Re-registers bob's ID, using bob's own key, with that other bundle.
        Net.register(LOCAL, bob.id, bob.key, other.bundleJson())
        rule.onNodeWithText("←").performClick()
        // Leaving and reopening the chat; after this the warning flag for bob's ID must become
        // true.
        rule.onNodeWithText(bob.id).performClick()
        rule.await { ChatHub.keyWarnings[bob.id] == true }
        rule.onNode(hasText("security key changed", substring = true)).assertExists()
    }

    @Test fun messageWhileAwayNotifiesAndItsTapOpensThatChat() {
        service = setupPhone(rule, "alice")
        val bob = OtherPhone("bob")
        addContact(rule, bob.id)
        // CREATED stops the activity, so the app is away when bob's message arrives.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        bob.text(ChatHub.myId(), "while away")
        val nm = shadowOf(rule.activity.getSystemService(NotificationManager::class.java))
        rule.await { nm.allNotifications.isNotEmpty() }
        // Bob's prekey message consumed Alice's prekey: she rotated and published the next one.
        assertEquals(3, Net.fetchBundle(LOCAL, ChatHub.myId())!!.getInt("preKeyId"))
        // The Intent saved in the notification's PendingIntent is what a tap would deliver.
        val tap = shadowOf(nm.allNotifications[0].contentIntent).savedIntent
        // onNewIntent is protected, so it is reached by reflection.
        ReflectionHelpers.callInstanceMethod<Unit>(rule.activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, tap))
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Coming back to the front shows the calculator again, so the PIN is entered before the
        // chat can be checked.
        unlock(rule)
        rule.onNodeWithText("while away").assertExists()
        assertEquals(bob.id, ChatHub.partnerId.value)
    }

    @Test fun deviceReloadKeepsSessionsAndRotates() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        val a = ctx.getSharedPreferences("a", 0)
        val b = ctx.getSharedPreferences("b", 0)
        // Two devices on separate prefs files, so neither shares keys or sessions with the other.
        val alice = SuchiDevice.loadOrCreate(a)
        val bob = SuchiDevice.loadOrCreate(b)
        assertFalse(bob.currentPreKeyConsumed())
        // Alice's first message is built from bob's bundle and uses up bob's current prekey.
        val ct = alice.encryptTo("bob", bob.bundleJson(), "one")
        assertEquals("one", bob.decryptIncoming("alice", ct))
        assertTrue(bob.currentPreKeyConsumed())
        // The consumed prekey is not saved for a reload to restore.
        assertFalse(JSONObject(b.getString("prekeys", "{}")!!).has("2"))
        // A reloaded device keeps its identity and its ratchet sessions.
        val bob2 = SuchiDevice.loadOrCreate(b)
        assertEquals("loaded", b.getString("key_event", ""))
        // Alice's second message still decrypts on the reloaded device, so its ratchet session
        // with alice was restored from prefs.
        assertEquals("two", bob2.decryptIncoming("alice", alice.encryptTo("bob", bob.bundleJson(), "two")))
        // Rotation keeps the newest 20 prekeys.
        repeat(25) { bob2.rotate() }
        assertEquals(20, JSONObject(b.getString("prekeys", "{}")!!).length())
        // The bundle was at prekey 2 before rotating, and 25 rotations bring it to 27, while only
        // 20 entries remain stored.
        assertEquals(27, bob2.bundleJson().getInt("preKeyId"))
        // An emptied map is refilled on reload.
        b.edit().putString("kyber_prekeys", "{}").commit()
        assertNotNull(SuchiDevice.loadOrCreate(b).bundleJson().getString("kemPreKey"))
        val demo = DemoSession()
        // Each DemoSession encrypt and decrypt pair returns its text, first and second in turn.
        assertEquals("first", demo.decrypt(demo.encrypt("first")))
        assertEquals("second", demo.decrypt(demo.encrypt("second")))
    }
}
