/*
 * Checks that loading the module registers the ACTION_TEST receiver, and what the player loader
 * reports for each setting. It reports 0 and false with mode 2, signed in and on Wi-Fi, and -1
 * when auto quality is off, on mobile data in Wi-Fi-only mode, or signed out.
 */
package io.github.dalsanor.douyuplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.douyu.module.base.user.UserBox;
import com.douyu.sdk.playerframework.business.live.liveuser.rtmp.DYRtmpPlayerLoader;

import host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    @Test
    public void loadingTheEntryClassHooksTheHost() throws Throwable {
        Host host = new Host(2, false).player();
        assertTrue(shadowOf(host.app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(TestRunner.ACTION_TEST)));
        assertEquals(0, DYRtmpPlayerLoader.k().l());
        assertFalse(DYRtmpPlayerLoader.k().r());
    }

    @Test
    public void adaptiveStartRateStaysWhenAutoQualityIsOffOnMobileDataOrSignedOut() throws Throwable {
        new Host(0, false);
        assertEquals(-1, DYRtmpPlayerLoader.k().l());
        new Host(1, false);
        // Switched after the constructor, because the constructor always turns Wi-Fi on.
        Start.wifi(false);
        assertEquals(-1, DYRtmpPlayerLoader.k().l());
        new Host(2, false);
        // Signed out after the constructor, because the constructor signs in.
        UserBox.b().login = false;
        assertEquals(-1, DYRtmpPlayerLoader.k().l());
    }
}
