/*
 * Checks that DouyuPlusConfig values read back what was written, with or without a context, and
 * that DouyuLog writes only in debug mode.
 */
package io.github.dalsanor.douyuplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void settingsReadBackWhatWasWrittenWithOrWithoutAContext() throws Throwable {
        Host host = new Host(2, false);
        // Written with a null context and read with the app, showing that both resolve to the same
        // preferences file.
        DouyuPlusConfig.setAutoSwitchLineEnabled(null, true);
        assertTrue(DouyuPlusConfig.isAutoSwitchLineEnabled(host.app));
        host.app.getSharedPreferences(DouyuPlusConfig.PREFS_NAME, 0).edit()
                .putInt("cas_level", 40).putInt("sgsr_level", 60)
                .putBoolean("pad_mode", true).putBoolean("ad_block", true).putBoolean("ai_strengthen", true)
                .putBoolean("danmu_clean", true).putBoolean("danmu_merge", true).putBoolean("danmu_suffix", true)
                .putBoolean("add_one_no_cd", true).putBoolean("performance", true).commit();
        // 2 is the mode Host wrote in its constructor.
        assertEquals(2, DouyuPlusConfig.getAutoQualityMode(null));
        assertEquals(40, DouyuPlusConfig.getCasLevel(host.app));
        assertEquals(60, DouyuPlusConfig.getSgsrLevel(null));
        assertTrue(DouyuPlusConfig.isPadModeEnabled() && DouyuPlusConfig.isAdBlockEnabled()
                && DouyuPlusConfig.isAiStrengthenEnabled() && DouyuPlusConfig.isDanmuCleanEnabled()
                && DouyuPlusConfig.isDanmuMergeEnabled() && DouyuPlusConfig.isDanmuSuffixEnabled()
                && DouyuPlusConfig.isAddOneNoCdEnabled() && DouyuPlusConfig.isPerformanceEnabled());
    }

    @Test
    public void debugLinesAreWrittenOnlyInDebugMode() throws Throwable {
        Host host = new Host(0, false);
        // debug_mode is unset and reads as false, so this line is dropped.
        DouyuLog.d("DouyuPlus_Settings", "hidden");
        host.app.getSharedPreferences(DouyuPlusConfig.PREFS_NAME, 0).edit().putBoolean("debug_mode", true).commit();
        DouyuLog.d("DouyuPlus_Settings", "shown");
        // Only the second line was logged, and at DEBUG level.
        assertEquals(1, ShadowLog.getLogsForTag("DouyuPlus_Settings").size());
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("DouyuPlus_Settings").get(0).type);
        assertEquals("shown", ShadowLog.getLogsForTag("DouyuPlus_Settings").get(0).msg);
    }
}
