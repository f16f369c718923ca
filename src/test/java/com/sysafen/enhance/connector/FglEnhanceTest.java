package com.sysafen.enhance.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FglEnhanceTest {

    private Activity activity;
    private int completed;

    @Before
    public void setUp() {
        FglEnhance.m_isJNIEnabled = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void simulatedInterstitialIsShowingUntilClosed() {
        FglEnhance.initialize(activity);
        FglEnhance.setInterstitialCallback(() -> completed++);
        FglEnhance.showInterstitialAd();
        idle();
        assertTrue(FglEnhance.isFullscreenAdShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(FglEnhance.isFullscreenAdShowing());
        assertEquals(1, completed);
    }
}
