package io.github.dalsanor.douyuplus;

import static org.junit.Assert.assertEquals;

import com.douyu.sdk.playerframework.business.live.liveuser.rtmp.DYRtmpPlayerLoader;

import io.github.dalsanor.douyuplus.hooks.AutoQualityHook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManualLockTest {
    @Test
    public void aManualPickHoldsUntilTheRoomChanges() throws Throwable {
        Host host = new Host(2, false).player();
        host.open("3001");
        AutoQualityHook.simulateUserManualSwitch("2", "超清");
        Host.idle();
        assertEquals("2", host.neuron.roomRtmpInfo.rate);
        assertEquals(-1, DYRtmpPlayerLoader.k().l());

        host.open("3001");
        assertEquals("1", host.neuron.roomRtmpInfo.rate);

        host.open("3002");
        assertEquals("8", host.neuron.roomRtmpInfo.rate);
    }
}
