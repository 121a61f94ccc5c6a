/*
 * Test fixture that loads the module into the host classes and builds a player the way the host
 * does, so tests can open rooms and read back the rate and line the module chose. The constructor
 * resets static state and writes the settings. player() then builds the activity, the neuron, a
 * stream with four rates and four lines, and a presenter over them. open and idle drive a room
 * change and run the work it posted.
 */
package io.github.dalsanor.douyuplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.douyu.module.base.user.UserBox;
import com.douyu.module.player.p.rambobase.RamboPlayerActivity;
import com.douyu.module.player.p.rambobase.player.RamboPlayerPresenter;
import com.douyu.module.player.p.rambodefinition.RamboDefinitionNeuron;
import com.douyu.sdk.playerframework.business.live.liveuser.beans.LineBean;
import com.douyu.sdk.playerframework.business.live.liveuser.beans.LiveRateBean;
import com.douyu.sdk.playerframework.business.live.liveuser.beans.RoomRtmpInfo;
import com.douyu.sdk.playerframework.framework.config.Config;

import host.Start;

import io.github.dalsanor.douyuplus.hooks.AutoQualityHook;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Loads the module into the stand-in host once per sandbox and drives a player as the host does. */
final class Host {
    /**
     * Set after the first load, so later Host instances in the same class loader skip loading the
     * module again.
     */
    private static boolean loaded;

    final Application app = RuntimeEnvironment.getApplication();
    RamboPlayerActivity activity;
    RamboDefinitionNeuron neuron;
    RamboPlayerPresenter presenter;
    RoomRtmpInfo stream;

    /** A host with the module loaded, signed in without VIP, on Wi-Fi, with the given settings. */
    Host(int mode, boolean autoLine) throws Throwable {
        if (!loaded) {
            Start.loadModule();
            loaded = true;
        }
        // Clears static flags left by earlier tests, so each Host starts with no registered
        // receiver and no manual rate pick.
        ReflectionHelpers.setStaticField(TestRunner.class, "sReceiverRegistered", false);
        ReflectionHelpers.setStaticField(AutoQualityHook.class, "sHasUserManualSwitched", false);
        Config.R.l0("");
        UserBox.b().login = true;
        UserBox.b().vip = false;
        UserBox.b().uid = "80001";
        // Uses commit rather than apply, so the values are written before the module reads them.
        // Mode 0 is off, 1 is Wi-Fi only and 2 is always.
        app.getSharedPreferences(DouyuPlusConfig.PREFS_NAME, 0).edit()
                .putInt("auto_quality_mode", mode).putBoolean("enable_auto_switch_line", autoLine).commit();
        Start.wifi(true);
    }

    /** The player activity, resumed, with its neuron and presenter over a stream on line ws-h5 at rate 1. */
    Host player() {
        // setup() creates, starts and resumes the activity before the neuron is built on it.
        activity = Robolectric.buildActivity(RamboPlayerActivity.class,
                new Intent(app, RamboPlayerActivity.class)).setup().get();
        neuron = new RamboDefinitionNeuron(activity);
        stream = new RoomRtmpInfo();
        stream.rtmp_cdn = "ws-h5";
        // No entry offers rate 1, so any rate other than 1 after opening a room was chosen by the
        // module.
        stream.rate = "1";
        rate("13", "蓝光HDR", "10000", false, true);
        rate("8", "蓝光8M", "8000", false, false);
        rate("4", "蓝光4M", "4000", true, false);
        rate("2", "超清", "2000", false, false);
        // ws-h5 matches the stream's current cdn, so the room opens on the first line added here.
        line("主线路", "ws-h5", 5);
        line("极速线路", "tct-rtc", 10);
        line("备用线路1", "tct-h5", 8);
        line("备用线路2", "hw-h5", 6);
        presenter = new RamboPlayerPresenter(activity, neuron, stream);
        return this;
    }

    /**
     * Appends a rate entry to the stream and returns it, so a test can set further fields; bit is
     * a string and may be empty.
     */
    LiveRateBean rate(String rate, String name, String bit, boolean highBit, boolean vip) {
        LiveRateBean bean = new LiveRateBean();
        bean.rate = rate;
        bean.name = name;
        bean.bit = bit;
        bean.highBitRate = highBit;
        bean.needVip = vip;
        stream.rateBeanList.add(bean);
        return bean;
    }

    void line(String name, String cdn, int priority) {
        LineBean bean = new LineBean();
        // Taken from the list size, so lines are numbered 0, 1, 2 and so on in the order they are
        // added.
        bean.a = stream.lineBeans.size();
        bean.b = name;
        bean.c = cdn;
        bean.d = priority;
        stream.lineBeans.add(bean);
    }

    /** Opens a room as the host does: room change, stream start through the presenter, room info. */
    void open(String roomId) {
        // idle runs the main-looper work the open posted, so the result is in place by the time
        // open returns.
        Start.openRoom(neuron, presenter, roomId);
        idle();
    }

    /**
     * Runs all due main-looper tasks, which Robolectric's paused looper does not run on its own.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
