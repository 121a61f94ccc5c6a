/*
 * Robolectric tests of the rate that auto quality picks when a room opens. Each case is driven
 * through Host, which starts signed in without VIP, on Wi-Fi, at rate 1, with entries 13 (VIP), 8,
 * 4 (high bitrate) and 2. Each case asserts the rate the neuron's stream ends on.
 */
package io.github.dalsanor.douyuplus;

import static org.junit.Assert.assertEquals;

import com.douyu.module.base.user.UserBox;
import com.douyu.sdk.playerframework.business.live.liveuser.beans.LiveRateBean;

import host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoQualityTest {
    @Test
    public void openingARoomSwitchesToTheBestRateTheUserMayWatch() throws Throwable {
        Host host = new Host(2, false).player();
        host.open("1001");
        assertEquals("8", host.neuron.roomRtmpInfo.rate);
        assertEquals("斗鱼Plus: 已自动切换至最高画质 (蓝光8M)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modeDecidesWhetherToSwitch() throws Throwable {
        Host off = new Host(0, false).player();
        off.open("1002");
        assertEquals("1", off.neuron.roomRtmpInfo.rate);

        Host mobile = new Host(1, false).player();
        // Wi-Fi is switched off after the constructor turned it on, so mode 1 sees mobile data
        // when the room opens.
        Start.wifi(false);
        mobile.open("1003");
        assertEquals("1", mobile.neuron.roomRtmpInfo.rate);

        Host wifi = new Host(1, false).player();
        wifi.open("1004");
        assertEquals("8", wifi.neuron.roomRtmpInfo.rate);
    }

    @Test
    public void vipAndLoginDecideWhichRatesCount() throws Throwable {
        Host vip = new Host(2, false).player();
        // Set after the constructor, because the constructor resets VIP to false.
        UserBox.b().vip = true;
        vip.open("1005");
        assertEquals("13", vip.neuron.roomRtmpInfo.rate);

        Host ultra = new Host(2, false).player();
        // The 2K entry is marked VIP-only, yet the non-VIP user is still moved to it.
        ultra.rate("15", "2K", "", false, true);
        ultra.open("1006");
        assertEquals("15", ultra.neuron.roomRtmpInfo.rate);

        Host signedOut = new Host(2, false).player();
        UserBox.b().login = false;
        // Index 1 is the rate-8 entry. With it removed and the user signed out, neither the VIP 13
        // nor the high-bitrate 4 is chosen, which leaves 2.
        signedOut.stream.rateBeanList.remove(1);
        signedOut.open("1007");
        assertEquals("2", signedOut.neuron.roomRtmpInfo.rate);
    }

    @Test
    public void tierOutranksBonusesAndTheAdaptiveEntryIsSkipped() throws Throwable {
        Host host = new Host(2, false).player();
        // Clears the default entries so that only the four added below compete.
        host.stream.rateBeanList.clear();
        host.rate("1", "高清", "2000000", true, false);
        host.rate("2", "超清", "", false, false);
        host.rate("5", "超清60帧", "", false, false);
        LiveRateBean adaptive = host.rate("16", "4K", "", false, false);
        adaptive.autoRate = true;
        host.open("1008");
        // Rate 5 wins because the 4K entry is skipped as adaptive, and the 60-frame tier beats
        // plain 超清 as well as 高清, despite 高清's larger bit value.
        assertEquals("5", host.neuron.roomRtmpInfo.rate);
    }
}
