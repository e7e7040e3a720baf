/*
 * Checks the pure decision functions behind sign-in without any Android screen. AccountGate.decide
 * is walked through its steps one flag at a time, with defaults that all pass. DeviceGate decides
 * a device's verdict and registration state from the records already held, and AppLock decides
 * when the unlock prompt appears.
 */
package com.ralterel.app

import com.ralterel.app.AccountGate.Decision
import com.ralterel.app.AccountGate.Provider
import com.ralterel.app.DeviceGate.DeviceRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The account, device and app-lock gates that every session start passes through. */
class GateRulesTest {

    /**
     * Every default passes and the block reason is always "spam", so each case changes only the
     * flags it is testing.
     */
    private fun decide(isAdmin: Boolean = false, blocked: Boolean = false, provider: Provider = Provider.EMAIL_PASSWORD,
                       verified: Boolean = true, registered: Boolean = true, policy: Boolean = true) =
        AccountGate.decide(isAdmin, blocked, "spam", provider, verified, registered, policyAccepted = policy)

    @Test fun accountGateTakesEachStepInOrder() {
        // A block wins over an unverified email, so blocking is checked first.
        assertEquals(Decision.Blocked("spam"), decide(blocked = true, verified = false))
        // Admins pass even when blocked.
        assertEquals(Decision.Proceed, decide(isAdmin = true, blocked = true))
        // An unverified email stops the flow before the policy step, and canContinue is false.
        assertEquals(Decision.VerifyEmail(canContinue = false), decide(verified = false, policy = false))
        // Google sign-in skips the email check.
        assertEquals(Decision.Proceed, decide(provider = Provider.GOOGLE, verified = false))
        // The policy step comes before registration.
        assertEquals(Decision.PolicyRequired, decide(policy = false, registered = false))
        assertEquals(Decision.CompleteRegistration, decide(registered = false))
    }

    @Test fun failedAccountReadNeverBlocks() {
        // With the first flag false, the result is not blocked with an empty reason, even though
        // the second flag is true and a reason is given.
        assertEquals(false to "", AccountGate.blockedFromRead(false, true, "x"))
        // The reason comes back trimmed.
        assertEquals(true to "abuse", AccountGate.blockedFromRead(true, true, " abuse "))
    }

    @Test fun deviceGateKeepsTwoActivePhones() {
        val two = listOf(DeviceRecord("a", state = DeviceGate.STATE_ACTIVE), DeviceRecord("b", state = DeviceGate.STATE_ACTIVE))
        // A new device on an empty list is active at once.
        assertEquals(DeviceGate.Verdict.Active, DeviceGate.decide(emptyList(), "new", isAdmin = false))
        assertEquals(DeviceGate.Verdict.Active, DeviceGate.decide(two, "a", isAdmin = false))
        // With two active devices, a third is refused; a device already in the list stays active.
        assertEquals(DeviceGate.Verdict.NoSlots, DeviceGate.decide(two, "c", isAdmin = false))
        // One active record plus a record for c that has no state gives c a Pending verdict.
        assertEquals(DeviceGate.Verdict.Pending, DeviceGate.decide(two.take(1) + DeviceRecord("c"), "c", isAdmin = false))
        // A new device is registered as pending, and one already listed needs no registration
        // (null).
        assertEquals(DeviceGate.STATE_PENDING, DeviceGate.stateToRegister(two, "c", isAdmin = false))
        assertEquals(null, DeviceGate.stateToRegister(two, "a", isAdmin = false))
    }

    @Test fun appLockPromptsFirstThenAfterFiveMinutes() {
        // A null setting counts as on when biometrics are ready, while an explicit false turns the
        // lock off.
        assertTrue(AppLock.effectiveEnabled(null, biometricsReady = true))
        assertFalse(AppLock.effectiveEnabled(false, biometricsReady = true))
        // The first resume in a process always prompts.
        assertTrue(AppLock.shouldGate(true, true, true, unlockedThisProcess = false, backgroundMs = 0))
        // The limit is 300000 ms, five minutes: one millisecond less in the background skips the
        // prompt, and exactly five minutes prompts.
        assertFalse(AppLock.shouldGate(true, true, true, unlockedThisProcess = true, backgroundMs = 299_999))
        assertTrue(AppLock.shouldGate(true, true, true, unlockedThisProcess = true, backgroundMs = 300_000))
        // A signed-out user is never prompted.
        assertFalse(AppLock.shouldGate(true, signedIn = false, biometricsReady = true, unlockedThisProcess = false, backgroundMs = 0))
    }
}
