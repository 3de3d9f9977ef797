/*
 * Drives MainActivity as alice through the Compose test rule while OtherPhone instances act as her
 * contacts through the relay. Each test starts alice's service with setupPhone, acts through the
 * UI, and checks both the screen and what the other phone receives or the relay stores. The
 * controller is kept so the teardown can destroy the service and stop its poll loop.
 */
package com.example.suchi

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import relay.RelayServer

@RunWith(RobolectricTestRunner::class)
class ActionsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private var service: ServiceController<SuchiService>? = null

    @After fun stop() { service?.destroy() }

    /** Alice's chat with bob, holding one message from him. */
    private fun chatWithMessageFrom(bob: OtherPhone, text: String) {
        openChat(rule, bob.id)
        bob.text(ChatHub.myId(), text)
        rule.shows(text)
    }

    /**
     * The index counts only this chat's messages that are not unsent, matching them to the ⋮
     * buttons in the same order; the menu entry is then clicked by its text.
     */
    private fun menuOf(text: String, action: String) {
        val i = ChatHub.messages.value.filter { it.peer == ChatHub.partnerId.value && !it.unsent }.indexOfFirst { it.text == text }
        rule.onAllNodesWithText("\u22ee")[i].performClick()
        rule.onNodeWithText(action).performClick()
    }

    @Test fun deleteForEveryoneLeavesTombstoneOnBothPhones() {
        service = setupPhone(rule, "alice")
        val bob = OtherPhone("bob")
        chatWithMessageFrom(bob, "oops from bob")
        // The only message so far is bob's, so the first entry's id is the one he unsends.
        bob.send(ChatHub.myId(), JSONObject().put("kind", "unsend").put("id", ChatHub.messages.value[0].id))
        rule.shows("🚫 message unsent")
        sendText(rule, "oops from alice")
        menuOf("oops from alice", "🗑 Delete")
        rule.onNodeWithText("🚫 Delete for everyone").performClick()
        // Two tombstones: bob's unsent message and alice's deleted one.
        assertEquals(2, rule.onAllNodesWithText("🚫 message unsent").fetchSemanticsNodes().size)
        val sent = ChatHub.messages.value.first { it.mine }.id
        var got = emptyList<JSONObject>()
        // Batches are added up across rounds, so an unsend taken in an earlier round still counts.
        rule.await { got = got + bob.receive().map { it.second }; got.any { it.optString("kind") == "unsend" } }
        assertEquals(sent, got.first { it.optString("kind") == "unsend" }.getString("id"))
        // Delete ALL empties the chat on both phones.
        rule.onAllNodesWithText("🚫 message unsent")[0].performTouchInput { longClick() }
        rule.onNodeWithText("🗑 Delete").performClick()
        rule.onNodeWithText("🧹 Delete ALL — BOTH phones").performClick()
        assertTrue(ChatHub.messages.value.none { it.peer == bob.id })
        rule.await { bob.receive().any { it.second.optString("kind") == "clear" } }
    }

    @Test fun blockDropsMessagesAndReportReachesRelay() {
        service = setupPhone(rule, "alice")
        val bob = OtherPhone("bob")
        chatWithMessageFrom(bob, "buy now")
        menuOf("buy now", "🚩 Report")
        // Waits until the relay has stored a report naming bob as sender with the reported text.
        rule.await { RelayServer.start(relayPort).reports().any { it.sender() == bob.id && it.text() == "buy now" } }
        menuOf("buy now", "🚫 Block")
        rule.onNodeWithText("🚫 Blocked").assertExists()
        bob.text(ChatHub.myId(), "spam")
        // The service polls about once a second, so 2.5 seconds leaves at least two rounds in
        // which a blocked message could have shown up.
        Thread.sleep(2500)
        rule.waitForIdle()
        rule.onNodeWithText("spam").assertDoesNotExist()
        rule.onNodeWithText("Unblock").performClick()
        bob.text(ChatHub.myId(), "welcome back")
        rule.shows("welcome back")
    }

    @Test fun groupMessageReachesEachMemberWithSenderName() {
        service = setupPhone(rule, "alice")
        val bob = OtherPhone("bob")
        val carol = OtherPhone("carol")
        addContact(rule, bob.id)
        addContact(rule, carol.id)
        rule.onNodeWithText("👨\u200D👩\u200D👧 New group").performClick()
        rule.onNode(hasSetTextAction() and hasText("Group name")).performTextInput("team")
        // The first two toggles pick bob and carol as members.
        rule.onAllNodes(isToggleable()).apply { get(0).performClick(); get(1).performClick() }
        rule.onNodeWithText("Create").performClick()
        rule.onNodeWithText("👥 team").performClick()
        sendText(rule, "hi team")
        val group = ChatHub.groups.value.single()
        for (p in listOf(bob, carol)) {
            val got = rule.nextFor(p).map { it.second }
            assertEquals(group.id to "hi team", got[0].getString("groupId") to got[0].getString("text"))
            // The members list counts alice too: alice, bob and carol.
            assertEquals(3, got[0].getJSONArray("members").length())
        }
        // A message carrying groupId and groupName is shown in the group chat, with the sender's
        // id as its name.
        carol.text(ChatHub.myId(), "hi from carol", JSONObject().put("groupId", group.id).put("groupName", "team"))
        rule.shows("hi from carol")
        rule.onNodeWithText(carol.id).assertExists()
    }

    @Test fun wipeLeavesNoPinAndNoId() {
        service = setupPhone(rule, "alice")
        rule.onNodeWithText("🧨 Wipe").performClick()
        rule.onNodeWithText("Wipe everything?").assertExists()
        rule.onNodeWithText("Destroy").performClick()
        val prefs = rule.activity.prefs
        assertFalse(prefs.contains("pin") || prefs.contains("my_id") || prefs.contains("id_keypair"))
        // Wiping removes the PIN and identity keys but keeps the first-run time.
        assertTrue(prefs.getLong("first_run_ts", 0) > 0)
        rule.onNodeWithText("=").assertExists()
    }
}
