/*
 * Robolectric tests for the first-launch privacy consent dialog, driven through its Compose
 * semantics tree. Accepting closes the dialog and stores privacy_accepted in app_prefs, so later
 * launches skip it. Declining finishes the activity, and the two bracketed links in the body open
 * the agreement and policy URLs from string resources.
 */
package com.brideria.ewklf

import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PrivacyConsentTest {
    @Test
    fun firstLaunchAsksForConsentAndAcceptIsRemembered() {
        val activity = launchMain(consented = false).get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val texts = latestDialogRoot().texts()
        assertTrue(activity.getString(R.string.privacy_title) in texts)
        assertTrue(texts.any { it.startsWith(activity.getString(R.string.privacy_body_prefix)) })
        assertTrue("同意" in texts && "不同意" in texts)

        latestDialogRoot().click("同意")

        assertFalse(dialog.isShowing)
        val prefs = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("privacy_accepted", false))
        launchMain(consented = true)
        // The consented launch showed no new dialog, so the latest is still the one accepted
        // above.
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun declineFinishesTheActivity() {
        val activity = launchMain(consented = false).get()
        latestDialogRoot().click("不同意")
        assertTrue(activity.isFinishing)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun linksOpenTheAgreementAndThePolicy() {
        val activity = launchMain(consented = false).get()
        latestDialogRoot().tapText("《服务协议》")
        // The tapped span must start a view intent whose data is the agreement URL string.
        val agreement = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, agreement.action)
        assertEquals(activity.getString(R.string.privacy_service_agreement_url), agreement.dataString)

        latestDialogRoot().tapText("《隐私政策》")
        assertEquals(activity.getString(R.string.privacy_privacy_policy_url), shadowOf(activity).nextStartedActivity.dataString)
    }
}
