/*
 * Holds one device's Signal-protocol keys and sessions, keeps them in SharedPreferences, and
 * encrypts and decrypts text per peer id. loadOrCreate either rebuilds the device from stored
 * identity, registration id, signed prekey, prekey maps and sessions, or generates and stores new
 * ones. Construction copies everything into one InMemorySignalProtocolStore that every later call
 * reads and mutates. bundleJson advertises the highest-id prekey pair, and rotate adds a new pair
 * and prunes old ones. encryptTo and decryptIncoming are synchronized, run SessionCipher on the
 * shared store and write the touched session back after each success.
 */
package com.example.suchi

import android.content.SharedPreferences
import org.json.JSONObject
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import org.signal.libsignal.protocol.state.impl.InMemorySignalProtocolStore

/**
 * The two maps are kept by reference, so rotate's additions and removals act on the same maps that
 * savePreKeys later writes out.
 */
class SuchiDevice private constructor(
    val identity: IdentityKeyPair,
    val registrationId: Int,
    private val signedRec: SignedPreKeyRecord,
    private val preKeys: MutableMap<Int, PreKeyRecord>,
    private val kybers: MutableMap<Int, KyberPreKeyRecord>,
    private val prefsRef: SharedPreferences,
) {
    val store: InMemorySignalProtocolStore =
        InMemorySignalProtocolStore(identity, registrationId)

    init {
        // The signed prekey always goes under id 1, the same id encryptTo assumes for a peer's
        // signed prekey and loadOrCreate gives a new one.
        store.storeSignedPreKey(1, signedRec)
        for ((id, rec) in preKeys) store.storePreKey(id, rec)
        for ((id, krec) in kybers) store.storeKyberPreKey(id, krec)
        // Must run after the store exists because it writes into it; saved sessions are restored
        // even for a freshly created identity.
        restoreSessions()
    }

    /**
     * Device id is fixed at 1, so a peer id alone names the session, matching the "session_" +
     * name pref key.
     */
    fun addressOf(id: String) = SignalProtocolAddress(id, 1)

    /** current highest prekey id */
    private fun currentPreKeyId(): Int = preKeys.keys.maxOrNull() ?: 1
    /**
     * With an empty map this yields 1, so the first rotate creates id 2.
     */
    private fun currentKyberId(): Int = kybers.keys.maxOrNull() ?: 1

    /**
     * Both ids are looked up with !!, so each map needs at least one entry; after rotate the two
     * ids are equal because the Kyber record reuses the prekey id.
     */
    fun bundleJson(): JSONObject {
        val id = currentPreKeyId()
        val kid = currentKyberId()
        return JSONObject()
            .put("registrationId", registrationId)
            .put("identity", Net.b64(identity.publicKey.serialize()))
            .put("preKeyId", id)
            .put("preKey", Net.b64(preKeys[id]!!.keyPair.publicKey.serialize()))
            .put("signedPreKey", Net.b64(signedRec.keyPair.publicKey.serialize()))
            .put("signedPreKeySig", Net.b64(signedRec.signature))
            // post-quantum Kyber prekey
            .put("kyberPreKeyId", kid)
            .put("kemPreKey", Net.b64(kybers[kid]!!.keyPair.publicKey.serialize()))
            .put("kemPreKeySig", Net.b64(kybers[kid]!!.signature))
    }

    /** true if the CURRENT advertised prekey is no longer in the store */
    fun currentPreKeyConsumed(): Boolean = try {
        // Any exception from loadPreKey counts as consumed, which is how a prekey removed from the
        // store during decryption shows up.
        store.loadPreKey(currentPreKeyId()); false
    } catch (_: Exception) { true }

    /** generate a fresh prekey (+kyber), advertise it, persist. */
    fun rotate() {
        // Ids only grow (max + 1), so a pruned or consumed id is not handed out again while the
        // map keeps a higher one.
        val newId = currentPreKeyId() + 1
        val pk = PreKeyRecord(newId, ECKeyPair.generate())
        preKeys[newId] = pk
        store.storePreKey(newId, pk)
        // The Kyber prekey reuses the prekey id so the two advertised ids move together.
        val kp = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
        // Signed with the identity private key, like the signed prekey, so a peer can verify it
        // against the advertised identity.
        val kSig = identity.privateKey.calculateSignature(kp.publicKey.serialize())
        val krec = KyberPreKeyRecord(newId, System.currentTimeMillis(), kp, kSig)
        kybers[newId] = krec
        store.storeKyberPreKey(newId, krec)
        // keep at most 20 of each, dropping the oldest ids
        while (preKeys.size > 20) { val old = preKeys.keys.minOrNull()!!; preKeys.remove(old); store.removePreKey(old) }
        // Example: with ids 2..22 present (21 entries), id 2 is dropped, leaving 3..22.
        while (kybers.size > 20) { val old = kybers.keys.minOrNull()!!; kybers.remove(old) }
        // Called only after both maps are updated so the saved JSON matches what bundleJson
        // advertises.
        savePreKeys()
    }

    /**
     * Rewrites both maps keyed by id text, leaving out prekeys the store has consumed; apply()
     * saves in the background.
     */
    private fun savePreKeys() {
        // Prekeys the store no longer holds are skipped, so after a reload they are absent from
        // preKeys as well.
        val pks = JSONObject(); for ((i, r) in preKeys) if (store.containsPreKey(i)) pks.put(i.toString(), Net.b64(r.serialize()))
        val kbs = JSONObject(); for ((i, r) in kybers) kbs.put(i.toString(), Net.b64(r.serialize()))
        // Both keys go in one edit; apply() returns before the write reaches disk.
        prefsRef.edit().putString("prekeys", pks.toString())
            .putString("kyber_prekeys", kbs.toString()).apply()
    }

    /** persist one ratchet session */
    private fun saveSession(addr: SignalProtocolAddress) {
        // A missing session returns without writing, and any failure is swallowed so the caller
        // still gets its result.
        try {
            val rec = store.loadSession(addr) ?: return
            prefsRef.edit().putString("session_" + addr.name, Net.b64(rec.serialize())).apply()
        } catch (_: Exception) {}
    }

    private fun restoreSessions() {
        // Each "session_" entry is restored on its own; a record that fails to parse is skipped
        // without stopping the rest.
        prefsRef.all.keys.filter { it.startsWith("session_") }.forEach { k ->
            try {
                val id = k.removePrefix("session_")
                store.storeSession(SignalProtocolAddress(id, 1),
                    SessionRecord(Net.unb64(prefsRef.getString(k, "")!!)))
            } catch (_: Exception) {}
        }
    }

    private fun ecPub(bytes: ByteArray): ECPublicKey = ECPublicKey(bytes)

    /**
     * Synchronized so a session is loaded, advanced and saved as one step when several threads
     * send or receive.
     */
    @Synchronized
    fun encryptTo(toId: String, bundleJson: JSONObject, text: String): ByteArray {
        val addr = addressOf(toId)
        // The bundle is read only when no session exists yet; later calls ignore its contents.
        if (!store.containsSession(addr)) {
            // Argument order: registration id, device id 1, prekey id and key, signed prekey id 1
            // and key, its signature, identity, Kyber id, key and signature.
            val bundle = PreKeyBundle(
                bundleJson.getInt("registrationId"),
                1,
                bundleJson.getInt("preKeyId"),
                ecPub(Net.unb64(bundleJson.getString("preKey"))),
                1,
                ecPub(Net.unb64(bundleJson.getString("signedPreKey"))),
                Net.unb64(bundleJson.getString("signedPreKeySig")),
                IdentityKey(ecPub(Net.unb64(bundleJson.getString("identity")))),
                bundleJson.getInt("kyberPreKeyId"),
                KEMPublicKey(Net.unb64(bundleJson.getString("kemPreKey"))),
                Net.unb64(bundleJson.getString("kemPreKeySig")),
            )
            // Verifies the bundle's signatures and sets up the session; a bad bundle throws out of
            // encryptTo.
            SessionBuilder(store, addr).process(bundle)
        }
        val ct = SessionCipher(store, addr).encrypt(text.toByteArray(Charsets.UTF_8)).serialize()
        // Encryption advances the sending chain, so the session is saved after every message.
        saveSession(addr)
        return ct
    }

    @Synchronized
    fun decryptIncoming(fromId: String, ciphertext: ByteArray): String {
        val addr = addressOf(fromId)
        return try {
            // The prekey format is tried first; a parse or decrypt failure falls through to the
            // plain SignalMessage path.
            val msg = PreKeySignalMessage(ciphertext)
            // Only the message that consumes a one-time prekey changes what savePreKeys writes; the
            // peer's later prekey messages name the same, already consumed id.
            val consumes = msg.preKeyId.map { store.containsPreKey(it) }.orElse(false)
            String(SessionCipher(store, addr).decrypt(msg), Charsets.UTF_8).also { saveSession(addr); if (consumes) savePreKeys() }
        } catch (e: Exception) {
            // On a double failure a readable string with both error messages is returned instead
            // of throwing, so it arrives like decrypted text.
            try {
                String(SessionCipher(store, addr).decrypt(SignalMessage(ciphertext)), Charsets.UTF_8).also { saveSession(addr) }
            } catch (e2: Exception) {
                "🔒 decrypt failed: ${e.message} | ${e2.message}"
            }
        }
    }

    companion object {
        /**
         * If loading throws, the failure is noted in key_event and a new identity is generated,
         * overwriting the stored keys.
         */
        fun loadOrCreate(prefs: SharedPreferences): SuchiDevice {
            if (prefs.contains("id_keypair")) {
                try {
                    // load prekey maps (falling back to single-key storage)
                    val pks = loadPreKeyMap(prefs)
                    val kbs = loadKyberMap(prefs)
                    val identity = IdentityKeyPair(Net.unb64(prefs.getString("id_keypair", "")!!))
                    // A missing reg_id reads as 1, outside the 2..16000 range used when creating.
                    val regId = prefs.getInt("reg_id", 1)
                    val signed = SignedPreKeyRecord(Net.unb64(prefs.getString("signed_prekey", "")!!))
                    val dev = SuchiDevice(identity, regId, signed, pks, kbs, prefs)
                    // Example: once every prekey is consumed, "prekeys" is saved as {}, pks loads
                    // empty, and rotate creates a fresh one before bundleJson needs it.
                    if (pks.isEmpty() || kbs.isEmpty()) dev.rotate()
                    // key_event ends up "loaded", "RELOAD FAILED: …" or "created fresh".
                    prefs.edit().putString("key_event", "loaded").apply()
                    return dev
                } catch (e: Exception) {
                    prefs.edit().putString("key_event", "RELOAD FAILED: ${e.message}").apply()
                }
            } else {
                prefs.edit().putString("key_event", "created fresh").apply()
            }
            val kp = ECKeyPair.generate()
            val identity = IdentityKeyPair(IdentityKey(kp.publicKey), kp.privateKey)
            // Inclusive range, so 2 and 16000 are both possible.
            val regId = (2..16000).random()
            // Signed prekey id 1, matching init and the id encryptTo assumes.
            val signed = ECKeyPair.generate().let { skp ->
                SignedPreKeyRecord(1, System.currentTimeMillis(), skp,
                    identity.privateKey.calculateSignature(skp.publicKey.serialize()))
            }
            prefs.edit()
                .putString("id_keypair", Net.b64(identity.serialize()))
                .putInt("reg_id", regId)
                .putString("signed_prekey", Net.b64(signed.serialize()))
                .apply()
            val pks = mutableMapOf<Int, PreKeyRecord>()
            val kbs = mutableMapOf<Int, KyberPreKeyRecord>()
            val dev = SuchiDevice(identity, regId, signed, pks, kbs, prefs)
            // On the empty maps this creates prekey and Kyber id 2 and saves both maps.
            dev.rotate() // generates + persists prekey maps
            return dev
        }

        private fun loadPreKeyMap(prefs: SharedPreferences): MutableMap<Int, PreKeyRecord> {
            val map = mutableMapOf<Int, PreKeyRecord>()
            try {
                // Entries parsed before a failing one stay in the map; the rest are dropped.
                val o = JSONObject(prefs.getString("prekeys", "{}") ?: "{}")
                for (k in o.keys()) map[k.toInt()] = PreKeyRecord(Net.unb64(o.getString(k)))
            } catch (_: Exception) {}
            // The single-key "prekey" entry is read only when the map came back empty, and always
            // goes under id 1.
            if (map.isEmpty() && prefs.contains("prekey"))
                try { map[1] = PreKeyRecord(Net.unb64(prefs.getString("prekey", "")!!)) } catch (_: Exception) {}
            return map
        }

        private fun loadKyberMap(prefs: SharedPreferences): MutableMap<Int, KyberPreKeyRecord> {
            val map = mutableMapOf<Int, KyberPreKeyRecord>()
            try {
                val o = JSONObject(prefs.getString("kyber_prekeys", "{}") ?: "{}")
                for (k in o.keys()) map[k.toInt()] = KyberPreKeyRecord(Net.unb64(o.getString(k)))
            } catch (_: Exception) {}
            // Same single-key fallback as for prekeys, placing "kyber_prekey" under id 1.
            if (map.isEmpty() && prefs.contains("kyber_prekey"))
                try { map[1] = KyberPreKeyRecord(Net.unb64(prefs.getString("kyber_prekey", "")!!)) } catch (_: Exception) {}
            return map
        }
    }
}
