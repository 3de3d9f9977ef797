package com.example.suchi

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import relay.RelayServer

// Each test JVM runs its own relay stand-in on a free port of this machine.
val relayPort = java.net.ServerSocket(0).use { it.localPort }
val LOCAL = "127.0.0.1:$relayPort"
typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/** A second phone in the same process: its own prefs, SuchiDevice and relay registration. */
class OtherPhone(name: String) {
    val prefs = ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("phone_$name", 0)
    val device = SuchiDevice.loadOrCreate(prefs)
    val id = "@$name#${(1000..9999).random()}"
    val key = "key-$name"

    init { check(Net.register(LOCAL, id, key, device.bundleJson())) }

    fun send(to: String, payload: JSONObject) {
        val ct = device.encryptTo(to, Net.fetchBundle(LOCAL, to)!!, payload.toString())
        check(Net.send(LOCAL, id, to, ct))
    }

    fun text(to: String, text: String, extra: JSONObject = JSONObject()) =
        send(to, extra.put("id", "m${System.nanoTime()}").put("kind", "text").put("text", text))

    /** Everything queued for this phone, decrypted. */
    fun receive(): List<Pair<String, JSONObject>> = Net.poll(LOCAL, id, key).map { (from, ct) ->
        from to JSONObject(device.decryptIncoming(from, ct)).also {
            if (device.currentPreKeyConsumed()) { device.rotate(); Net.register(LOCAL, id, key, device.bundleJson()) }
        }
    }
}

/** Waits for work on other threads: the main looper runs what they post (waitUntil does not). */
fun AppRule.await(ms: Long = 10_000, cond: () -> Boolean) {
    val end = System.nanoTime() + ms * 1_000_000
    while (true) {
        waitForIdle()
        if (cond()) return
        check(System.nanoTime() < end) { "condition not met in $ms ms" }
        Thread.sleep(20)
    }
}

/** The host's part before a start: the relay stand-in runs and the app's server setting points here. */
fun hostSetup(rule: AppRule) {
    RelayServer.start(relayPort)
    rule.activity.prefs.edit().putString("server_ip", LOCAL).commit()
}

/** Sets the PIN 1234 and unlocks from the calculator. */
fun unlock(rule: AppRule) {
    rule.activity.prefs.edit().putString("pin", "1234").commit()
    for (k in listOf("1", "2", "3", "4", "=")) rule.onNodeWithText(k).performClick()
    rule.waitForIdle()
}

/** Unlocks, takes an ID and starts SuchiService as the OS would. */
fun setupPhone(rule: AppRule, name: String): ServiceController<SuchiService> {
    hostSetup(rule)
    unlock(rule)
    rule.onNode(hasSetTextAction()).performTextInput(name)
    rule.onNodeWithText("Start Chat 🔐").performClick()
    rule.await { ChatHub.me.value.isNotEmpty() }
    return Robolectric.buildService(SuchiService::class.java).create()
}

/** Waits until a text shows on the screen. */
fun AppRule.shows(text: String) = await { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/** Waits until the other phone has received something, and returns it decrypted. */
fun AppRule.nextFor(p: OtherPhone): List<Pair<String, JSONObject>> {
    var got = emptyList<Pair<String, JSONObject>>()
    await { got = p.receive(); got.isNotEmpty() }
    return got
}

/** Adds a contact and opens the chat with it. */
fun openChat(rule: AppRule, id: String) {
    addContact(rule, id)
    rule.onNodeWithText(id).performClick()
}

/** Types a message in the open chat and sends it. */
fun sendText(rule: AppRule, text: String) {
    rule.onNode(hasSetTextAction()).performTextInput(text)
    rule.onNodeWithText("➤").performClick()
}

fun addContact(rule: AppRule, id: String) {
    rule.onNode(hasSetTextAction()).performTextInput(id)
    rule.onNodeWithText("➕").performClick()
    rule.await { id in ChatHub.contacts.value || ChatHub.statusHint.value.contains(id) }
}
