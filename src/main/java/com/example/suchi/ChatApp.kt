/*
 * Chooses which chat screen to show from ChatHub's shared state and keeps that state ticking.
 * While no ID is stored the user picks a name, while no chat is open the contacts and groups are
 * listed, and otherwise one chat is shown. Every screen reads and writes ChatHub's state holders
 * directly, so setting me or partnerId is what moves the user between screens. A launched effect
 * starts the background service, opens a chat handed over by MainActivity, then runs message
 * expiry once a second. Contact and group edits change the in-memory list first and are then
 * written with saveLists.
 */
package com.example.suchi

import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import java.util.UUID

// The messenger behind the calculator: identity, the contact list and the open chat.
@Composable
fun ChatApp(prefs: SharedPreferences, onLock: () -> Unit) {
    val context = LocalContext.current
    // Runs on every recomposition; init returns early when it already holds this application
    // context, so stored state is loaded once and not reset by redraws.
    ChatHub.init(context)
    LaunchedEffect(Unit) {
        // The receive loop lives in SuchiService.
        context.startService(Intent(context, SuchiService::class.java))
        // The pending peer is read and reset to empty in one step, so a chat requested from
        // outside opens once; an empty value leaves partnerId untouched.
        MainActivity.pendingOpenPeer.getAndSet("").let { if (it.isNotEmpty()) ChatHub.partnerId.value = it }
        Calls.handleLaunchIntents()
        // Runs until ChatApp leaves the composition, because delay is cancelled with the effect.
        // Each pass updates ChatHub.tick and drops messages whose expiresAt lies between 1 and
        // now; a message sent at t with a 10 s timer goes on the first tick at or after t + 10000
        // ms.
        while (true) { ChatHub.expire(System.currentTimeMillis()); delay(1000) }
    }
    Box(Modifier.fillMaxSize()) {
        // An empty ID is checked first, so no list or chat is reachable until createIdentity
        // stores one. A non-null partnerId, either a contact ID or a group UUID, selects the chat
        // screen.
        when {
            ChatHub.me.value.isEmpty() -> IdentityScreen()
            ChatHub.partnerId.value == null -> ContactList(onLock)
            else -> ChatScreen(prefs, ChatHub.partnerId.value!!)
        }
        // Drawn last inside the Box, so it sits above whichever screen is showing.
        CallOverlay()
    }
}

@Composable
private fun IdentityScreen() {
    val name = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Only letters and digits survive, so typing "ann-marie 2" leaves "annmarie2", and the
        // relay ID built from it has the form @annmarie2#NNNN.
        OutlinedTextField(name.value, { name.value = it.filter { c -> c.isLetterOrDigit() } }, label = ComposableSingletons.myNameLabel, singleLine = true)
        // createIdentity ignores a blank name; if all 20 random four-digit tries fail, the status
        // line below reports the relay offline.
        Button(onClick = { ChatHub.createIdentity(name.value) }, content = ComposableSingletons.startChatLabel)
        Text(ChatHub.statusHint.value, color = Color(0xFFFF8A65))
    }
}

