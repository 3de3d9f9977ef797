package com.example.suchi

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import org.json.JSONArray
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.fingerprint.NumericFingerprintGenerator
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The chat's state for the whole process: the screens and SuchiService's receive loop share it.
 * Everything here is read and written on the main thread; relay calls run on [io].
 */
object ChatHub {
    const val DEFAULT_SERVER = "203.0.113.10"
    val handler = Handler(Looper.getMainLooper())
    val io = Executors.newSingleThreadExecutor()
    lateinit var prefs: SharedPreferences
    lateinit var appCtx: Context

    val me = mutableStateOf("")
    val device = mutableStateOf<SuchiDevice?>(null)
    val online = mutableStateOf(false)
    val serverIp = mutableStateOf<String?>(null)
    val messages = mutableStateOf<List<ChatMsg>>(emptyList())
    val contacts = mutableStateOf<List<String>>(emptyList())
    val groups = mutableStateOf<List<SuchiGroup>>(emptyList())
    val blocked = mutableStateOf<Set<String>>(emptySet())
    // Contacts whose identity key differs from the one pinned when first seen.
    val keyWarnings = mutableStateMapOf<String, Boolean>()
    val partnerId = mutableStateOf<String?>(null)
    val statusHint = mutableStateOf("")
    val tick = mutableLongStateOf(System.currentTimeMillis())
    private val bundles = HashMap<String, JSONObject>()

    fun myId(): String = me.value

    /** Loads the stored chat; called by MainActivity's screens and by SuchiService. */
    fun init(context: Context) {
        if (::appCtx.isInitialized && appCtx === context.applicationContext) return
        appCtx = context.applicationContext
        device.value = null
        partnerId.value = null
        keyWarnings.clear()
        prefs = appCtx.getSharedPreferences("suchi_vault", Context.MODE_PRIVATE)
        reload()
    }

    fun reload() {
        me.value = prefs.getString("my_id", "") ?: ""
        serverIp.value = prefs.getString("server_ip", DEFAULT_SERVER)
        contacts.value = strings(prefs.getString("contacts", "[]"))
        blocked.value = strings(prefs.getString("blocked", "[]")).toSet()
        groups.value = JSONArray(prefs.getString("groups", "[]")).let { a ->
            (0 until a.length()).map { groupOf(a.getJSONObject(it)) }
        }
        val now = System.currentTimeMillis()
        messages.value = prefs.all.keys.filter { it.startsWith("chat_") }.flatMap { k ->
            JSONArray(prefs.getString(k, "[]")).let { a -> (0 until a.length()).map { msgOf(a.getJSONObject(it)) } }
        }.filter { it.expiresAt == 0L || it.expiresAt > now }
        if (myId().isNotEmpty() && device.value == null) device.value = SuchiDevice.loadOrCreate(prefs)
    }

    private fun strings(json: String?): List<String> =
        JSONArray(json ?: "[]").let { a -> (0 until a.length()).map { a.getString(it) } }

    private fun groupOf(o: JSONObject) =
        SuchiGroup(o.getString("groupId"), o.optString("groupName"), strings(o.optJSONArray("members")?.toString()))

    private fun msgOf(o: JSONObject) = ChatMsg(o.getString("id"), o.optString("from"), o.optString("text"),
        o.optBoolean("mine"), o.optBoolean("unsent"), o.optLong("expiresAt"), o.optString("kind", "text"),
        o.optString("mediaPath"), o.optString("groupId"), o.optString("peer"))

    private fun json(m: ChatMsg) = JSONObject().put("id", m.id).put("from", m.from).put("text", m.text)
        .put("mine", m.mine).put("unsent", m.unsent).put("expiresAt", m.expiresAt).put("kind", m.kind)
        .put("mediaPath", m.mediaPath).put("groupId", m.groupId).put("peer", m.peer)

    /** Replaces the message list and stores each chat under chat_<peer>. */
    fun setMessages(list: List<ChatMsg>) {
        messages.value = list
        val e = prefs.edit()
        prefs.all.keys.filter { it.startsWith("chat_") }.forEach { e.remove(it) }
        list.groupBy { it.peer }.forEach { (peer, ms) -> e.putString("chat_$peer", JSONArray(ms.map { json(it) }).toString()) }
        e.apply()
    }

