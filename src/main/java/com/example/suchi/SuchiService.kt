/*
 * Runs a loop that calls ChatHub.pollOnce about once a second for as long as the service lives,
 * and turns arrivals into notifications. The companion's volatile flags are set and read across
 * threads: visibility and unlock decide whether a message notifies, and instance lets static
 * callers reach the live service, or do nothing once it is gone. post builds each notification,
 * and ring adds the ringtone and answer and decline intents that reopen MainActivity.
 */
package com.example.suchi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Keeps the relay receive loop running while the app is away (and while it is open), posts
 * message notifications and rings for incoming calls.
 */
class SuchiService : Service() {
    companion object {
        @Volatile var appVisible = false
        @Volatile var appUnlocked = false
        @Volatile var callActive = false
            private set
        @Volatile var instance: SuchiService? = null
        const val CHANNEL = "suchi"
        const val RING_ID = 2

        /**
         * The JVM name keeps this function apart from the property's own private setter, which
         * would otherwise have the same signature.
         */
        @JvmName("markCallActive") fun setCallActive(active: Boolean) { callActive = active }

        /** A message that arrives while the chat is not in front posts a notification. */
        fun notifyMessage(peer: String) {
            // The peer's hash is the notification id, so a newer message from the same peer
            // replaces the older notification.
            if (!(appVisible && appUnlocked)) instance?.post(peer.hashCode(), "New message", openIntent(peer, ""), null)
        }

        /**
         * NEW_TASK is needed to start an activity from the application context; a non-empty extra
         * becomes a boolean set to true.
         */
        fun openIntent(peer: String, extra: String): Intent =
            Intent(ChatHub.appCtx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("suchi_open_peer", peer).apply { if (extra.isNotEmpty()) putExtra(extra, true) }
    }

    @Volatile private var running = true

    override fun onCreate() {
        super.onCreate()
        instance = this
        ChatHub.init(this)
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(CHANNEL, "Calculator", NotificationManager.IMPORTANCE_HIGH))
        Thread {
            while (running) {
                try { ChatHub.pollOnce() } catch (_: Exception) {}
                // Poll errors are swallowed so the loop outlives an unreachable relay; running is
                // checked once per round, so after onDestroy the thread ends within about a
                // second.
                Thread.sleep(1000)
            }
        }.start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    private fun pending(code: Int, intent: Intent) =
        PendingIntent.getActivity(this, code, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    fun post(id: Int, text: String, open: Intent, actions: List<Pair<String, Intent>>?) {
        val b = NotificationCompat.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Calculator").setContentText(text).setAutoCancel(true).setContentIntent(pending(id, open))
        // Actions take request codes after the content intent's, e.g. RING_ID 2 gives 2 for the
        // content, 3 for Answer and 4 for Decline, so FLAG_UPDATE_CURRENT never overwrites one
        // intent's extras with another's.
        actions?.forEachIndexed { i, (label, intent) -> b.addAction(0, label, pending(id + 1 + i, intent)) }
        getSystemService(NotificationManager::class.java)?.notify(id, b.build())
    }

    /** Rings for an incoming call: the ringtone and a notification with answer and decline. */
    fun ring(peer: String) {
        startRingtone(Calls.ringtoneRef, this)
        post(RING_ID, "Incoming call", openIntent(peer, ""), listOf(
            "Answer" to openIntent(peer, "suchi_auto_answer"), "Decline" to openIntent(peer, "suchi_auto_decline")))
    }

    fun stopRing() = stopRingtone(Calls.ringtoneRef, this)

    override fun onDestroy() {
        running = false
        instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