@Composable
private fun ContactList(onLock: () -> Unit) {
    val addId = remember { mutableStateOf("") }
    val removeContact = remember { mutableStateOf<String?>(null) }
    val removeGroup = remember { mutableStateOf<SuchiGroup?>(null) }
    val newGroup = remember { mutableStateOf(false) }
    val wipe = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(ChatHub.me.value, Modifier.weight(1f), color = SUCHI_TEAL, style = MaterialTheme.typography.titleMedium)
            // Reflects the last relay exchange: a successful relay call sets it true and an
            // exception sets it false.
            Text(if (ChatHub.online.value) "● online" else "○ offline", color = Color(0xFF9E9E9E))
            IconButton(onClick = onLock, content = ComposableSingletons.lockIcon)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(addId.value, { addId.value = it }, Modifier.weight(1f), label = ComposableSingletons.addIdLabel, singleLine = true)
            // The field is cleared at once, while the lookup runs on the relay thread. An unknown
            // ID is reported through statusHint, not through the field.
            IconButton(onClick = { ChatHub.addContact(addId.value); addId.value = "" }, content = ComposableSingletons.addContactIcon)
        }
        Text(ChatHub.statusHint.value, color = Color(0xFFFF8A65))
        Row {
            TextButton(onClick = { newGroup.value = true }) { ComposableSingletons.newGroupLabel() }
            TextButton(onClick = { wipe.value = true }) { Text("🧨 Wipe", color = Color(0xFFFF5252)) }
        }
        LazyColumn(Modifier.weight(1f)) {
            // Contacts and groups share one list. Both kinds of row only set partnerId, and
            // ChatScreen tells a group from a contact by matching the ID against the group list.
            items(ChatHub.contacts.value) { c ->
                Row(Modifier.fillMaxWidth().clickable { ChatHub.partnerId.value = c }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The tick comes from the flag that the safety-number dialog in ChatScreen
                    // stores after a match.
                    Text(c + if (ChatHub.prefs.getBoolean("verified_$c", false)) " ✅" else "", Modifier.weight(1f))
                    TextButton(onClick = { removeContact.value = c }, content = ComposableSingletons.removeContactIcon)
                }
            }
            items(ChatHub.groups.value) { g ->
                Row(Modifier.fillMaxWidth().clickable { ChatHub.partnerId.value = g.id }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("👥 ${g.name}", Modifier.weight(1f))
                    TextButton(onClick = { removeGroup.value = g }, content = ComposableSingletons.removeGroupIcon)
                }
            }
        }
    }
    // Confirming only removes the ID from the list; its stored messages and verified flag are
    // kept.
    removeContact.value?.let { c ->
        // The pinned key stays, so a changed key still warns after re-adding.
        AlertDialog(onDismissRequest = { removeContact.value = null }, title = { Text(c) },
            text = ComposableSingletons.removeContactText,
            confirmButton = { TextButton(onClick = { ChatHub.contacts.value = ChatHub.contacts.value - c; ChatHub.saveLists(); removeContact.value = null }, content = ComposableSingletons.removeContactConfirmLabel) },
            dismissButton = { TextButton(onClick = { removeContact.value = null }, content = ComposableSingletons.cancelRemoveContactLabel) })
    }
    // Removing a group drops it from this phone's list only. Nothing is sent to the members, and
    // its messages stay stored.
    removeGroup.value?.let { g ->
        AlertDialog(onDismissRequest = { removeGroup.value = null }, title = { Text(g.name) },
            text = ComposableSingletons.removeGroupText,
            confirmButton = { TextButton(onClick = { ChatHub.groups.value = ChatHub.groups.value - g; ChatHub.saveLists(); removeGroup.value = null }, content = ComposableSingletons.removeGroupConfirmLabel) },
            dismissButton = { TextButton(onClick = { removeGroup.value = null }, content = ComposableSingletons.cancelRemoveGroupLabel) })
    }
    if (newGroup.value) NewGroupDialog { newGroup.value = false }
    if (wipe.value) {
        // The dialog state is reset before ChatHub.wipe runs. Wipe clears every preference except
        // first_run_ts, deletes the media folder and reloads with an empty ID; onLock runs last.
        AlertDialog(onDismissRequest = { wipe.value = false }, title = ComposableSingletons.wipeTitle,
            text = ComposableSingletons.wipeText,
            confirmButton = { TextButton(onClick = { wipe.value = false; ChatHub.wipe(); onLock() }, content = ComposableSingletons.destroyLabel) },
            dismissButton = { TextButton(onClick = { wipe.value = false }, content = ComposableSingletons.cancelWipeLabel) })
    }
}

@Composable
private fun NewGroupDialog(close: () -> Unit) {
    val name = remember { mutableStateOf("") }
    val chosen = remember { mutableStateOf(setOf<String>()) }
    AlertDialog(onDismissRequest = close,
        text = {
            Column {
                OutlinedTextField(name.value, { name.value = it }, label = ComposableSingletons.groupNameLabel, singleLine = true)
                ChatHub.contacts.value.forEach { c ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Ticking adds the ID to the chosen set and unticking removes it; being a
                        // set, it holds each contact once.
                        Checkbox(c in chosen.value, { on -> chosen.value = if (on) chosen.value + c else chosen.value - c })
                        Text(c)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (name.value.isNotBlank() && chosen.value.isNotEmpty()) {
                    // Reached only with a non-blank name and at least one ticked contact;
                    // otherwise the dialog stays open. Members list this phone first, then the
                    // chosen IDs sorted, for example ["@me#1111", "@al#1234", "@bo#4821"]. The
                    // random UUID is the group ID that other phones learn from the payload.
                    ChatHub.groups.value = ChatHub.groups.value +
                        SuchiGroup(UUID.randomUUID().toString(), name.value.trim(), listOf(ChatHub.myId()) + chosen.value.sorted())
                    ChatHub.saveLists()
                    close()
                }
            }, content = ComposableSingletons.createGroupLabel)
        },
        dismissButton = { TextButton(onClick = close, content = ComposableSingletons.cancelNewGroupLabel) })
}