    fun saveLists() {
        prefs.edit().putString("contacts", JSONArray(contacts.value).toString())
            .putString("blocked", JSONArray(blocked.value.toList()).toString())
            .putString("groups", JSONArray(groups.value.map {
                JSONObject().put("groupId", it.id).put("groupName", it.name).put("members", JSONArray(it.members))
            }).toString()).apply()
    }

    /** Runs [work] on the relay thread and [done] with its result on the main thread. */
    fun <T> relay(work: (String) -> T, done: (T?) -> Unit = {}) {
        val ip = serverIp.value ?: DEFAULT_SERVER
        io.execute {
            val r = reach { work(ip) }
            handler.post { done(r) }
        }
    }

    /** Runs one relay exchange on this thread; its outcome marks the relay online or offline. */
    private fun <T> reach(work: () -> T): T? = try { work().also { handler.post { online.value = true } } } catch (_: Exception) {
        handler.post { online.value = false }; null
    }

    /** Fetches a bundle and compares its identity key with the one pinned for that ID (relay thread). */
    fun fetchBundle(ip: String, id: String): JSONObject? {
        val b = Net.fetchBundle(ip, id) ?: return null
        val key = b.getString("identity")
        val pinned = prefs.getString("pin_$id", null)
        if (pinned == null) prefs.edit().putString("pin_$id", key).apply()
        else if (pinned != key) handler.post { keyWarnings[id] = true }
        synchronized(bundles) { bundles[id] = b }
        return b
    }

    /** Encrypts the payload for one ID and hands it to the relay (relay thread). */
    fun sendTo(ip: String, to: String, payload: JSONObject): Boolean {
        val dev = device.value ?: return false
        val b = synchronized(bundles) { bundles[to] } ?: fetchBundle(ip, to) ?: return false
        return Net.send(ip, myId(), to, dev.encryptTo(to, b, payload.toString()))
    }

    /** Sends a payload to a contact, or to each member of the group [peer] names. */
    fun deliver(peer: String, payload: JSONObject) {
        val g = groups.value.firstOrNull { it.id == peer }
        if (g != null) payload.put("groupId", g.id).put("groupName", g.name).put("members", JSONArray(g.members))
        val to = g?.members?.filter { it != myId() } ?: listOf(peer)
        relay({ ip -> to.map { sendTo(ip, it, payload) }.all { it } }) { ok ->
            if (ok != true) statusHint.value = "Not delivered — relay offline"
        }
    }

    /** Sends a chat message of any kind; the sender's bubble shows at once. */
    fun sendMessage(peer: String, kind: String, text: String, media: ByteArray? = null, timerSecs: Int = timerOf(peer)) {
        val id = UUID.randomUUID().toString()
        val exp = expiry(timerSecs)
        val path = media?.let { saveMedia(id, kind, it) } ?: ""
        val group = groups.value.any { it.id == peer }
        setMessages(messages.value + ChatMsg(id, myId(), text, true, false, exp, kind, path, if (group) peer else "", peer))
        val p = JSONObject().put("id", id).put("kind", kind).put("text", text).put("expiresAt", exp)
        media?.let { p.put("media", Net.b64(it)) }
        deliver(peer, p)
    }

    fun timerOf(peer: String) = prefs.getInt("timer_$peer", 0)

    /** When a message sent now with the chat's timer expires; 0 when the timer is off. */
    fun expiry(timerSecs: Int) = if (timerSecs > 0) System.currentTimeMillis() + timerSecs * 1000L else 0L

    fun mediaDir(): File = File(appCtx.filesDir, "media").apply { mkdirs() }

    fun saveMedia(id: String, kind: String, bytes: ByteArray): String =
        File(mediaDir(), id + if (kind == "voice") ".m4a" else ".jpg").apply { writeBytes(bytes) }.path

    /** One polling round of the receive loop (relay thread): decrypts and hands each payload on. */
    fun pollOnce() {
        val me = myId()
        val dev = device.value ?: return
        if (me.isEmpty()) return
        val ip = serverIp.value ?: DEFAULT_SERVER
        val got = reach { Net.poll(ip, me, relayKey()) } ?: return
        for ((from, ct) in got) {
            val text = dev.decryptIncoming(from, ct)
            // A consumed prekey is replaced, and the new bundle published.
            if (dev.currentPreKeyConsumed()) {
                dev.rotate()
                try { Net.register(ip, me, relayKey(), dev.bundleJson()) } catch (_: Exception) {}
            }
            handler.post { receive(from, text) }
        }
    }

