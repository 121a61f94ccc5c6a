/*
 * Robolectric tests of the module's test broadcast. Each case sends ACTION_TEST with string or
 * boolean extras, drains the main looper, and checks the setting, rate, started activity or danmu
 * the receiver produced. An intent with no known command makes the receiver send a test danmu and
 * show a toast; the setting command is checked not to do this.
 */
package io.github.dalsanor.douyuplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.douyu.module.player.p.rambobase.RamboPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.douyu.danmuopt.manager.DanmuOptMgr;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
    private Host host;

    /**
     * Tags the extras with ACTION_TEST and runs queued main-looper work so the receiver has
     * finished. Returns the next activity it started, or null if it started none.
     */
    private Intent send(Intent extras) {
        host.app.sendBroadcast(extras.setAction(TestRunner.ACTION_TEST));
        Host.idle();
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void enableAutoLineTurnsTheSettingOnWithoutTheDefaultTest() throws Throwable {
        host = new Host(2, false).player();
        // Counts the danmu already sent, so the check below proves this command added no default
        // test danmu.
        int sent = DanmuOptMgr.ts(host.app).sent.size();
        // The value is the string "true", not a boolean extra.
        send(new Intent().putExtra("enable_auto_line", "true"));
        assertTrue(DouyuPlusConfig.isAutoSwitchLineEnabled(null));
        assertEquals(sent, DanmuOptMgr.ts(host.app).sent.size());
    }

    @Test
    public void manualRateSwitchesAndLocksTheRate() throws Throwable {
        host = new Host(2, false).player();
        host.open("4001");
        send(new Intent().putExtra("manual_rate", "4"));
        assertEquals("4", host.neuron.roomRtmpInfo.rate);
        // Mode 2 is on, yet a later prepare must leave the hand-set rate 4 in place.
        host.neuron.onVideoPrepared();
        Host.idle();
        assertEquals("4", host.neuron.roomRtmpInfo.rate);
    }

    @Test
    public void roomIdOpensThatRoomAlongWithASettingChange() throws Throwable {
        host = new Host(2, false).player();
        // Both extras arrive in one broadcast: the room opens and the setting still changes.
        Intent started = send(new Intent().putExtra("room_id", "4002").putExtra("enable_auto_line", "true"));
        assertEquals(RamboPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("4002", started.getStringExtra("roomId"));
        assertTrue(DouyuPlusConfig.isAutoSwitchLineEnabled(null));
    }

    @Test
    public void followCommandsOpenTheFollowPages() throws Throwable {
        host = new Host(2, false).player();
        Intent fans = send(new Intent().putExtra("open_follow_fans", true));
        assertEquals("com.douyu.module.follow.p.live.page.myfollow.FollowFansActivity", fans.getComponent().getClassName());
        // 80001 is the uid Host gives UserBox, so the fans page opens for the signed-in user.
        assertEquals("80001", fans.getStringExtra("uid"));
        Intent follow = send(new Intent().putExtra("open_new_follow", true));
        assertEquals("com.douyu.module.follow.p.live.NewFollowActivity", follow.getComponent().getClassName());
    }

    @Test
    public void noCommandSendsATestDanmu() throws Throwable {
        host = new Host(2, false).player();
        // With no extras, no activity is started.
        assertNull(send(new Intent()));
        List<String> sent = DanmuOptMgr.ts(host.app).sent;
        assertTrue(sent.get(sent.size() - 1).startsWith("DouyuPlus_Test弹幕_"));
        assertEquals("⚡ [DouyuPlus] 端到端实测验证完成! 请检查 Logcat", ShadowToast.getTextOfLatestToast());
    }
}
