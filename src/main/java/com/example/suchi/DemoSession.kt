package com.example.suchi

import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import org.signal.libsignal.protocol.state.impl.InMemorySignalProtocolStore

/**
 * An in-process PQXDH + Double-Ratchet session between two identities
 * ("alice" and "bob"), both kept in memory.
 *
 * Bob's PreKeyBundle is built locally below and processed by Alice's
 * SessionBuilder, so Alice can encrypt and Bob can decrypt in the same process.
 */
class DemoSession {

  private val identityAlice: IdentityKeyPair = newIdentity()
  private val identityBob: IdentityKeyPair = newIdentity()
  private val storeAlice: InMemorySignalProtocolStore
  private val storeBob: InMemorySignalProtocolStore
  private val addrAlice = SignalProtocolAddress("alice", 1)
  private val addrBob = SignalProtocolAddress("bob", 1)

  init {
    storeAlice = InMemorySignalProtocolStore(identityAlice, 1)
    storeBob = InMemorySignalProtocolStore(identityBob, 2)

    val bobOneTimePreKey = ECKeyPair.generate()
    storeBob.storePreKey(1, PreKeyRecord(1, bobOneTimePreKey))

    val bobSignedPreKey = ECKeyPair.generate()
    val bobSignedPreKeySignature = identityBob.privateKey.calculateSignature(bobSignedPreKey.publicKey.serialize())
    storeBob.storeSignedPreKey(
      1,
      SignedPreKeyRecord(1, System.currentTimeMillis(), bobSignedPreKey, bobSignedPreKeySignature)
    )

    val bobKyberKey = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
    val bobKyberSignature = identityBob.privateKey.calculateSignature(bobKyberKey.publicKey.serialize())
    storeBob.storeKyberPreKey(1, KyberPreKeyRecord(1, System.currentTimeMillis(), bobKyberKey, bobKyberSignature))

    // Registration id 2 matches storeBob, and the prekey, signed prekey and Kyber prekey ids of 1 must match the
    // records stored above so Bob's store can find them when decrypting.
    val bundle = PreKeyBundle(
      2,               // registration id
      1,               // device id
      1,               // one-time prekey id
      bobOneTimePreKey.publicKey,
      1, bobSignedPreKey.publicKey, bobSignedPreKeySignature,
      identityBob.publicKey,
      1, bobKyberKey.publicKey, bobKyberSignature
    )
    // process checks both signatures against Bob's identity key, so the signed prekey and the KEM
    // key must be signed with identityBob's private key.
    SessionBuilder(storeAlice, addrBob).process(bundle)
  }

  private fun newIdentity(): IdentityKeyPair {
    val kp = ECKeyPair.generate()
    return IdentityKeyPair(IdentityKey(kp.publicKey), kp.privateKey)
  }

  /** Alice encrypts a string for Bob over the established session. */
  fun encrypt(text: String): ByteArray =
    SessionCipher(storeAlice, addrBob).encrypt(text.toByteArray()).serialize()

  /** Bob (simulated, same process) decrypts a message Alice sent. */
  fun decrypt(ciphertext: ByteArray): String {
    // Only the prekey message form is parsed; every message from encrypt takes that form here
    // because Bob never sends anything back to Alice.
    val pre = PreKeySignalMessage(ciphertext)
    val plain = SessionCipher(storeBob, addrAlice).decrypt(pre)
    return plain.toString(Charsets.UTF_8)
  }
}
