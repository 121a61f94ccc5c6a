/*
 * Stand-in for the host app's rate and line switcher: i moves the neuron's stream to the given cdn,
 * keeps whether the switch was seamless and has the player prepare the new stream; it runs
 * through the Xposed stand-in's dispatch.
 */
package com.douyu.module.player.p.common.player;

import com.douyu.module.player.p.rambodefinition.RamboDefinitionNeuron;

import de.robv.android.xposed.XposedBridge;

public class PlayerRateAndLine {
    private final RamboDefinitionNeuron neuron;
    public boolean seamless;

    public PlayerRateAndLine(RamboDefinitionNeuron neuron) {
        this.neuron = neuron;
    }

    /** rateState is 1 when the call comes with a rate change, 0 for a line change alone. */
    public void i(String cdn, int rateState, boolean seamless) {
        XposedBridge.dispatch(this, "i", a -> {
            neuron.roomRtmpInfo.rtmp_cdn = (String) a[0];
            this.seamless = (Boolean) a[2];
            neuron.onVideoPrepared();
            return null;
        }, cdn, rateState, seamless);
    }
}
