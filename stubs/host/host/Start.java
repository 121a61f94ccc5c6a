/*
 * Stand-in for the device that loads the module: a Robolectric run (Android's host here) that
 * loads the class named in assets/xposed_init into the stand-in host app, seeds the settings,
 * opens the room of a room file through the stand-in presenter and definition neuron, runs the
 * steps given (broadcasts, the user's picks, leaving and opening rooms, preloads and prefetches) in
 * their order, and prints what the module did after each step. The start script
 * in the project's root passes its arguments here; see the README.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import com.douyu.module.base.user.UserBox;
import com.douyu.module.home.pages.main.MainActivity;
import com.douyu.module.player.p.rambobase.RamboPlayerActivity;
import com.douyu.module.player.p.rambobase.player.RamboPlayerPresenter;
import com.douyu.module.player.p.rambobase.prestream.BatchPreStreamManager;
import com.douyu.module.player.p.rambodefinition.RamboDefinitionNeuron;
import com.douyu.sdk.playerframework.business.live.liveuser.beans.LineBean;
import com.douyu.sdk.playerframework.business.live.liveuser.beans.LiveRateBean;
import com.douyu.sdk.playerframework.business.live.liveuser.beans.RoomInfoBean;
import com.douyu.sdk.playerframework.business.live.liveuser.beans.RoomRtmpInfo;
import com.douyu.sdk.playerframework.framework.config.Config;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import io.github.dalsanor.douyuplus.DouyuPlusConfig;
import io.github.dalsanor.douyuplus.TestRunner;
import io.github.dalsanor.douyuplus.views.DouyuPlusIconDrawable;
import io.github.dalsanor.douyuplus.views.SettingsTheme;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private Application app;
    private JSONObject room;
    private ActivityController<MainActivity> home;
    private ActivityController<RamboPlayerActivity> player;
    private RamboDefinitionNeuron neuron;
    private RamboPlayerPresenter presenter;
    private RamboPlayerPresenter preloader;
    private RoomRtmpInfo preloadStream;
    private int logsShown;
    private int toastsShown;

    @Test
    public void start() throws Throwable {
        String[] args = System.getProperty("start.args", "").trim().split("\\s+");
        app = RuntimeEnvironment.getApplication();
        String roomFile = "room.json";
        List<String[]> steps = new ArrayList<>();
        boolean copyLogs = false;
        SharedPreferences.Editor prefs = app.getSharedPreferences(DouyuPlusConfig.PREFS_NAME, 0).edit();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--room": roomFile = args[++i]; break;
                case "--mode": prefs.putInt("auto_quality_mode", Integer.parseInt(args[++i])); break;
                case "--auto-line": prefs.putBoolean("enable_auto_switch_line", Boolean.parseBoolean(args[++i])); break;
                case "--debug": prefs.putBoolean("debug_mode", true); break;
                case "--send": case "--rate": case "--line": case "--open": case "--preload": case "--prefetch":
                    steps.add(new String[]{args[i], args[++i]}); break;
                case "--leave": steps.add(new String[]{args[i], ""}); break;
                case "--copy-logs": copyLogs = true; break;
                case "--views": views(); return;
                case "": break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        prefs.commit();

        room = new JSONObject(new String(Files.readAllBytes(Paths.get(roomFile)), StandardCharsets.UTF_8));
        UserBox.b().login = room.optBoolean("login");
        UserBox.b().vip = room.optBoolean("vip");
        UserBox.b().uid = room.optString("uid");
        wifi(room.optBoolean("wifi"));
        report("load " + loadModule());

        home = Robolectric.buildActivity(MainActivity.class).setup();
        open(room.getString("roomId"));
        for (String[] step : steps) {
            switch (step[0]) {
                case "--send": send(step[1]); break;
                case "--rate": pickRate(step[1]); break;
                case "--line": pickLine(step[1]); break;
                case "--leave": leave(); break;
                case "--open": open(step[1]); break;
                case "--preload": preload(step[1]); break;
                default: prefetch(step[1]);
            }
        }
        if (copyLogs) {
            Thread.sleep(500);
            TestRunner.copyDebugLogsToClipboard(app);
            ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
            report("copy logs");
            System.out.println("  clipboard (" + clipboard.getPrimaryClip().getDescription().getLabel() + "):\n"
                    + clipboard.getPrimaryClip().getItemAt(0).getText());
        }
    }

    /** Opens a room in the player, starting the player activity first when none is open. */
    private void open(String roomId) throws Exception {
        if (presenter == null) {
            home.pause();
            player = Robolectric.buildActivity(RamboPlayerActivity.class,
                    new Intent(app, RamboPlayerActivity.class).putExtra("roomId", roomId)).setup();
            neuron = new RamboDefinitionNeuron(player.get());
            presenter = new RamboPlayerPresenter(player.get(), neuron, stream(room));
        }
        openRoom(neuron, presenter, roomId);
        report("open room " + roomId);
    }

    private void send(String extras) throws Exception {
        Intent intent = new Intent(TestRunner.ACTION_TEST);
        for (String extra : extras.split(",")) {
            String[] kv = extra.split("=", 2);
            if (kv[0].startsWith("open_")) {
                intent.putExtra(kv[0], kv.length < 2 || Boolean.parseBoolean(kv[1]));
            } else {
                intent.putExtra(kv[0], kv.length < 2 ? "" : kv[1]);
            }
        }
        app.sendBroadcast(intent);
        report("broadcast " + extras);
    }

    /** The user picks one of the room's rates from the player's menu. */
    private void pickRate(String rate) throws Exception {
        for (LiveRateBean bean : neuron != null ? neuron.roomRtmpInfo.rateBeanList : new ArrayList<LiveRateBean>()) {
            if (bean.rate.equals(rate)) {
                neuron.aF(bean);
                report("pick rate " + rate + " (" + bean.name + ")");
                return;
            }
        }
        report("pick rate " + rate + ": refused, " + (neuron != null ? "the room offers no such rate" : "no room is open"));
    }

    /** The user picks one of the room's lines, by cdn, from the player's menu. */
    private void pickLine(String cdn) throws Exception {
        for (LineBean bean : neuron != null ? neuron.roomRtmpInfo.lineBeans : new ArrayList<LineBean>()) {
            if (bean.c.equals(cdn)) {
                neuron.ZE(bean);
                report("pick line " + cdn + " (" + bean.b + ")");
                return;
            }
        }
        report("pick line " + cdn + ": refused, " + (neuron != null ? "the room offers no such line" : "no room is open"));
    }

    /** The user backs out of the room: the presenter leaves it and is released, the home page comes back. */
    private void leave() throws Exception {
        if (presenter == null) {
            report("leave: refused, no room is open");
            return;
        }
        String roomId = presenter.X;
        presenter.VC();
        presenter.detachView(false);
        presenter.release();
        player.pause().stop().destroy();
        home.resume();
        neuron = null;
        presenter = null;
        preloader = null;
        report("leave room " + roomId);
    }

    /** The player preloads a room on its second presenter (Z false), which requests the room's stream. */
    private void preload(String roomId) throws Exception {
        if (presenter == null) {
            report("preload " + roomId + ": refused, no room is open");
            return;
        }
        if (preloader == null) {
            preloadStream = stream(room);
            preloader = new RamboPlayerPresenter(player.get(), new RamboDefinitionNeuron(player.get()), preloadStream);
            preloader.Z = false;
        }
        preloader.BB(roomId);
        report("preload room " + roomId + ": stream on line " + line(preloadStream.rtmp_cdn) + ", rate " + preloadStream.rate);
    }

    /** The host prefetches rooms' streams; prints the line each one asked for. */
    private void prefetch(String roomIds) throws Exception {
        StringBuilder asked = new StringBuilder();
        for (Map.Entry<String, String> e : new BatchPreStreamManager().requestStreamInfos(Arrays.asList(roomIds.split(","))).entrySet()) {
            asked.append(asked.length() > 0 ? ", " : "").append(e.getKey()).append(" on line ").append(line(e.getValue()));
        }
        report("prefetch " + asked);
    }

    private static String line(String cdn) {
        return TextUtils.isEmpty(cdn) ? "(default)" : cdn;
    }

    /** Puts the device on Wi-Fi, or on mobile data. */
    public static void wifi(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities network = ShadowNetworkCapabilities.newInstance();
        shadowOf(network).addTransportType(on ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), network);
    }

    /** Loads the class named in assets/xposed_init and runs its handleLoadPackage for the host package. */
    public static String loadModule() throws Throwable {
        String entry;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Start.class.getClassLoader().getResourceAsStream("assets/xposed_init"), StandardCharsets.UTF_8))) {
            // Only the first line of assets/xposed_init is read, and it is not checked for a
            // leading #; Xposed on a device loads each entry class listed there and skips comment
            // lines.
            entry = in.readLine().trim();
        }
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        lpparam.packageName = "air.tv.douyu.android";
        lpparam.classLoader = Start.class.getClassLoader();
        ((IXposedHookLoadPackage) Class.forName(entry, true, lpparam.classLoader)
                .getDeclaredConstructor().newInstance()).handleLoadPackage(lpparam);
        return entry;
    }

    /** The stream the presenter's server serves: the room's default line and rate, its rates and lines. */
    private static RoomRtmpInfo stream(JSONObject room) throws Exception {
        RoomRtmpInfo info = new RoomRtmpInfo();
        info.rtmp_cdn = room.getString("cdn");
        info.rate = room.getString("rate");
        JSONArray rates = room.getJSONArray("rates");
        for (int i = 0; i < rates.length(); i++) {
            JSONObject r = rates.getJSONObject(i);
            LiveRateBean bean = new LiveRateBean();
            bean.rate = r.getString("rate");
            bean.name = r.getString("name");
            bean.bit = r.optString("bit");
            bean.highBitRate = r.optBoolean("highBit");
            bean.needVip = r.optBoolean("vip");
            info.rateBeanList.add(bean);
        }
        JSONArray lines = room.getJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.getJSONObject(i);
            LineBean bean = new LineBean();
            bean.a = i;
            bean.b = l.getString("name");
            bean.c = l.getString("cdn");
            bean.d = l.optInt("priority");
            info.lineBeans.add(bean);
        }
        return info;
    }

    /**
     * Opens a room in the player as the host does: room change, stream start (TC for the player's
     * first room, k1 after), room info.
     */
    public static void openRoom(RamboDefinitionNeuron neuron, RamboPlayerPresenter presenter, String roomId) {
        neuron.onRoomChange();
        if (presenter.X == null) {
            presenter.TC(roomId);
        } else {
            presenter.k1(roomId);
        }
        RoomInfoBean bean = new RoomInfoBean();
        bean.roomId = roomId;
        neuron.BE(bean);
    }

    /** Runs what the step posted, prints what it left and follows the activities it started. */
    private void report(String step) throws Exception {
        System.out.println("== " + step);
        // Work posted to the main looper runs only when the test idles it, so this call lets each
        // step's posted tasks, logs and toasts happen before they are printed.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            if (item.tag.startsWith("DouyuPlus")) {
                System.out.println("  log " + item.tag + ": " + item.msg);
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
        if (neuron != null && neuron.roomRtmpInfo != null) {
            System.out.println("  player: room " + neuron.roomRtmpInfo.roomId + ", rate "
                    + neuron.roomRtmpInfo.rate + ", line " + neuron.roomRtmpInfo.rtmp_cdn);
        }
        System.out.println("  global Config line: " + line(Config.R.k()));
        Intent started;
        // Robolectric records started activities rather than launching them, so a player activity
        // that the module starts is opened here by hand with the room id from its intent.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("  launched: " + started.getComponent().getClassName()
                    + (started.getExtras() != null ? " " + started.getExtras() : ""));
            if (started.getComponent().getClassName().equals(RamboPlayerActivity.class.getName())) {
                open(started.getStringExtra("roomId"));
            }
        }
    }

    /** Builds the settings controls in light and dark mode and draws the gear icon. */
    private void views() {
        for (boolean night : new boolean[]{false, true}) {
            RuntimeEnvironment.setQualifiers(night ? "night" : "notnight");
            boolean dark = SettingsTheme.isDarkMode(app, getClass().getClassLoader());
            SettingsTheme.Palette p = SettingsTheme.of(dark);
            System.out.println("== " + (dark ? "dark" : "light") + " (density "
                    + app.getResources().getDisplayMetrics().density + ")");
            System.out.printf("  palette: dialogBg #%08X, textPrimary #%08X, accent #%08X, trackOn #%08X, trackOff #%08X%n",
                    p.dialogBg, p.textPrimary, p.accent, p.switchTrackOn, p.switchTrackOff);
            Switch sw = SettingsTheme.createStyledSwitch(app, p);
            System.out.println("  switch: min width " + sw.getSwitchMinWidth() + "px, track "
                    + size(sw.getTrackDrawable()) + ", thumb " + size(sw.getThumbDrawable()));
            SeekBar sb = SettingsTheme.createStyledSeekBar(app, p);
            System.out.println("  seek bar: thumb " + size(sb.getThumb()) + ", padding "
                    + sb.getPaddingLeft() + "/" + sb.getPaddingTop() + "px");
            System.out.println("  radio dot: " + size(SettingsTheme.createRadioDotDrawable(app, p, true))
                    + ", chevron: " + size(SettingsTheme.createChevronDrawable(app, p.textMuted, false)));
            GradientDrawable card = SettingsTheme.roundedRect(p.cardBg, SettingsTheme.dpF(app, 12), 1, p.cardStroke);
            System.out.printf("  card: colour #%08X, radius %.1fpx; ripple row: %s%n", card.getColor().getDefaultColor(),
                    card.getCornerRadius(), SettingsTheme.rippleRoundedRect(p.entryRowBg, p.ripple, 8).getClass().getSimpleName());

            DouyuPlusIconDrawable gear = new DouyuPlusIconDrawable();
            gear.setIconColor(p.textPrimary);
            Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            gear.setBounds(0, 0, 48, 48);
            gear.draw(new Canvas(bitmap));
            int inked = 0;
            for (int x = 0; x < 48; x++) {
                for (int y = 0; y < 48; y++) {
                    if (Color.alpha(bitmap.getPixel(x, y)) == 255) inked++;
                }
            }
            System.out.printf("  gear icon 48x48: colour #%08X, centre pixel #%08X, %d opaque pixels%n",
                    gear.getIconColor(), bitmap.getPixel(24, 24), inked);
        }
    }

    private static String size(Drawable d) {
        return d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight() + "px";
    }
}
