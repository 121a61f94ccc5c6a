/*
 * Robolectric tests of automatic line switching. With the setting on, a room opened on its default
 * ws-h5 line moves to the best line that is not an RTC line. The line stays put when switching is
 * off, play is paid, only an RTC line is left, or the user picked a line. Host's lines are ws-h5
 * at priority 5, tct-rtc at 10, tct-h5 at 8 and hw-h5 at 6.
 */
package io.github.dalsanor.douyuplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.douyu.module.player.p.rambobase.prestream.BatchPreStreamManager;
import com.douyu.sdk.playerframework.framework.config.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LineTest {
    @Test
    public void aRoomOnItsDefaultLineOpensOnTheBestNonRtcLine() throws Throwable {
        Host host = new Host(0, true).player();
        host.open("2001");
        // tct-rtc has the highest priority, 10, but is passed over; tct-h5, at 8, is the best of
        // the rest.
        assertEquals("tct-h5", host.neuron.roomRtmpInfo.rtmp_cdn);
        assertEquals("斗鱼Plus: 已自动切换至备用线路 (备用线路1)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOpenedPlayerIsMovedThroughPlayerRateAndLine() throws Throwable {
        Host host = new Host(2, true).player();
        // Sets the room and feeds the stream to the neuron directly instead of calling open, so
        // the change happens at the prepare that follows.
        host.stream.roomId = "2002";
        host.neuron.lC(host.stream);
        host.neuron.onVideoPrepared();
        Host.idle();
        assertEquals("8", host.neuron.roomRtmpInfo.rate);
        assertEquals("tct-h5", host.neuron.roomRtmpInfo.rtmp_cdn);
        // The line moves through PlayerRateAndLine with seamless set to false.
        assertFalse(host.neuron.player.seamless);
    }

    @Test
    public void theLineStaysWhenSwitchingIsOffThePlayIsPaidOrOnlyRtcIsLeft() throws Throwable {
        Host off = new Host(0, false).player();
        off.open("2003");
        assertEquals("ws-h5", off.neuron.roomRtmpInfo.rtmp_cdn);

        Host paid = new Host(0, true).player();
        // A paymentMode of 1 keeps the default line even with switching on.
        paid.stream.paymentMode = 1;
        paid.open("2004");
        assertEquals("ws-h5", paid.neuron.roomRtmpInfo.rtmp_cdn);

        Host rtc = new Host(0, true).player();
        // Removes tct-h5 and hw-h5, leaving only ws-h5 and the RTC line tct-rtc, so there is no
        // other line to move to.
        rtc.stream.lineBeans.subList(2, 4).clear();
        rtc.open("2005");
        assertEquals("ws-h5", rtc.neuron.roomRtmpInfo.rtmp_cdn);
    }

    @Test
    public void prefetchAsksForDefaultLinesWhileARoomIsMoved() throws Throwable {
        Host host = new Host(0, true).player();
        host.open("2006");
        // Records the value after the move so the check below can confirm the prefetch leaves it
        // unchanged.
        String moved = Config.R.k();
        // The prefetch for room 2007 yields an empty string for that room.
        assertEquals("", new BatchPreStreamManager().requestStreamInfos(Collections.singletonList("2007")).get("2007"));
        assertEquals(moved, Config.R.k());
    }

    @Test
    public void aLinePickedByHandStaysWhenSwitchingIsTurnedOnLater() throws Throwable {
        Host host = new Host(0, false).player();
        host.open("2008");
        // hw-h5 is picked by hand while switching is off; turning switching on afterwards must not
        // move it.
        host.neuron.ZE(host.stream.lineBeans.get(3));
        host.app.getSharedPreferences(DouyuPlusConfig.PREFS_NAME, 0).edit().putBoolean("enable_auto_switch_line", true).commit();
        host.neuron.onVideoPrepared();
        Host.idle();
        assertEquals("hw-h5", host.neuron.roomRtmpInfo.rtmp_cdn);
    }
}