    fun relayKey(): String = prefs.getString("relay_key", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("relay_key", it).apply() }

    /** Handles one decrypted payload (main thread). */
    fun receive(from: String, text: String) {
        if (from in blocked.value) return
        val p = try { JSONObject(text) } catch (_: Exception) { JSONObject().put("id", UUID.randomUUID().toString()).put("text", text) }
        if (p.has("suchi_call")) { Calls.onSignal(from, p); return }
        val gid = p.optString("groupId")
        if (gid.isNotEmpty()) knowGroup(p)
        else if (from !in contacts.value) { contacts.value = contacts.value + from; saveLists() }
        val peer = gid.ifEmpty { from }
        when (val kind = p.optString("kind", "text")) {
            "unsend" -> setMessages(messages.value.map { if (it.id == p.getString("id")) it.copy(unsent = true) else it })
            "clear" -> setMessages(messages.value.filter { it.peer != peer })
            else -> {
                val id = p.getString("id")
                val path = if (p.has("media")) saveMedia(id, kind, Net.unb64(p.getString("media"))) else ""
                setMessages(messages.value + ChatMsg(id, from, p.optString("text"), false, false,
                    p.optLong("expiresAt"), kind, path, gid, peer))
                SuchiService.notifyMessage(peer)
            }
        }
    }

    /** Adds the group a payload names (groupId, groupName, members) when this phone has not heard of it. */
    fun knowGroup(p: JSONObject) {
        val gid = p.optString("groupId")
        if (gid.isEmpty() || groups.value.any { it.id == gid }) return
        groups.value = groups.value + groupOf(p)
        saveLists()
    }

    /**
     * Gives this phone its ID (@name#NNNN) and keys and publishes its bundle; a taken ID is tried
     * again with other digits.
     */
    fun createIdentity(name: String) {
        if (name.isBlank()) return
        val dev = device.value ?: SuchiDevice.loadOrCreate(prefs).also { device.value = it }
        val bundle = dev.bundleJson()
        relay({ ip ->
            var id: String? = null
            for (i in 0 until 20) {
                val c = "@${name.trim()}#${(1000..9999).random()}"
                if (Net.register(ip, c, relayKey(), bundle)) { id = c; break }
            }
            id
        }) { id ->
            if (id == null) statusHint.value = "Relay offline — try again"
            else { prefs.edit().putString("my_id", id).apply(); me.value = id }
        }
    }

    /** Adds a contact once the relay knows the ID. */
    fun addContact(id: String) {
        val c = id.trim()
        if (c.isEmpty() || c == myId()) return
        relay({ ip -> fetchBundle(ip, c) }) { b ->
            if (b == null) statusHint.value = "Unknown ID: $c"
            else if (c !in contacts.value) { contacts.value = contacts.value + c; saveLists(); statusHint.value = "" }
        }
    }

    /** The safety number both phones compute from the two identity keys. */
    fun safetyNumber(peer: String): String {
        val mine = device.value?.identity?.publicKey ?: return ""
        val theirs = IdentityKey(Net.unb64(prefs.getString("pin_$peer", null) ?: return ""))
        return NumericFingerprintGenerator(5200).createFor(2, myId().toByteArray(), mine, peer.toByteArray(), theirs)
            .displayableFingerprint.displayText
    }

    /** Erases PIN, keys, ID, contacts, chats and media; the trial clock stays. */
    fun wipe() {
        val first = prefs.getLong("first_run_ts", 0L)
        prefs.edit().clear().putLong("first_run_ts", first).commit()
        mediaDir().deleteRecursively()
        device.value = null
        keyWarnings.clear()
        synchronized(bundles) { bundles.clear() }
        partnerId.value = null
        reload()
    }

    /** Drops expired messages on this phone; called every second while the chat shows. */
    fun expire(now: Long) {
        tick.longValue = now
        if (messages.value.any { it.expiresAt in 1..now }) setMessages(messages.value.filter { it.expiresAt == 0L || it.expiresAt > now })
    }
}
