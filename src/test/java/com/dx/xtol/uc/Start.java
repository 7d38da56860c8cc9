/*
 * Walks through launch with no assertions, for a reader of its printed lines. SplashActivity is
 * set up, and the main looper is advanced 2 s so its delayed start fires. XTOL is then built from
 * the intent the splash asked for and idled one more second. The prints show which classes ran,
 * whether each activity is finishing, and what the UC SDK and the game's event handler recorded.
 */
package com.dx.xtol.uc;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.uc.gamesdk.UCGameSDK;

import java.time.Duration;

import libgame.ShadowMainEventHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, under Robolectric: the launcher's splash, its 2 s, then the XTOL it asks for.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        System.out.println("[start] launched " + splash.getLocalClassName());
        // This is looper time: the start fires at 2 s, so anything less would leave the intent
        // null.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent intent = shadowOf(splash).getNextStartedActivity();
        System.out.println("[start] splash asked for " + intent.getComponent().getClassName() + ", finishing: "
                + splash.isFinishing());

        // Building from that intent launches XTOL the way the splash requested.
        XTOL xtol = Robolectric.buildActivity(XTOL.class, intent).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("[start] running " + XTOL.getActivity().getLocalClassName() + ", finishing: "
                + xtol.isFinishing());
        System.out.println("[start] UC SDK stand-in: initialised " + UCGameSDK.defaultSDK().isInitialized()
                + ", float button shown " + UCGameSDK.defaultSDK().isFloatButtonShown());
        System.out.println("[start] libgame stand-in: resource path " + ShadowMainEventHandler.resPath
                + ", login sid " + ShadowMainEventHandler.sid);
    }
}
