/*
 * Tests that a rate picked by hand holds against auto quality. The pick survives a re-prepare,
 * reopening the same room, and another presenter preloading other rooms. It is released by opening
 * a different room or by the presenter leaving the room.
 */
package io.github.dalsanor.douyuplus;

import static org.junit.Assert.assertEquals;

import com.douyu.module.player.p.rambobase.player.RamboPlayerPresenter;
import com.douyu.module.player.p.rambodefinition.RamboDefinitionNeuron;
import com.douyu.sdk.playerframework.business.live.liveuser.beans.RoomRtmpInfo;
import com.douyu.sdk.playerframework.business.live.liveuser.rtmp.DYRtmpPlayerLoader;
import com.douyu.sdk.playerframework.framework.config.Config;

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
        // After the manual pick, the loader reads -1, the same value ModuleTest sees when auto
        // quality does not apply.
        assertEquals(-1, DYRtmpPlayerLoader.k().l());

        // Reopening the same room keeps the lock, so the stream stays at its initial rate 1
        // instead of moving to 8.
        host.open("3001");
        assertEquals("1", host.neuron.roomRtmpInfo.rate);

        // A different room clears the lock, and auto quality picks 8 again.
        host.open("3002");
        assertEquals("8", host.neuron.roomRtmpInfo.rate);
    }

    @Test
    public void leavingARoomClearsItsLineAndLockSoReopeningPicksTheBestRate() throws Throwable {
        Host host = new Host(2, true).player();
        host.open("3003");
        // Index 3 is the rate-2 entry, picked by hand through the neuron.
        host.neuron.aF(host.stream.rateBeanList.get(3));
        Host.idle();
        assertEquals("2", host.neuron.roomRtmpInfo.rate);

        host.presenter.VC();
        assertEquals("", Config.R.k());
        // Reopening after leaving picks 8 and moves to tct-h5 again, showing that both the lock
        // and the line were cleared.
        host.open("3003");
        assertEquals("8", host.neuron.roomRtmpInfo.rate);
        assertEquals("tct-h5", host.neuron.roomRtmpInfo.rtmp_cdn);
    }

    @Test
    public void preloadingRoomsOnASecondPresenterKeepsTheMainRoomsLock() throws Throwable {
        Host host = new Host(2, false).player();
        host.open("3004");
        host.neuron.aF(host.stream.rateBeanList.get(3));
        RamboPlayerPresenter preloader = new RamboPlayerPresenter(host.activity,
                new RamboDefinitionNeuron(host.activity), new RoomRtmpInfo());
        preloader.Z = false;
        // Preloads two other rooms on a separate presenter; this must not count as the main room
        // changing.
        preloader.BB("3005");
        preloader.BB("3006");
        host.neuron.onVideoPrepared();
        Host.idle();
        assertEquals("2", host.neuron.roomRtmpInfo.rate);
    }
}
