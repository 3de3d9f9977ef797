/*
 * Tests for the calculator screen MainActivity opens on: arithmetic, setting a PIN and unlocking
 * with it, relocking on leaving and the cases that keep it open, and the paywall after the trial.
 * Keys are tapped by their labels, and the result is read from the display's content description.
 * PINs and lock settings are written straight into the activity's prefs to set up each case. The
 * last two tests call MathParser and BillingMan directly, the latter on its own prefs file.
 */
package com.example.suchi

import androidx.compose.ui.test.assertContentDescriptionEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LockTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Milliseconds in a day: 86,400,000.
     */
    private val day = 24L * 3600L * 1000L
    /**
     * A getter, so each use reads the prefs of the current activity.
     */
    private val prefs get() = rule.activity.prefs

    // BillingMan and SuchiService hold process-wide state.
    @After fun reset() {
        BillingMan.subscribed = false
        SuchiService.setCallActive(false)
    }

    /**
     * Taps one key per character, so "2+3×4=" is six taps, and each label must match a key
     * exactly.
     */
    private fun keys(s: String) = s.forEach { rule.onNodeWithText(it.toString()).performClick() }
    private fun shows(v: String) = rule.onNodeWithTag("display").assertContentDescriptionEquals(v)
    private fun atCalculator() = rule.onNodeWithText("=").assertExists()
    /**
     * Unlocked means the calculator is gone and SuchiService reports appUnlocked.
     */
    private fun unlocked() {
        rule.onNodeWithText("=").assertDoesNotExist()
        assertTrue(SuchiService.appUnlocked)
    }
    // Leaves the app and comes back.
    private fun leaveAndReturn() {
        // CREATED stops the activity, and RESUMED brings it back.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
    }
    private fun unlockWith(pin: String) {
        // Stores the PIN first, so typing it and = unlocks without the set-up step.
        prefs.edit().putString("pin", pin).commit()
        keys("$pin=")
        rule.waitForIdle()
    }

    @Test fun calculates() {
        shows("0")
        // Multiplication binds first: 3×4 = 12, then 2 + 12 = 14.
        keys("2+3×4="); shows("14")
        // Input continues from the result 14: 14 − 2÷4 = 14 − 0.5 = 13.5.
        keys("−2÷4="); shows("13.5")
        keys("C(1+1)×3="); shows("6")
        // Dividing by zero shows Infinity, not Error.
        keys("1÷0="); shows("Infinity")
        // A lone minus and a number directly before a bracket are both errors.
        keys("C−="); shows("Error")
        keys("2(3)="); shows("Error")
        // ⌫ deletes the 9, leaving 7.
        keys("9⌫7="); shows("7")
        atCalculator()
    }

    @Test fun pinIsSetThenUnlocks() {
        // With no PIN stored, the first entry is only calculated.
        keys("1234="); shows("1234")
        assertEquals(null, prefs.getString("pin", null))
        // Pressing = again on the same value stores it as the PIN and unlocks.
        keys("=")
        rule.waitForIdle()
        assertEquals("1234", prefs.getString("pin", null))
        unlocked()
        leaveAndReturn(); atCalculator()
        shows("0")
        // A wrong PIN, or a result equal to the PIN, just calculates.
        keys("4321="); shows("4321")
        keys("1000+234=="); shows("1234")
        atCalculator()
        // After C, typing the stored PIN and = unlocks.
        keys("C1234=")
        rule.waitForIdle()
        unlocked()
    }

    @Test fun leavingLocks() {
        unlockWith("5555"); unlocked()
        leaveAndReturn(); atCalculator()
        assertFalse(SuchiService.appUnlocked)
        // A lock delay keeps it open over a short absence.
        prefs.edit().putInt("lock_delay", 30).commit()
        keys("5555="); rule.waitForIdle()
        leaveAndReturn(); unlocked()
        // Clears the delay and stay_unlocked_until so the next cases are not kept open by them.
        prefs.edit().putInt("lock_delay", 0).putLong("stay_unlocked_until", 0L).commit()
        // So do a running call and camera use.
        SuchiService.setCallActive(true)
        leaveAndReturn(); unlocked()
        SuchiService.setCallActive(false)
        // Marks the camera as busy for another minute.
        prefs.edit().putLong("cam_busy_until", System.currentTimeMillis() + 60_000L).commit()
        leaveAndReturn(); unlocked()
        // lock_on_start locks one start, then is cleared.
        prefs.edit().putBoolean("lock_on_start", true).commit()
        leaveAndReturn(); atCalculator()
        assertFalse(prefs.getBoolean("lock_on_start", false))
    }

    @Test fun paywallAfterTrial() {
        // The first run is set to 8 days ago, past the 7-day trial.
        prefs.edit().putLong("first_run_ts", System.currentTimeMillis() - 8 * day).commit()
        unlockWith("2468")
        rule.onNodeWithText("BEST VALUE").assertExists()
        rule.onNodeWithText("Subscribe Monthly").assertExists()
        rule.onNodeWithText("Restore purchase").assertExists()
        rule.onNodeWithText("🔒 Back to calculator").performClick()
        atCalculator()
        keys("2468="); rule.waitForIdle()
        rule.onNodeWithText("BEST VALUE").assertExists()
        // Only the flag changes, and after idling the paywall is gone without leaving the screen.
        BillingMan.subscribed = true
        rule.waitForIdle()
        rule.onNodeWithText("BEST VALUE").assertDoesNotExist()
        // MainActivity re-checks needsPaywall itself, so the chat follows at once.
        unlocked()
        // A later relock and unlock does not bring the paywall back.
        leaveAndReturn(); atCalculator()
        keys("2468="); rule.waitForIdle()
        unlocked()
        rule.onNodeWithText("BEST VALUE").assertDoesNotExist()
    }

    @Test fun mathParserRules() {
        fun p(s: String) = MathParser(s).parse()
        assertEquals(14.0, p("2+3*4"), 0.0)
        assertEquals(20.0, p("(2+3)*4"), 0.0)
        assertEquals(2.0, p("8/2/2"), 0.0)
        assertEquals(-1.0, p("2-3"), 0.0)
        assertEquals(-6.0, p("-2*3"), 0.0)
        assertEquals(5.0, p("+5"), 0.0)
        // An unclosed bracket at the end is accepted: 2*(1+2 = 6.
        assertEquals(6.0, p("2*(1+2"), 0.0)
        // Rejected: operators with a missing operand, a minus before a bracket, a double dot, a
        // bracket next to a number, and a stray closing bracket.
        for (bad in listOf("-", "", "2+", "-(1)", "*3", "1..2", "2(3", "(2)3", "2)")) {
            assertTrue(bad, runCatching { p(bad) }.isFailure)
        }
    }

    @Test fun trialRules() {
        val p = ApplicationProvider.getApplicationContext<android.app.Application>().getSharedPreferences("trial_test", 0)
        val now = System.currentTimeMillis()
        // Clock unset: full trial, no paywall.
        assertEquals(7, BillingMan.trialDaysLeft(p))
        assertFalse(BillingMan.needsPaywall(p))
        BillingMan.ensureTrialClock(p)
        assertEquals(7, BillingMan.trialDaysLeft(p))
        assertFalse(BillingMan.needsPaywall(p))
        // Started 7 days less one hour ago, the partial day still counts as 1 day left.
        p.edit().putLong("first_run_ts", now - 7 * day + 3600_000L).commit()
        assertEquals(1, BillingMan.trialDaysLeft(p))
        p.edit().putLong("first_run_ts", now - 8 * day).commit()
        assertEquals(0, BillingMan.trialDaysLeft(p))
        assertTrue(BillingMan.needsPaywall(p))
        // ensureTrialClock never restarts a running clock.
        BillingMan.ensureTrialClock(p)
        assertEquals(0, BillingMan.trialDaysLeft(p))
        // This owner ID is exempt from the paywall, and the ID below is not.
        p.edit().putString("my_id", "@owner#1001").commit()
        assertFalse(BillingMan.needsPaywall(p))
        p.edit().putString("my_id", "@someone#42").commit()
        assertTrue(BillingMan.needsPaywall(p))
        // A subscription lifts the paywall, and @After resets this process-wide flag.
        BillingMan.subscribed = true
        assertFalse(BillingMan.needsPaywall(p))
    }
}
