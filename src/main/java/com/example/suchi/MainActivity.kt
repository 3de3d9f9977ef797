/*
 * Hosts the whole UI in one Compose tree that shows the calculator while locked and the paywall or
 * chat once unlocked, keeping the unlock state in Compose and copying it into
 * SuchiService.appUnlocked. Launch extras from both onCreate and onNewIntent become flags in the
 * companion object for the chat UI to read. A lifecycle observer keeps the session unlocked across
 * short trips to the background by saving a deadline in the "suchi_vault" preferences on stop and
 * checking it on the next start. Visibility is reported to SuchiService on each start and stop.
 */
package com.example.suchi

import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class MainActivity : FragmentActivity() {

    /**
     * Assigned in onCreate before setContent, so the composables and the observer can read it;
     * reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var prefs: SharedPreferences
        private set

    companion object {
        /**
         * Wall-clock time of the latest auto-answer or auto-decline request, written together with
         * the matching flag.
         */
        @Volatile var autoTapAt = 0L
        // Requests raised by launch intents, read by the chat UI.
        val autoAnswerRequested = AtomicBoolean(false)
        val autoDeclineRequested = AtomicBoolean(false)
        /**
         * Holds the peer from the latest "suchi_open_peer" extra; a later intent overwrites it,
         * and an intent without the extra leaves it unchanged.
         */
        val pendingOpenPeer = AtomicReference("")
    }

    /**
     * Applies the same extras as onCreate, so a launch intent takes effect whether it creates the
     * activity or reaches one that already exists.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val peer = intent.getStringExtra("suchi_open_peer")
        if (peer != null) pendingOpenPeer.set(peer)
        if (intent.getBooleanExtra("suchi_auto_answer", false)) {
            autoAnswerRequested.set(true)
            autoTapAt = System.currentTimeMillis()
        }
        if (intent.getBooleanExtra("suchi_auto_decline", false)) {
            autoDeclineRequested.set(true)
            autoTapAt = System.currentTimeMillis()
        }
    }

    override fun onStart() {
        super.onStart()
        SuchiService.appVisible = true
        // While the app is unlocked and visible, stop the ringtone.
        if (SuchiService.appUnlocked) {
            try {
                // Any exception from stopRing is swallowed, so it cannot abort onStart.
                SuchiService.instance?.stopRing()
            } catch (_: Exception) {}
        }
    }

    override fun onStop() {
        SuchiService.appVisible = false
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every launch starts locked, at the calculator.
        SuchiService.appUnlocked = false
        // FLAG_SECURE blocks screenshots and screen recording of this window and blanks its
        // recents thumbnail.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        // These calls exist only from API 27; they let the activity show above the keyguard and
        // turn the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        intent?.getStringExtra("suchi_open_peer")?.let { pendingOpenPeer.set(it) }
        if (intent?.getBooleanExtra("suchi_auto_answer", false) == true) { autoAnswerRequested.set(true); autoTapAt = System.currentTimeMillis() }
        if (intent?.getBooleanExtra("suchi_auto_decline", false) == true) { autoDeclineRequested.set(true); autoTapAt = System.currentTimeMillis() }
        // With ADJUST_NOTHING the layout is neither resized nor panned when the keyboard opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        prefs = getSharedPreferences("suchi_vault", MODE_PRIVATE)
        // Runs before setContent, so the trial state is written before needsPaywall is first
        // evaluated during composition.
        BillingMan.ensureTrialClock(prefs)
        BillingMan.init(applicationContext)

        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary=SUCHI_TEAL, background=Color(0xFF0D0D0F), surface=Color(0xFF16161A), error=Color(0xFFFF5252)), typography=suchiTypography) {
                Surface(Modifier.fillMaxSize(), color=MaterialTheme.colorScheme.background) {
                    // Timer-based lock: after leaving the app it stays unlocked only for the configured delay.
                    // If lock_delay is 0, any background immediately re-locks.
                    val unlocked = remember { mutableStateOf(false) }
                    val lifecycleOwner = LocalLifecycleOwner.current
                    // Keyed on lifecycleOwner, the observer is added once per owner and removed on
                    // dispose, so recompositions do not stack duplicate observers.
                    DisposableEffect(lifecycleOwner) {
                        val obs = LifecycleEventObserver { _, event ->
                            when (event) {
                                Lifecycle.Event.ON_START -> {
                                    // A forced re-lock was requested
                                    if (prefs.getBoolean("lock_on_start", false)) {
                                        prefs.edit().putBoolean("lock_on_start", false).apply()
                                        unlocked.value = false
                                    }
                                    // Example: with lock_delay 30, leaving at time T stores
                                    // T+30000; returning at T+20000 keeps the session unlocked,
                                    // while returning at T+40000 locks it and resets the deadline
                                    // to 0. A deadline of 0 leaves the state unchanged.
                                    val until = prefs.getLong("stay_unlocked_until", 0L)
                                    if (until > 0L && System.currentTimeMillis() < until) {
                                        unlocked.value = true
                                    } else if (until > 0L) {
                                        unlocked.value = false
                                        prefs.edit().putLong("stay_unlocked_until",0L).apply()
                                    }
                                }
                                Lifecycle.Event.ON_STOP -> {
                                    // Only count down while no call or camera use is active.
                                    val callAlive = SuchiService.callActive
                                    // The comparison uses >=, so a camera deadline equal to the
                                    // current time still counts as busy; while a call or the
                                    // camera is active, nothing is written and the state stays
                                    // unlocked.
                                    val camBusy = prefs.getLong("cam_busy_until", 0L) >= System.currentTimeMillis()
                                    if (!callAlive && !camBusy) {
                                        val delay = prefs.getInt("lock_delay", 0)
                                        if (delay > 0) {
                                            // lock_delay is in seconds; multiplying by 1000L gives
                                            // milliseconds as a Long, so large delays do not
                                            // overflow Int.
                                            prefs.edit().putLong("stay_unlocked_until", System.currentTimeMillis() + delay * 1000L).apply()
                                        } else unlocked.value = false
                                    }
                                }
                                else -> {}
                            }
                        }
                        lifecycleOwner.lifecycle.addObserver(obs)
                        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
                    }
                    // Runs again each time unlocked.value changes; onCreate has already set the
                    // service flag to false before this first runs.
                    LaunchedEffect(unlocked.value) {
                        SuchiService.appUnlocked = unlocked.value
                    }
                    if (unlocked.value) {
                        // Both callbacks clear the deadline and lock, so a purchase or a manual
                        // lock returns the user to the calculator.
                        if (BillingMan.needsPaywall(prefs)) {
                            PaywallScreen(prefs, onPurchased = { prefs.edit().putLong("stay_unlocked_until",0L).apply(); unlocked.value=false })
                        } else {
                            ChatApp(prefs, onLock={ prefs.edit().putLong("stay_unlocked_until",0L).apply(); unlocked.value=false })
                        }
                    } else {
                        Calculator(prefs, onUnlock={ unlocked.value=true })
                    }
                }
            }
        }
    }
}
