/*
 * Hooks the host app's live player through Xposed so that a room starts on the highest-scoring
 * quality and, when line switching is enabled, on an alternate non-RTC CDN line instead of the
 * default one. Two paths do the work. Before the player opens, the presenter's GB hook writes a
 * target cdn into the global Config, cancels that GB call and posts reload(). After the neuron
 * receives stream info (lC, onVideoPrepared), triggerAutoQuality picks a rate and a line and posts
 * a main-thread call to aF or ZE, and the PlayerRateAndLine.i hook injects the pending cdn. State
 * lives in static fields and weak maps keyed by presenter or neuron, which room-change, exit and
 * release hooks clear; sIsAutoSwitching and sIsPreOpenReloading wrap the module's own calls so the
 * other hooks ignore them.
 */
package io.github.dalsanor.douyuplus.hooks;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import io.github.dalsanor.douyuplus.DouyuLog;
import io.github.dalsanor.douyuplus.DouyuPlusConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

/**
 * 斗鱼直播自动切换到最高画质与备用线路
 */
public class AutoQualityHook {
    private static final String TAG = "DouyuPlus_AutoQuality";
    /**
     * Handler on the main looper. Both the pre-open reload and the triggerAutoQuality switch are
     * posted through it, so hooks that fire on other threads make their player calls a turn later
     * on the main thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    
    // 最近一次自动切换画质的房间与画质
    private static String sLastSwitchedRoomId = null;
    /**
     * Together with sLastSwitchedRoomId this pair stops the same rate from being scheduled twice
     * for one room. triggerAutoQuality writes both before posting its runnable, and
     * rollbackQueuedSwitchTracking clears them when a queued switch is dropped.
     */
    private static String sLastSwitchedRate = null;

    // 正在自动切换的标记，避免被误判为用户手动切换
    private static volatile boolean sIsAutoSwitching = false;
    
    // 记录用户是否在当前房间手动切换过画质，锁定防止自动抢占
    private static volatile boolean sHasUserManualSwitched = false;
    /**
     * Room the manual lock belongs to. triggerAutoQuality honours sHasUserManualSwitched only when
     * this matches the current room or the current room id is null. The BE and VC hooks reset it
     * when the room changes or closes.
     */
    private static volatile String sUserManualRoomId = null;
    /**
     * Read only for logging; whether the lock applies depends on the flag and the room id alone.
     */
    private static volatile String sUserManualRate = null;

    // 暂存当前最新的 Neuron 弱引用和 ClassLoader
    private static volatile WeakReference<Object> sCurrentNeuronRef = null;
    /**
     * Host class loader saved by triggerAutoQuality. simulateUserManualSwitch needs it, and
     * resolveDouyuConfig and isUserLoggedIn fall back to it when the caller passes no loader.
     */
    private static volatile ClassLoader sClassLoader = null;
    /**
     * Maps each presenter to the room whose pre-open line decision is done. Weak keys let a
     * released presenter drop out of the map on its own. Every access is synchronized on the map
     * itself because hooks can run on several threads.
     */
    private static final WeakHashMap<Object, String> sLineHandledByPresenter = new WeakHashMap<>();
    /**
     * Same per-room marker for the neuron path. isLineHandled checks it, so triggerAutoQuality
     * proposes a line for a neuron and room only until it is marked, unless a rollback removes the
     * mark.
     */
    private static final WeakHashMap<Object, String> sLineHandledByNeuron = new WeakHashMap<>();
    /**
     * Filled by the ZE hook when a line change happens outside an automatic switch.
     * isUserManualLine then blocks automatic line switches for that neuron and room, both when
     * scheduling and inside the queued runnable.
     */
    private static final WeakHashMap<Object, String> sUserManualLineByNeuron = new WeakHashMap<>();
    /**
     * First rtmp_cdn each presenter saw for a room, kept as that room's default line. A later GB
     * for the same room whose cdn differs from it is treated as already off the default and is not
     * switched again.
     */
    private static final WeakHashMap<Object, DefaultLineRecord> sDefaultMainLineByPresenter = new WeakHashMap<>();
    /**
     * Last room marked handled by either path. isLineHandled treats a match as handled for any
     * neuron, which stops the neuron path from adding a second line switch after a pre-open one.
     */
    private static volatile String sLineHandledGlobalRoomId = null;
    /**
     * Room and cdn of the main presenter's default line. getActiveDefaultMainCdnForRoom returns
     * this cdn for a matching room, so the neuron path compares against the original default
     * instead of the current line. Example: default A, module switched to B; at onVideoPrepared
     * the current cdn is B and the active default is A, so the room is only marked handled.
     */
    private static volatile String sActiveDefaultMainRoomId = null;
    private static volatile String sActiveDefaultMainCdn = null;
    /**
     * True after the module wrote a cdn into the global Config, either in applyPreOpenCdnConfig or
     * through a PlayerRateAndLine.i override during an automatic switch. It makes
     * clearGlobalCdnConfigIfNeeded and the requestStreamInfos hook act even when line switching
     * has since been turned off.
     */
    private static volatile boolean sModuleOverrodeGlobalCdn = false;
    /**
     * Room whose pre-open reload is scheduled but whose reloaded GB has not arrived yet. While it
     * names a room, triggerAutoQuality and its runnable skip that room, and onRoomChange and
     * requestStreamInfos leave the Config alone.
     */
    private static volatile String sLineReloadInFlightRoomId = null;
    /**
     * Together with sPendingPreOpenLineDisplay this holds the toast for a pre-open switch. It is
     * shown when the reloaded GB for the same room arrives, not when the reload is queued, and is
     * dropped if the reload throws or the room's tracking is cleared.
     */
    private static volatile String sPendingPreOpenToastRoomId = null;
    private static volatile String sPendingPreOpenLineDisplay = null;
    /**
     * True only while the module's own reload() call is on the stack. The lifecycle hooks (VC,
     * release, TC, k1, BB, detachView, onRoomChange, requestStreamInfos) return early during it so
     * they do not clear the line state that the reload depends on.
     */
    private static volatile boolean sIsPreOpenReloading = false;
    // 待在下一次 PlayerRateAndLine.i 调用中替换进去的 cdn，调用时被消费
    private static volatile String sPendingOverrideCdn = null;
    // 本轮自动切换是否已派发到 PlayerRateAndLine.i
    private static volatile boolean sSwitchDispatchedInPlayer = false;
    // 最近一次进行进房前线路处理的 presenter
    private static volatile WeakReference<Object> sLastPreOpenPresenterRef = null;

    // 模拟用户手动切换画质
    public static void simulateUserManualSwitch(String rate, String name) {
        // Needs a neuron that is still alive and the loader saved by triggerAutoQuality; before
        // the first lC or onVideoPrepared hook has run both are missing and the call only logs.
        // sIsAutoSwitching stays false here, so the aF hook records this call as a manual switch
        // and locks the rate for the current room.
        if (sCurrentNeuronRef != null && sCurrentNeuronRef.get() != null && sClassLoader != null) {
            try {
                Object neuron = sCurrentNeuronRef.get();
                Class<?> liveRateBeanCls = XposedHelpers.findClass("com.douyu.sdk.playerframework.business.live.liveuser.beans.LiveRateBean", sClassLoader);
                // newInstance needs an accessible no-argument constructor; any reflection failure
                // in this block is caught below and only logged.
                Object rateBean = liveRateBeanCls.newInstance();
                XposedHelpers.setObjectField(rateBean, "rate", rate);
                // Without a name the bean gets a generated one, e.g. rate "0" becomes "Rate_0".
                XposedHelpers.setObjectField(rateBean, "name", name != null ? name : "Rate_" + rate);
                
                Log.i(TAG, "Simulating user manual switch to rate=" + rate + " (name=" + name + ")");
                // aF 是用户手动切换清晰度的真实入口
                XposedHelpers.callMethod(neuron, "aF", rateBean);
            } catch (Throwable t) {
                Log.e(TAG, "simulateUserManualSwitch error", t);
            }
        } else {
            Log.w(TAG, "simulateUserManualSwitch failed: current neuron is null");
        }
    }

    /**
     * Installs every hook. Each target group sits in its own try, so a missing class or method
     * costs only that group. hookCount counts groups that installed, out of four: pre-open,
     * DYRtmpPlayerLoader, the neuron hooks and PlayerRateAndLine.i.
     */
    public static void hook(final XC_LoadPackage.LoadPackageParam lpparam) {
        int hookCount = 0;
        // True as soon as the GB hook is in place, even if some of the optional lifecycle hooks
        // after it failed.
        if (hookPreOpenLineSwitch(lpparam)) {
            hookCount++;
        }

        try {
            Class<?> dyRtmpPlayerLoaderCls = XposedHelpers.findClassIfExists(
                    "com.douyu.sdk.playerframework.business.live.liveuser.rtmp.DYRtmpPlayerLoader",
                    lpparam.classLoader
            );
            if (dyRtmpPlayerLoaderCls != null) {
                // Hook DYRtmpPlayerLoader.l() 的返回值，拦截 rate=-1 (自适应)
                XposedHelpers.findAndHookMethod(dyRtmpPlayerLoaderCls, "l", new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                        // 自动画质关闭时不处理
                        int mode = DouyuPlusConfig.getAutoQualityMode(null);
                        // Mode 0 turns the override off. isWifiConnected(null) checks the current
                        // Application's network, so with mode 1 mobile data keeps the adaptive rate.
                        if (mode == 0) {
                            return;
                        }

                        // WiFi 模式但当前是移动网络，跳过
                        if (mode == 1 && !isWifiConnected(null)) {
                            return;
                        }

                        Object res = param.getResult();
                        // Any non-negative Integer result is kept; a negative result, or one that
                        // is not an Integer, falls through to the checks below.
                        if (res instanceof Integer && (Integer) res >= 0) {
                            return; // 已经有指定的具体画质了，不拦截
                        }
                        // The manual lock is checked here without comparing room ids, unlike
                        // triggerAutoQuality, so a lock taken in the current room suppresses the
                        // override until the BE or VC hook resets it.
                        if (sHasUserManualSwitched) {
                            return; // 用户手动锁定了画质，不抢占
                        }
                        // 未登录时不替换
                        if (!isUserLoggedIn(lpparam.classLoader)) {
                            // isUserLoggedIn returns true when its own check fails, so only a
                            // confirmed logged-out user stops the replacement with 0.
                            DouyuLog.d(TAG, "DYRtmpPlayerLoader.l(): skipped rate=0 override because user is not logged in");
                            return;
                        }
                        // 原生返回了自适应(-1)，替换为 rate=0
                        param.setResult(0);
                        DouyuLog.d(TAG, "DYRtmpPlayerLoader.l(): replaced adaptive (-1) with rate=0 for initial start");
                    }
                });
                
                // 让 r() 恒返回 false
                XposedHelpers.findAndHookMethod(dyRtmpPlayerLoaderCls, "r", XC_MethodReplacement.returnConstant(false));
                // One count covers both l and r. If hooking r throws, this increment is skipped
                // even though l is already hooked.
                hookCount++;
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to hook DYRtmpPlayerLoader", t);
        }


        try {
            // When RamboDefinitionNeuron is missing, the else branch logs and returns early, so
            // the PlayerRateAndLine.i hook further down is not installed either.
            final Class<?> neuronCls = XposedHelpers.findClassIfExists("com.douyu.module.player.p.rambodefinition.RamboDefinitionNeuron", lpparam.classLoader);
            if (neuronCls != null) {
                final Class<?> rtmpInfoCls = XposedHelpers.findClassIfExists("com.douyu.sdk.playerframework.business.live.liveuser.beans.RoomRtmpInfo", lpparam.classLoader);
                
                // Hook 用户手动切换画质 (aF 方法)
                final Class<?> liveRateBeanCls = XposedHelpers.findClassIfExists("com.douyu.sdk.playerframework.business.live.liveuser.beans.LiveRateBean", lpparam.classLoader);
                if (liveRateBeanCls != null) {
                    XposedHelpers.findAndHookMethod(neuronCls, "aF",
                            liveRateBeanCls,
                            new XC_MethodHook() {
                                @Override
                                protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                                    // The module's own aF calls run with sIsAutoSwitching set, so
                                    // only calls outside that window count as manual.
                                    if (sIsAutoSwitching) {
                                        return; // 自动切换时的调用，不算做用户手动锁定
                                    }
                                    Object rateBean = param.args[0];
                                    if (rateBean == null) {
                                        return;
                                    }
                                    
                                    // Room id comes from the neuron's stream info, then its room
                                    // bean, then the global room manager.
                                    String roomId = getRoomIdFromNeuronOrGlobal(param.thisObject, lpparam.classLoader);
                                    
                                    // If the fields cannot be read, rate and name keep what was
                                    // read so far; the lock is still set.
                                    String rate = "";
                                    String name = "";
                                    try {
                                        rate = (String) XposedHelpers.getObjectField(rateBean, "rate");
                                        name = (String) XposedHelpers.getObjectField(rateBean, "name");
                                    } catch (Throwable ignored) {}
                                    
                                    // Written before the original aF runs. A triggerAutoQuality
                                    // runnable that reads the flag afterwards drops its quality
                                    // part, and a later trigger for this room skips quality
                                    // altogether.
                                    sHasUserManualSwitched = true;
                                    sUserManualRoomId = roomId;
                                    sUserManualRate = rate;
                                    
                                    Log.i(TAG, "User manually switched quality: name=" + name + ", rate=" + rate + " for roomId=" + roomId);
                                }
                            });
                }

                // Hook 用户手动切换线路 (ZE 方法)
                final Class<?> lineBeanCls = XposedHelpers.findClassIfExists("com.douyu.sdk.playerframework.business.live.liveuser.beans.LineBean", lpparam.classLoader);
                if (lineBeanCls != null) {
                    XposedHelpers.findAndHookMethod(neuronCls, "ZE",
                            lineBeanCls,
                            new XC_MethodHook() {
                                @Override
                                protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                                    if (sIsAutoSwitching) {
                                        return;
                                    }
                                    Object neuron = param.thisObject;
                                    String roomId = getRoomIdFromNeuronOrGlobal(neuron, lpparam.classLoader);
                                    // Without a room id nothing is recorded, so such a manual line
                                    // change does not block later automatic ones.
                                    if (!TextUtils.isEmpty(roomId)) {
                                        // Two marks: handled, so the neuron path does not look for
                                        // a line again, and manual, so a runnable already queued
                                        // for this room drops its line part.
                                        markLineHandled(neuron, roomId);
                                        markUserManualLine(neuron, roomId);
                                        Log.i(TAG, "User manually switched line for roomId=" + roomId);
                                    }
                                }
                            });
                }

                if (rtmpInfoCls != null) {
                    // Hook lC 方法
                    XposedHelpers.findAndHookMethod(neuronCls, "lC",
                            rtmpInfoCls,
                            new XC_MethodHook() {
                                @Override
                                protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                                    Object rtmpInfo = param.args[0];
                                    if (rtmpInfo == null) {
                                        return;
                                    }
                                    // Writing autoEnable before the original lC runs means lC sees
                                    // the changed value; a missing field is ignored.
                                    try {
                                        // 在原方法执行前把 autoEnable 置为 0，关闭原生自动画质调度
                                        XposedHelpers.setObjectField(rtmpInfo, "autoEnable", "0");
                                    } catch (Throwable ignored) {}
                                }

                                @Override
                                protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                                    // Triggers with source lC_instant, which lets
                                    // triggerAutoQuality switch quality but never the line; line
                                    // switching on the neuron path waits for onVideoPrepared.
                                    Object neuron = param.thisObject;
                                    Object rtmpInfo = param.args[0];
                                    if (rtmpInfo == null) {
                                        return;
                                    }
                                    if (DouyuPlusConfig.isDebugModeEnabled()) {
                                        logRtmpInfoDebug(rtmpInfo, "lC");
                                    }
                                    triggerAutoQuality(neuron, rtmpInfo, "lC_instant", lpparam.classLoader);
                                }
                            });
                }

                // 播放器准备完成后再次检查画质与线路
                XposedHelpers.findAndHookMethod(neuronCls, "onVideoPrepared",
                        new XC_MethodHook() {
                            @Override
                            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                                // Reads the neuron's own roomRtmpInfo field, since this method
                                // receives no stream info; if it is null or unreadable nothing
                                // happens.
                                Object neuron = param.thisObject;
                                try {
                                    Object rtmpInfo = XposedHelpers.getObjectField(neuron, "roomRtmpInfo");
                                    if (rtmpInfo != null) {
                                        if (DouyuPlusConfig.isDebugModeEnabled()) {
                                            logRtmpInfoDebug(rtmpInfo, "onVideoPrepared");
                                        }
                                        // The only trigger whose source is not lC_instant, so this
                                        // is where the neuron path can switch lines.
                                        triggerAutoQuality(neuron, rtmpInfo, "onVideoPrepared", lpparam.classLoader);
                                    }
                                } catch (Throwable ignored) {}
                            }
                        });

                try {
                    XposedHelpers.findAndHookMethod(neuronCls, "onRoomChange",
                            new XC_MethodHook() {
                                @Override
                                protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                                    Object neuron = param.thisObject;
                                    // Drops this neuron's handled and manual line marks whatever
                                    // room they hold, so the next onVideoPrepared may choose a
                                    // line again.
                                    clearLineStateForNeuron(neuron);
                                    // 进房时清掉上一轮可能未消费的 override cdn，避免污染下轮 PlayerRateAndLine.i
                                    sPendingOverrideCdn = null;
                                    // 进房前线路重载进行中时不清理
                                    if (!sIsPreOpenReloading && TextUtils.isEmpty(sLineReloadInFlightRoomId)) {
                                        // A null room id clears the active default line for any
                                        // room; the Config is looked up through the static R field
                                        // because no presenter is passed.
                                        clearActiveDefaultMainLine(null, true);
                                        // 清空模块对全局 Config.rtmp_cdn 的覆盖，避免旧房间的 cdn 影响新房间
                                        clearGlobalCdnConfigIfNeeded(null, null, lpparam.classLoader);
                                    }
                                }
                            });
                } catch (Throwable ignored) {}

                // Hook 房间信息设置 (BE 方法)
                final Class<?> roomInfoBeanCls = XposedHelpers.findClassIfExists("com.douyu.sdk.playerframework.business.live.liveuser.beans.RoomInfoBean", lpparam.classLoader);
                if (roomInfoBeanCls != null) {
                    XposedHelpers.findAndHookMethod(neuronCls, "BE",
                            roomInfoBeanCls,
                            new XC_MethodHook() {
                                @Override
                                protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                                    // 仅在房间发生变化时清空手动标记，避免同房间重进/重开误清。
                                    try {
                                        Object neuron = param.thisObject;
                                        Object roomInfoBean = param.args[0];
                                        if (roomInfoBean != null) {
                                            // A non-String roomId throws and is swallowed by the
                                            // catch, leaving all state as it was.
                                            String currentRoomId = (String) XposedHelpers.getObjectField(roomInfoBean, "roomId");
                                            if (!TextUtils.isEmpty(currentRoomId)) {
                                                // Every reset here compares against the new room id,
                                                // so entering the same room again keeps the manual
                                                // lock, the last switched rate and the line marks.
                                                resetManualAndSwitchedIfRoomChanged(currentRoomId, true);
                                                clearLineStateIfRoomChanged(neuron, currentRoomId);
                                                // Also drops global pre-open markers and the active
                                                // default line when they belong to a different room.
                                                clearGlobalPreOpenIfRoomChanged(currentRoomId);
                                            }
                                        }
                                    } catch (Throwable ignored) {}
                                }
                            });
                }

                // Counted once the neuron class is found, even if the aF, ZE, lC or BE group could
                // not be hooked.
                hookCount++;
            } else {
                // Early return: the summary log at the end of the method is not reached on this
                // path.
                Log.i(TAG, "Hooked AutoQuality (" + hookCount + "/4 targets)");
                return;
            }

        } catch (Throwable t) {
            Log.w(TAG, "Failed to hook RamboDefinitionNeuron", t);
        }

        // 自动切换线路时，把待覆盖的 cdn 写入 PlayerRateAndLine.i 的参数
        try {
            Class<?> prlCls = XposedHelpers.findClassIfExists(
                    "com.douyu.module.player.p.common.player.PlayerRateAndLine",
                    lpparam.classLoader);
            if (prlCls != null) {
                XposedHelpers.findAndHookMethod(prlCls, "i",
                        String.class, int.class, boolean.class,
                        new XC_MethodHook() {
                            @Override
                            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                                // String.valueOf keeps the original argument for the debug log; a
                                // null argument prints as "null".
                                String origCdn = String.valueOf(param.args[0]);
                                // Reading and then clearing the pending cdn consumes it, so only
                                // the first i call after it was set is overridden.
                                String finalCdn = sPendingOverrideCdn;
                                if (!TextUtils.isEmpty(finalCdn)) {
                                    sPendingOverrideCdn = null;

                                    // 自动切换时关闭无缝切换
                                    if (sIsAutoSwitching) {
                                        // Index 2 is the boolean parameter; it is forced to false
                                        // only while sIsAutoSwitching is set.
                                        param.args[2] = false;
                                    }

                                    DouyuLog.d(TAG, "PlayerRateAndLine.i: overriding cdn "
                                            + param.args[0] + " -> " + finalCdn
                                            + " (rateState=" + param.args[1]
                                            + ", seamless=" + param.args[2] + ")");
                                    // Replacing the argument before the original runs makes the
                                    // method work with the module's cdn.
                                    param.args[0] = finalCdn;
                                }
                                if (DouyuPlusConfig.isDebugModeEnabled()) {
                                    Log.d(TAG, "[DEBUG] PlayerRateAndLine.i before: origCdn=" + origCdn
                                            + ", finalCdn=" + param.args[0]
                                            + ", rateState=" + param.args[1]
                                            + ", seamless=" + param.args[2]
                                            + ", autoSwitching=" + sIsAutoSwitching);
                                }
                                // 记录本轮自动切换已派发进原生
                                if (sIsAutoSwitching) {
                                    // The runnable resets this flag before calling aF or ZE and
                                    // reads it afterwards; if no i call happened in that window,
                                    // the line switch counts as not dispatched and its mark is
                                    // undone so a later trigger retries.
                                    sSwitchDispatchedInPlayer = true;
                                    if (!TextUtils.isEmpty(finalCdn)) {
                                        // 模块覆盖了请求的 cdn
                                        sModuleOverrodeGlobalCdn = true;
                                    }
                                }
                            }

                            @Override
                            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                                if (DouyuPlusConfig.isDebugModeEnabled()) {
                                    Log.d(TAG, "[DEBUG] PlayerRateAndLine.i after: cdn=" + param.args[0]
                                            + ", rateState=" + param.args[1]
                                            + ", seamless=" + param.args[2]);
                                }
                            }
                        });
                hookCount++;
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to hook PlayerRateAndLine.i", t);
        }


        Log.i(TAG, "Hooked AutoQuality (" + hookCount + "/4 targets)");
    }

    /**
     * Returns true once the GB hook is installed; the VC, TC, k1, BB, detachView, release and
     * requestStreamInfos hooks that follow are each optional and fail silently. Returns false,
     * with none of the later hooks installed, when either class is missing or hooking GB throws.
     */
    private static boolean hookPreOpenLineSwitch(final XC_LoadPackage.LoadPackageParam lpparam) {
        final Class<?> presenterCls;
        try {
            presenterCls = XposedHelpers.findClassIfExists(
                    "com.douyu.module.player.p.rambobase.player.RamboPlayerPresenter",
                    lpparam.classLoader);
            Class<?> rtmpInfoCls = XposedHelpers.findClassIfExists(
                    "com.douyu.sdk.playerframework.business.live.liveuser.beans.RoomRtmpInfo",
                    lpparam.classLoader);
            if (presenterCls == null || rtmpInfoCls == null) {
                return false;
            }

            XposedHelpers.findAndHookMethod(presenterCls, "GB",
                    rtmpInfoCls,
                    new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                            Object presenter = param.thisObject;
                            Object rtmpInfo = param.args[0];
                            if (presenter == null || rtmpInfo == null) {
                                return;
                            }

                            // The context may be null; it is passed on as is, and the toast below
                            // is skipped without one.
                            Context preContext = getContextFromPresenter(presenter);
                            String roomId = getStringFieldSafe(rtmpInfo, "roomId");
                            // A GB call whose stream info has no room id is left untouched.
                            if (TextUtils.isEmpty(roomId)) {
                                return;
                            }

                            // 字段 Z 为 false 时是预加载 presenter，不处理
                            if (DouyuPlusConfig.isDebugModeEnabled()) {
                                // Z is read with default true, so a presenter without the field is
                                // logged as the main one.
                                final boolean mainPresenter = getBooleanFieldSafe(presenter, "Z", true);
                                logRtmpInfoDebug(rtmpInfo, mainPresenter ? "GB_before" : "GB_preload_Z0");
                            }
                            // Checked after the debug dump, so the dump still happens with line
                            // switching off.
                            if (!DouyuPlusConfig.isAutoSwitchLineEnabled(preContext)) {
                                return;
                            }
                            // Same default true: only a presenter whose Z reads false is skipped
                            // here.
                            if (!getBooleanFieldSafe(presenter, "Z", true)) {
                                if (DouyuPlusConfig.isDebugModeEnabled()) {
                                    Log.d(TAG, "GB pre-open skipped: preload presenter (Z=false), roomId=" + roomId
                                            + ", presenter@" + System.identityHashCode(presenter));
                                }
                                return;
                            }
                            // A presenter already marked for this room is either the reloaded GB
                            // after a switch or a repeat call; both run unchanged, and the
                            // in-flight marker for this room is cleared so the neuron path may act
                            // again.
                            if (isPreOpenLineHandled(presenter, roomId)) {
                                if (TextUtils.equals(roomId, sLineReloadInFlightRoomId)) {
                                    sLineReloadInFlightRoomId = null;
                                }
                                // 重载后的 GB：提示已切换的备用线路
                                if (TextUtils.equals(roomId, sPendingPreOpenToastRoomId)) {
                                    final String finalLineName = sPendingPreOpenLineDisplay;
                                    sPendingPreOpenToastRoomId = null;
                                    sPendingPreOpenLineDisplay = null;
                                    // The toast goes through the main handler because GB may run
                                    // on another thread; with no context or name it is dropped,
                                    // but the pending state was already cleared above.
                                    if (preContext != null && !TextUtils.isEmpty(finalLineName)) {
                                        sMainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Toast.makeText(preContext, "斗鱼Plus: 已自动切换至备用线路 (" + finalLineName + ")", Toast.LENGTH_SHORT).show();
                                                } catch (Throwable ignored) {}
                                            }
                                        });
                                    }
                                }
                                return;
                            }
                            // H defaults to false when it cannot be read, so only a presenter
                            // whose H reads true goes on to a line decision.
                            if (!getBooleanFieldSafe(presenter, "H", false)) {
                                DouyuLog.d(TAG, "GB pre-open skipped: player already opened (H=false), roomId=" + roomId);
                                return;
                            }
                            // Rooms excluded from line switching are still marked handled, so
                            // later GB calls for the same room stop at the first check.
                            if (isAudioOrMixedOrPaidBeforeOpen(presenter, rtmpInfo)) {
                                markPreOpenLineHandled(presenter, roomId);
                                return;
                            }

                            // 以首次进房时的默认线路为基准
                            String cdn = getStringFieldSafe(rtmpInfo, "rtmp_cdn");
                            // The first call for a presenter and room stores the current cdn as
                            // the default; later calls get the stored one back. Example: first GB
                            // stores A; if this presenter reaches here again for the room with cdn
                            // B, B differs from A and the room is only marked handled.
                            String defaultMainCdn = recordOrGetPresenterDefaultMainCdn(presenter, roomId, cdn);
                            if (!TextUtils.isEmpty(defaultMainCdn)
                                    && !TextUtils.isEmpty(cdn)
                                    && !TextUtils.equals(cdn, defaultMainCdn)) {
                                markPreOpenLineHandled(presenter, roomId);
                                DouyuLog.d(TAG, "GB pre-open skipped: already off default main cdn=" + defaultMainCdn
                                        + " (current=" + cdn + "), roomId=" + roomId);
                                return;
                            }

                            // In this branch the current cdn equals the default or one of them is
                            // empty, so the candidate must differ from both; an empty current cdn
                            // gives no candidate.
                            Object lineBean = findAlternateLineBean(rtmpInfo, defaultMainCdn);
                            // Marked before the result is checked, so the room is evaluated once
                            // per presenter whether or not a line was found, and the reloaded GB
                            // passes the handled check above.
                            markPreOpenLineHandled(presenter, roomId);
                            if (lineBean == null) {
                                DouyuLog.d(TAG, "GB pre-open: no alternate non-RTC line found for roomId=" + roomId);
                                return;
                            }

                            // Field c feeds the Config cdn and b the displayed name; a bean with
                            // no c stops the switch, but the room stays marked handled.
                            String targetCdn = getStringFieldSafe(lineBean, "c");
                            String targetLine = getStringFieldSafe(lineBean, "b");
                            if (TextUtils.isEmpty(targetCdn)) {
                                return;
                            }
                            // If the Config cannot be written, GB runs normally on the default
                            // line.
                            if (!applyPreOpenCdnConfig(presenter, targetCdn, lpparam.classLoader)) {
                                return;
                            }
                            if (TextUtils.isEmpty(targetLine)) {
                                // The cdn string stands in as the displayed name when b is empty.
                                targetLine = targetCdn;
                            }

                            // Set before GB is cancelled: the in-flight marker makes
                            // triggerAutoQuality stand aside for this room until the reloaded GB
                            // clears it.
                            sLineReloadInFlightRoomId = roomId;
                            // 等重载后的 GB 再提示
                            sPendingPreOpenToastRoomId = roomId;
                            sPendingPreOpenLineDisplay = targetLine;
                            // setResult in a before hook skips the original GB entirely; the
                            // player starts only through the reload posted below.
                            param.setResult(null);
                            Log.i(TAG, "Pre-open: skipped initial GB and reloading line=" + targetLine
                                    + " (defaultMain=" + defaultMainCdn + " -> target=" + targetCdn + "), roomId=" + roomId);
                            
                            // 推迟到主线程下一轮调用 reload()，以新线路重新加载
                            boolean posted = sMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because an exit, release or room change
                                    // between posting and running may have removed the mark; the
                                    // reload is then abandoned.
                                    final boolean pendingPreOpen = isPreOpenLineHandled(presenter, roomId);
                                    if (DouyuPlusConfig.isDebugModeEnabled()) {
                                        Log.d(TAG, "Pre-open runnable running: roomId=" + roomId
                                                + ", presenter@" + System.identityHashCode(presenter)
                                                + ", handled=" + pendingPreOpen);
                                    }
                                    if (!pendingPreOpen) {
                                        return;
                                    }
                                    // Held for the whole reload so that lifecycle hooks fired
                                    // inside it keep their hands off the pre-open state.
                                    sIsPreOpenReloading = true;
                                    try {
                                        XposedHelpers.callMethod(presenter, "reload");
                                    } catch (Throwable t) {
                                        // reload 失败时清理进行中的标记
                                        if (TextUtils.equals(roomId, sLineReloadInFlightRoomId)) {
                                            sLineReloadInFlightRoomId = null;
                                        }
                                        if (TextUtils.equals(roomId, sPendingPreOpenToastRoomId)) {
                                            sPendingPreOpenToastRoomId = null;
                                            sPendingPreOpenLineDisplay = null;
                                        }
                                        Log.w(TAG, "Pre-open reload failed for roomId=" + roomId, t);
                                    } finally {
                                        sIsPreOpenReloading = false;
                                    }
                                }
                            });
                            // post returns false when the main looper is quitting; the value is
                            // only logged.
                            if (DouyuPlusConfig.isDebugModeEnabled()) {
                                Log.d(TAG, "Pre-open posted reload runnable=" + posted
                                        + ", presenter@" + System.identityHashCode(presenter)
                                        + ", roomId=" + roomId);
                            }
                        }
                    });
        } catch (Throwable t) {
            Log.w(TAG, "Failed to hook RamboPlayerPresenter pre-open line switching", t);
            return false;
        }

        // 模块无论开启或关闭，都需要追踪房间离开与释放以进行清理或复位，因此不加 autoSwitchLineEnabled 配置拦截

        try {
            // 退出房间
            XposedHelpers.findAndHookMethod(presenterCls, "VC",
                    new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                            if (!sIsPreOpenReloading) {
                                handlePresenterRoomExitOrRelease(param.thisObject, false, lpparam.classLoader);
                                if (getBooleanFieldSafe(param.thisObject, "Z", true)) {
                                    resetManualAndSwitchedIfRoomClosed(getStringFieldSafe(param.thisObject, "X"));
                                }
                            }
                        }
                    });
        } catch (Throwable ignored) {
        }

        try {
            // TC and k1 share one handler. TC passes roomStartEvent true, so it attempts the
            // Config clear on every call, while k1 attempts it only on a first room or a room
            // change.
            XposedHelpers.findAndHookMethod(presenterCls, "TC",
                    String.class,
                    new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                            // A non-String argument becomes a null room id.
                            String roomId = param.args[0] instanceof String ? (String) param.args[0] : null;
                            handlePresenterRoomStartOrChange(param.thisObject, roomId, true, lpparam.classLoader);
                        }
                    });
        } catch (Throwable ignored) {
        }

        try {
            XposedHelpers.findAndHookMethod(presenterCls, "k1",
                    String.class,
                    new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                            String roomId = param.args[0] instanceof String ? (String) param.args[0] : null;
                            handlePresenterRoomStartOrChange(param.thisObject, roomId, false, lpparam.classLoader);
                        }
                    });
        } catch (Throwable ignored) {
        }

        try {
            XposedHelpers.findAndHookMethod(presenterCls, "BB",
                    String.class,
                    new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                            String roomId = param.args[0] instanceof String ? (String) param.args[0] : null;
                            // BB is the preload entry; the handler sends a presenter whose Z reads
                            // true down the normal start path.
                            handlePresenterPreloadRoom(param.thisObject, roomId, lpparam.classLoader);
                        }
                    });
        } catch (Throwable ignored) {
        }

        try {
            // Release path with isRelease true; unlike the release hook it checks no flag here,
            // but the handler itself returns early during a reload.
            XposedHelpers.findAndHookMethod(presenterCls, "detachView",
                    boolean.class,
                    new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                            handlePresenterRoomExitOrRelease(param.thisObject, true, lpparam.classLoader);
                        }
                    });
        } catch (Throwable ignored) {
        }

        try {
            XposedHelpers.findAndHookMethod(presenterCls, "release",
                    new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                            if (!sIsPreOpenReloading) {
                                handlePresenterRoomExitOrRelease(param.thisObject, true, lpparam.classLoader);
                            }
                        }
                    });
        } catch (Throwable ignored) {
        }

        // 拉取候选线路期间暂时清空全局 Config 的 cdn，结束后按需恢复原值
        try {
            Class<?> batchCls = XposedHelpers.findClassIfExists(
                    "com.douyu.module.player.p.rambobase.prestream.BatchPreStreamManager",
                    lpparam.classLoader);
            if (batchCls != null) {
                XposedHelpers.findAndHookMethod(batchCls, "requestStreamInfos",
                        List.class,
                        new XC_MethodHook() {
                            @Override
                            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                                // While a pre-open reload is pending or running, the cdn written
                                // by applyPreOpenCdnConfig stays in the Config.
                                if (sIsPreOpenReloading || !TextUtils.isEmpty(sLineReloadInFlightRoomId)) return;
                                if (!DouyuPlusConfig.isAutoSwitchLineEnabled(null) && !sModuleOverrodeGlobalCdn) {
                                    return;
                                }
                                Object cfg = resolveDouyuConfig(null, lpparam.classLoader);
                                if (cfg == null) return;
                                // The result of k is stashed in the hook's extra so the after hook
                                // of the same call can restore it; then l0 is called with an empty
                                // string. An empty result stashes nothing and changes nothing.
                                String prev = (String) XposedHelpers.callMethod(cfg, "k");
                                if (!TextUtils.isEmpty(prev)) {
                                    param.setObjectExtra("dp_prev_cdn", prev);
                                    XposedHelpers.callMethod(cfg, "l0", "");
                                }
                            }

                            @Override
                            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                                // Nothing is restored when the before hook stashed nothing, for
                                // example because it returned early or the Config cdn was already
                                // empty.
                                Object prevObj = param.getObjectExtra("dp_prev_cdn");
                                if (prevObj instanceof String && !TextUtils.isEmpty((String) prevObj)) {
                                    // 只有在存在默认线路记录或线路重载进行中时才恢复原值
                                    if (!TextUtils.isEmpty(sActiveDefaultMainRoomId)
                                            || sIsPreOpenReloading
                                            || !TextUtils.isEmpty(sLineReloadInFlightRoomId)) {
                                        // Without an active default record or a reload, the Config
                                        // keeps the empty cdn written before the request.
                                        Object cfg = resolveDouyuConfig(null, lpparam.classLoader);
                                        if (cfg != null) {
                                            XposedHelpers.callMethod(cfg, "l0", prevObj);
                                        }
                                    }
                                }
                            }
                        });
            }
        } catch (Throwable ignored) {
        }

        return true;
    }

    /**
     * Tries three sources in order and stops at the first non-empty id: roomRtmpInfo.roomId,
     * roomInfoBean.roomId, then r() on the instance from RoomInfoManager.k(). Each step swallows
     * its own reflection errors; null comes back when all fail.
     */
    private static String getRoomIdFromNeuronOrGlobal(Object neuron, ClassLoader classLoader) {
        String roomId = null;
        if (neuron != null) {
            try {
                Object rtmpInfo = XposedHelpers.getObjectField(neuron, "roomRtmpInfo");
                if (rtmpInfo != null) {
                    roomId = (String) XposedHelpers.getObjectField(rtmpInfo, "roomId");
                }
            } catch (Throwable ignored) {}
            if (TextUtils.isEmpty(roomId)) {
                try {
                    Object infoBean = XposedHelpers.getObjectField(neuron, "roomInfoBean");
                    if (infoBean != null) {
                        roomId = (String) XposedHelpers.getObjectField(infoBean, "roomId");
                    }
                } catch (Throwable ignored) {}
            }
        }
        // The global lookup also runs when no neuron is given.
        if (TextUtils.isEmpty(roomId) && classLoader != null) {
            try {
                Class<?> roomInfoManagerCls = XposedHelpers.findClass("com.douyu.sdk.playerframework.business.manager.RoomInfoManager", classLoader);
                Object manager = XposedHelpers.callStaticMethod(roomInfoManagerCls, "k");
                if (manager != null) {
                    roomId = (String) XposedHelpers.callMethod(manager, "r");
                }
            } catch (Throwable ignored) {}
        }
        return roomId;
    }


    /**
     * Decides on the calling thread whether a quality switch, a line switch or both are needed,
     * records them as scheduled, then posts a runnable that checks again and performs them on the
     * main thread. Two guards keep it from repeating: the last switched room and rate, and the
     * handled-line marks. When the runnable drops a switch, rollbackQueuedSwitchTracking undoes
     * those records so a later trigger can try again.
     */
    private static void triggerAutoQuality(final Object neuron, final Object rtmpInfo, final String source, final ClassLoader classLoader) {
        try {
            // 保存最新的 neuron 与 classLoader 供模拟调用使用
            sCurrentNeuronRef = new WeakReference<>(neuron);
            sClassLoader = classLoader;
            
            Activity tmpAct = null;
            try {
                // lE's result is used only if it is an Activity; it supplies the context for the
                // mode, the network check and the toasts, and may stay null.
                Object act = XposedHelpers.callMethod(neuron, "lE");
                if (act instanceof Activity) {
                    tmpAct = (Activity) act;
                }
            } catch (Throwable ignored) {}
            final Activity finalAct = tmpAct;

            final String roomId = resolveRoomId(neuron, rtmpInfo, classLoader);
            // A room with a pending pre-open reload is skipped entirely; the reloaded GB clears
            // the marker.
            if (!TextUtils.isEmpty(roomId) && TextUtils.equals(roomId, sLineReloadInFlightRoomId)) {
                DouyuLog.d(TAG, "triggerAutoQuality(" + source + ") skipped: pre-open line reload in flight for roomId=" + roomId);
                return;
            }

            String currentStreamRate = null;
            try {
                // Used twice: to see whether the stream already plays the best rate, and later to
                // pick the value passed to v0.
                currentStreamRate = (String) XposedHelpers.getObjectField(rtmpInfo, "rate");
            } catch (Throwable ignored) {}
            final String finalCurrentStreamRate = currentStreamRate;

            // With a null room id any manual lock blocks; otherwise only a lock for this room
            // does.
            boolean roomHasUserManualRateFlag = sHasUserManualSwitched
                 && (roomId == null || TextUtils.equals(roomId, sUserManualRoomId));

            // 模式 2 不限网络，模式 1 仅在 WiFi 下自动切换画质
            int currentMode = DouyuPlusConfig.getAutoQualityMode(finalAct);
            // Any mode other than 1 or 2 leaves networkAllowed false; with no Activity,
            // isWifiConnected checks the current Application's network.
            boolean networkAllowed = currentMode == 2 || (currentMode == 1 && isWifiConnected(finalAct));

            boolean hasQualitySwitch = false;
            Object highestRateBean = null;
            String bestRate = null;
            String bestRateName = null;
            if (roomHasUserManualRateFlag) {
                DouyuLog.d(TAG, "Auto quality skipped: user manually selected rate=" + sUserManualRate + " for room=" + roomId);
            } else if (!networkAllowed) {
                if (currentMode == 1) {
                    DouyuLog.d(TAG, "Auto quality skipped: current network is mobile, not WiFi");
                }
            } else {
                // An empty or null list yields no quality candidate; a missing field throws and
                // ends the whole trigger in the outer catch.
                List<?> rateBeans = (List<?>) XposedHelpers.getObjectField(rtmpInfo, "rateBeanList");
                if (rateBeans != null && !rateBeans.isEmpty()) {
                    Object candidate = findHighestQualityBean(rateBeans, isUserLoggedIn(classLoader));
                    if (candidate != null) {
                        bestRate = (String) XposedHelpers.getObjectField(candidate, "rate");
                        bestRateName = (String) XposedHelpers.getObjectField(candidate, "name");

                        int bestRateInt = 0;
                        try {
                            // A non-numeric rate leaves bestRateInt at 0.
                            bestRateInt = Integer.parseInt(bestRate);
                        } catch (Throwable ignored) {}

                        boolean alreadyOnBest = false;
                        // With a rate string present, string equality decides. Example: stream
                        // rate "2" and best "0" means not on best.
                        if (!TextUtils.isEmpty(currentStreamRate)) {
                            alreadyOnBest = TextUtils.equals(currentStreamRate, bestRate);
                        } else {
                            // 无 rate 字段时通过 VE() 判断当前播放的画质
                            try {
                                // Fallback when rate is empty: on best when VE's r() equals the
                                // parsed best rate and B() is false; any failure leaves it false.
                                Object streamInfo = XposedHelpers.callMethod(neuron, "VE");
                                if (streamInfo != null) {
                                    int currentItemRate = (Integer) XposedHelpers.callMethod(streamInfo, "r");
                                    boolean flagB = (Boolean) XposedHelpers.callMethod(streamInfo, "B");
                                    alreadyOnBest = !flagB && currentItemRate == bestRateInt;
                                }
                            } catch (Throwable ignored) {}
                        }

                        if (alreadyOnBest) {
                            try {
                                // Already on best: lu is called with (false, false), while the
                                // runnable calls it with (false, true) before switching.
                                XposedHelpers.callMethod(neuron, "lu", false, false);
                            } catch (Throwable ignored) {}
                        } else if (!TextUtils.equals(roomId, sLastSwitchedRoomId) || !TextUtils.equals(bestRate, sLastSwitchedRate)) {
                            hasQualitySwitch = true;
                            highestRateBean = candidate;
                        }
                    }
                }
            }

            boolean hasLineSwitch = false;
            Object targetLineBean = null;
            String targetLineCdn = null;
            String targetLineName = null;
            // lC 回调时不切换线路
            if (!"lC_instant".equals(source) && DouyuPlusConfig.isAutoSwitchLineEnabled(finalAct)
                    && !TextUtils.isEmpty(roomId) && !isLineHandled(neuron, roomId)
                    && !isUserManualLine(neuron, roomId) && !isAudioOrVideoOrPaidRoom(neuron, rtmpInfo)) {
                // Reached only outside lC, with line switching enabled, a known room not yet
                // handled or manually set, and a room that isAudioOrVideoOrPaidRoom does not
                // exclude.
                String currentCdn = getStringFieldSafe(rtmpInfo, "rtmp_cdn");
                // Falls back to the current cdn when no default is recorded for this room, which
                // makes the off-default test below false.
                String activeMainCdn = getActiveDefaultMainCdnForRoom(roomId, currentCdn);
                // Example: recorded default A, current B: the room is already off its default, so
                // it is only marked handled and no line is chosen.
                if (!TextUtils.isEmpty(activeMainCdn) && !TextUtils.isEmpty(currentCdn) && !TextUtils.equals(currentCdn, activeMainCdn)) {
                    // 已经不在默认线路上
                    markLineHandled(neuron, roomId);
                } else {
                    Object lineBean = findAlternateLineBean(rtmpInfo, activeMainCdn);
                    if (lineBean != null) {
                        String lineCdn = (String) XposedHelpers.getObjectField(lineBean, "c");
                        String lineName = (String) XposedHelpers.getObjectField(lineBean, "b");
                        if (!TextUtils.isEmpty(lineCdn)) {
                            // Records the default only if none exists for this room yet;
                            // recordActiveDefaultMainCdn keeps an existing one.
                            recordActiveDefaultMainCdn(roomId, activeMainCdn);
                            hasLineSwitch = true;
                            targetLineBean = lineBean;
                            targetLineCdn = lineCdn;
                            targetLineName = lineName;
                        }
                    }
                }
            }

            final boolean shouldSwitchQuality = hasQualitySwitch;
            final boolean shouldSwitchLine = hasLineSwitch;

            if (!shouldSwitchQuality && !shouldSwitchLine) {
                return;
            }

            // Written before posting, so another trigger arriving before the runnable runs sees
            // this switch as scheduled.
            if (shouldSwitchQuality) {
                sLastSwitchedRoomId = roomId;
                sLastSwitchedRate = bestRate;
            }
            
            if (shouldSwitchLine) {
                markLineHandled(neuron, roomId);
            }

            final Object finalRateBean = highestRateBean;
            final String finalBestRate = bestRate;
            final String finalBestName = bestRateName;
            final Object finalLineBean = targetLineBean;
            final String finalLineCdn = targetLineCdn;
            final String finalLineName = targetLineName;

            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Everything is checked again on the main thread because the room may have
                        // changed since posting; each early return rolls back what was scheduled
                        // so a later trigger can try again.
                        if (!TextUtils.isEmpty(roomId) && (TextUtils.equals(roomId, sLineReloadInFlightRoomId) || sIsPreOpenReloading)) {
                            rollbackQueuedSwitchTracking(neuron, roomId, shouldSwitchQuality, shouldSwitchLine);
                            DouyuLog.d(TAG, "triggerAutoQuality(" + source + ") runnable deferred: pre-open line reload in flight for roomId=" + roomId);
                            return;
                        }
                        String runnableRoomId = getRoomIdFromNeuronOrGlobal(neuron, classLoader);
                        // Only a known, different room id aborts; if either id is empty the switch
                        // goes ahead.
                        if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(runnableRoomId) && !TextUtils.equals(roomId, runnableRoomId)) {
                            rollbackQueuedSwitchTracking(neuron, roomId, shouldSwitchQuality, shouldSwitchLine);
                            return;
                        }

                        // The manual locks are read again here, since a manual switch may have
                        // happened between posting and running.
                        boolean actuallySwitchQuality = shouldSwitchQuality && finalRateBean != null && !(sHasUserManualSwitched && (roomId == null || TextUtils.equals(roomId, sUserManualRoomId)));
                        boolean actuallySwitchLine = shouldSwitchLine && finalLineBean != null && !TextUtils.isEmpty(finalLineCdn) && !isUserManualLine(neuron, roomId);

                        if (!actuallySwitchQuality && !actuallySwitchLine) {
                            rollbackQueuedSwitchTracking(neuron, roomId, shouldSwitchQuality, shouldSwitchLine);
                            return;
                        }

                        // Reset right before the calls so it reflects only the i calls made by
                        // this switch.
                        sSwitchDispatchedInPlayer = false;

                        // 先挂标记再调用 aF/ZE
                        sPendingOverrideCdn = actuallySwitchLine ? finalLineCdn : null;
                        // Both values are set before aF or ZE so the hooks on aF, ZE and
                        // PlayerRateAndLine.i see an automatic switch; the finally block clears
                        // both even if a call throws.
                        sIsAutoSwitching = true;
                        try {
                            if (actuallySwitchQuality) {
                                try {
                                    // lu(false, true) is called before aF; failures are ignored.
                                    XposedHelpers.callMethod(neuron, "lu", false, true);
                                } catch (Throwable ignored) {}

                                // 当前已是目标画质时，通过 v0 设置原画质（不同时）或 -1
                                try {
                                    // Only when VE already reports the best rate. Example: best 0,
                                    // VE reports 0, stream rate "2": v0(2). If the stream rate
                                    // equals the best, is empty or is not a number, v0(-1).
                                    Object streamInfo = XposedHelpers.callMethod(neuron, "VE");
                                    int bestRateInt = Integer.parseInt(finalBestRate);
                                    if (streamInfo != null && (Integer) XposedHelpers.callMethod(streamInfo, "r") == bestRateInt) {
                                        int restoreRate = -1;
                                        if (!TextUtils.isEmpty(finalCurrentStreamRate)) {
                                            try {
                                                int currentRateInt = Integer.parseInt(finalCurrentStreamRate);
                                                if (currentRateInt != bestRateInt) {
                                                    restoreRate = currentRateInt;
                                                }
                                            } catch (Throwable ignored) {}
                                        }
                                        XposedHelpers.callMethod(streamInfo, "v0", restoreRate);
                                    }
                                } catch (Throwable ignored) {}
                                
                                // The manual-switch hook on aF ignores this call because
                                // sIsAutoSwitching is set.
                                XposedHelpers.callMethod(neuron, "aF", finalRateBean);
                                // aF 没有触发 PlayerRateAndLine.i 消费待覆盖 cdn 时，再单独切线路
                                if (actuallySwitchLine && sPendingOverrideCdn != null) {
                                    sPendingOverrideCdn = null;
                                    XposedHelpers.callMethod(neuron, "ZE", finalLineBean);
                                }
                            } else {
                                XposedHelpers.callMethod(neuron, "ZE", finalLineBean);
                            }
                        } finally {
                            sIsAutoSwitching = false;
                            sPendingOverrideCdn = null;
                        }

                        if (actuallySwitchQuality) {
                            try {
                                // Invoked only after a quality switch; a missing field or a null
                                // value is ignored.
                                Object freshEntrance = XposedHelpers.getObjectField(neuron, "freshEntrance");
                                if (freshEntrance != null) {
                                    XposedHelpers.callMethod(freshEntrance, "invoke");
                                }
                            } catch (Throwable ignored) {}
                        }

                        // A line switch counts as done only if PlayerRateAndLine.i ran during the
                        // calls above.
                        final boolean finalSwitchDispatched = actuallySwitchLine && sSwitchDispatchedInPlayer;
                        
                        if (actuallySwitchLine && !sSwitchDispatchedInPlayer) {
                            // The line mark is removed so the next trigger for this room can try
                            // again; the last switched rate is kept when the quality part ran.
                            unmarkLineHandledIfRoom(neuron, roomId);
                            DouyuLog.d(TAG, "Line switch deferred: player presenter not ready yet via " + source);
                        }

                        // The cdn string stands in when the line has no name.
                        String lineDisplay = !TextUtils.isEmpty(finalLineName) ? finalLineName : finalLineCdn;
                        // The log and toast match what ran: both, quality only, or line only; an
                        // undispatched line switch gets no line message.
                        if (actuallySwitchQuality && finalSwitchDispatched) {
                            Log.i(TAG, "Auto-switched quality=" + finalBestName + " (rate=" + finalBestRate + ") and line=" + lineDisplay + " (cdn=" + finalLineCdn + ") via " + source);
                            if (finalAct != null) {
                                Toast.makeText(finalAct, "斗鱼Plus: 已自动切换至最高画质 (" + finalBestName + ") 与备用线路 (" + lineDisplay + ")", Toast.LENGTH_SHORT).show();
                            }
                        } else if (actuallySwitchQuality) {
                            Log.i(TAG, "Successfully auto-switched to highest quality: " + finalBestName + " (rate=" + finalBestRate + ") via " + source);
                            if (finalAct != null) {
                                Toast.makeText(finalAct, "斗鱼Plus: 已自动切换至最高画质 (" + finalBestName + ")", Toast.LENGTH_SHORT).show();
                            }
                        } else if (finalSwitchDispatched) {
                            Log.i(TAG, "Successfully auto-switched to alternate line: " + lineDisplay + " (cdn=" + finalLineCdn + ") via " + source);
                            if (finalAct != null) {
                                Toast.makeText(finalAct, "斗鱼Plus: 已自动切换至备用线路 (" + lineDisplay + ")", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Throwable e) {
                        Log.w(TAG, "Failed to switch quality/line in runnable", e);
                    }
                }
            });
        } catch (Throwable e) {
            Log.w(TAG, "triggerAutoQuality error", e);
        }
    }

    /**
     * Prefers the roomId of the stream info passed in, then falls back to the neuron and the
     * global room manager.
     */
    private static String resolveRoomId(Object neuron, Object rtmpInfo, ClassLoader classLoader) {
        String roomId = null;
        if (rtmpInfo != null) {
            try {
                roomId = (String) XposedHelpers.getObjectField(rtmpInfo, "roomId");
            } catch (Throwable ignored) {}
        }
        if (TextUtils.isEmpty(roomId)) {
            roomId = getRoomIdFromNeuronOrGlobal(neuron, classLoader);
        }
        return roomId;
    }

    /**
     * Any of three checks excludes the room from line switching: z() true, isVideoMode true, or
     * paymentMode other than -1. A failing z() or isVideoMode counts as false, and an unreadable
     * paymentMode counts as -1.
     */
    private static boolean isAudioOrVideoOrPaidRoom(Object neuron, Object rtmpInfo) {
        try {
            if ((boolean) XposedHelpers.callMethod(neuron, "z")) return true;
        } catch (Throwable ignored) {}
        try {
            if (XposedHelpers.getBooleanField(neuron, "isVideoMode")) return true;
        } catch (Throwable ignored) {}
        return getIntFieldSafe(rtmpInfo, "paymentMode", -1) != -1;
    }

    /**
     * Keeps line beans whose cdn c is non-empty, differs from the current and the default cdn, and
     * is not RTC, then returns the one with the largest d. Returns null when the current cdn is
     * empty, lineBeans is not a List, or no candidate remains.
     */
    private static Object findAlternateLineBean(Object rtmpInfo, String defaultCdn) {
        if (rtmpInfo == null) {
            return null;
        }
        String currentCdn = null;
        Object lineBeansObj;
        try {
            currentCdn = (String) XposedHelpers.getObjectField(rtmpInfo, "rtmp_cdn");
            lineBeansObj = XposedHelpers.getObjectField(rtmpInfo, "lineBeans");
        } catch (Throwable t) {
            return null;
        }
        if (TextUtils.isEmpty(currentCdn) || !(lineBeansObj instanceof List)) {
            return null;
        }
        List<?> lineBeans = (List<?>) lineBeansObj;
        if (lineBeans.isEmpty()) {
            return null;
        }
        List<Object> candidates = new ArrayList<>();
        for (Object lineBean : lineBeans) {
            if (lineBean == null) continue;
            String cdn = null;
            try {
                cdn = (String) XposedHelpers.getObjectField(lineBean, "c");
            } catch (Throwable ignored) {}
            if (TextUtils.isEmpty(cdn) || cdn.equals(currentCdn) || (!TextUtils.isEmpty(defaultCdn) && cdn.equals(defaultCdn))) {
                continue;
            }
            if (isRtcLineBean(lineBean, cdn)) {
                continue;
            }
            candidates.add(lineBean);
        }
        if (candidates.isEmpty()) {
            return null;
        }
        // 按字段 d 从大到小排序
        Collections.sort(candidates, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                int levelA = getIntFieldSafe(a, "d", 0);
                int levelB = getIntFieldSafe(b, "d", 0);
                return Integer.compare(levelB, levelA);
            }
        });
        return candidates.get(0);
    }

    /**
     * Prints stream info and every line bean for debugging; a field that cannot be read aborts the
     * whole dump with one warning instead of printing part of it. Null values print as "null".
     */
    private static void logRtmpInfoDebug(Object rtmpInfo, String event) {
        if (rtmpInfo == null) {
            return;
        }
        try {
            String roomId = String.valueOf(XposedHelpers.getObjectField(rtmpInfo, "roomId"));
            String cdn = String.valueOf(XposedHelpers.getObjectField(rtmpInfo, "rtmp_cdn"));
            String rate = String.valueOf(XposedHelpers.getObjectField(rtmpInfo, "rate"));
            String rtmpUrl = String.valueOf(XposedHelpers.getObjectField(rtmpInfo, "rtmpUrl"));
            String rtmpLive = String.valueOf(XposedHelpers.getObjectField(rtmpInfo, "rtmpLive"));
            String p2p = String.valueOf(XposedHelpers.getObjectField(rtmpInfo, "p2p"));
            String p2pCid = String.valueOf(XposedHelpers.getObjectField(rtmpInfo, "p2pCid"));
            String rtcUrl = String.valueOf(XposedHelpers.getObjectField(rtmpInfo, "rtcStreamUrl"));
            String mixedUrl = String.valueOf(XposedHelpers.getObjectField(rtmpInfo, "mixedUrl"));
            StringBuilder lineBeans = new StringBuilder("[");
            List<?> lines = (List<?>) XposedHelpers.getObjectField(rtmpInfo, "lineBeans");
            if (lines != null) {
                for (int i = 0; i < lines.size(); i++) {
                    Object lineBean = lines.get(i);
                    if (i > 0) {
                        lineBeans.append(", ");
                    }
                    if (lineBean == null) {
                        lineBeans.append("null");
                        continue;
                    }
                    int a = getIntFieldSafe(lineBean, "a", -1);
                    String name = String.valueOf(XposedHelpers.getObjectField(lineBean, "b"));
                    String lineCdn = String.valueOf(XposedHelpers.getObjectField(lineBean, "c"));
                    int d = getIntFieldSafe(lineBean, "d", -1);
                    boolean isRtc = isRtcLineBean(lineBean, lineCdn);
                    lineBeans.append("{idx=").append(i)
                            .append(",a=").append(a)
                            .append(",b=").append(name)
                            .append(",c=").append(lineCdn)
                            .append(",d=").append(d)
                            .append(",rtc=").append(isRtc)
                            .append('}');
                }
            }
            lineBeans.append(']');
            Log.d(TAG, "[DEBUG " + event + "] roomId=" + roomId
                    + ", rtmp_cdn=" + cdn
                    + ", rate=" + rate
                    + ", p2p=" + p2p
                    + ", p2pCid=" + p2pCid
                    + ", rtcUrl=" + rtcUrl
                    + ", mixedUrl=" + mixedUrl
                    + ", rtmpUrl=" + rtmpUrl
                    + ", rtmpLive=" + rtmpLive
                    + ", lineBeans=" + lineBeans);
        } catch (Throwable t) {
            Log.w(TAG, "[DEBUG " + event + "] dump RoomRtmpInfo failed", t);
        }
    }

    /**
     * RTC when method a() or b() returns true, or when the cdn is "rtc" or ends in "-rtc" ignoring
     * case; methods that fail count as false. cdn must not be null: one caller passes a non-empty
     * cdn, the other a String.valueOf result.
     */
    private static boolean isRtcLineBean(Object lineBean, String cdn) {
        try {
            if ((boolean) XposedHelpers.callMethod(lineBean, "a")) {
                return true;
            }
        } catch (Throwable ignored) {}
        try {
            if ((boolean) XposedHelpers.callMethod(lineBean, "b")) {
                return true;
            }
        } catch (Throwable ignored) {}
        // Locale.ROOT keeps the lowercasing independent of the device locale.
        return "rtc".equalsIgnoreCase(cdn) || cdn.toLowerCase(Locale.ROOT).endsWith("-rtc");
    }

    /**
     * Returns the default for a null object or a field that is missing or cannot be read as an
     * int.
     */
    private static int getIntFieldSafe(Object obj, String fieldName, int defaultValue) {
        if (obj == null) {
            return defaultValue;
        }
        try {
            return XposedHelpers.getIntField(obj, fieldName);
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    /**
     * Same rule for booleans; each caller picks the default that decides how a presenter without
     * the field is treated.
     */
    private static boolean getBooleanFieldSafe(Object obj, String fieldName, boolean defaultValue) {
        if (obj == null) {
            return defaultValue;
        }
        try {
            return XposedHelpers.getBooleanField(obj, fieldName);
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    /**
     * Any non-String value, including null, becomes null.
     */
    private static String getStringFieldSafe(Object obj, String fieldName) {
        if (obj == null) {
            return null;
        }
        try {
            Object value = XposedHelpers.getObjectField(obj, fieldName);
            return value instanceof String ? (String) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries field a0, then method sw(); the first that yields a Context wins, otherwise null.
     */
    private static Context getContextFromPresenter(Object presenter) {
        if (presenter == null) {
            return null;
        }
        try {
            Object context = XposedHelpers.getObjectField(presenter, "a0");
            if (context instanceof Context) {
                return (Context) context;
            }
        } catch (Throwable ignored) {}
        try {
            Object context = XposedHelpers.callMethod(presenter, "sw");
            if (context instanceof Context) {
                return (Context) context;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Pre-open counterpart of isAudioOrVideoOrPaidRoom with five checks on the presenter and
     * stream info: z(), r1.h(), a non-empty S, a paymentMode other than -1, and a non-empty
     * mixedUrl. Any true result skips the line switch; reflection failures count as false.
     */
    private static boolean isAudioOrMixedOrPaidBeforeOpen(Object presenter, Object rtmpInfo) {
        try {
            if ((Boolean) XposedHelpers.callMethod(presenter, "z")) {
                return true;
            }
        } catch (Throwable ignored) {}
        try {
            Object playerUIViews = XposedHelpers.getObjectField(presenter, "r1");
            if (playerUIViews != null && (Boolean) XposedHelpers.callMethod(playerUIViews, "h")) {
                return true;
            }
        } catch (Throwable ignored) {}
        if (!TextUtils.isEmpty(getStringFieldSafe(presenter, "S"))) {
            return true;
        }
        if (getIntFieldSafe(rtmpInfo, "paymentMode", -1) != -1) {
            return true;
        }
        return !TextUtils.isEmpty(getStringFieldSafe(rtmpInfo, "mixedUrl"));
    }

    /**
     * Looks for the Config object in three places: the presenter's By(), the static Config.g with
     * the presenter's context, then the static field R. With a null presenter only R is reachable,
     * which is what onRoomChange and the requestStreamInfos hook rely on. Returns null when no
     * loader is known or the class is missing.
     */
    private static Object resolveDouyuConfig(Object presenter, ClassLoader classLoader) {
        try {
            if (presenter != null) {
                Object cfg = XposedHelpers.callMethod(presenter, "By");
                if (cfg != null) {
                    return cfg;
                }
            }
        } catch (Throwable ignored) {}
        ClassLoader loader = classLoader != null ? classLoader : sClassLoader;
        if (loader == null) {
            return null;
        }
        try {
            Class<?> configCls = XposedHelpers.findClassIfExists(
                    "com.douyu.sdk.playerframework.framework.config.Config", loader);
            if (configCls == null) {
                return null;
            }
            Context context = getContextFromPresenter(presenter);
            if (context != null) {
                Object cfg = XposedHelpers.callStaticMethod(configCls, "g", context);
                if (cfg != null) {
                    return cfg;
                }
            }
            return XposedHelpers.getStaticObjectField(configCls, "R");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Writes the target cdn with l0, sets the override flag, calls T, and sets field i of the
     * DYRtmpPlayerLoader.k() instance to false. A failing T is tolerated; any other failure
     * returns false, and GB then runs normally.
     */
    private static boolean applyPreOpenCdnConfig(Object presenter, String cdn, ClassLoader classLoader) {
        try {
            Object config = resolveDouyuConfig(presenter, classLoader);
            if (config == null) {
                return false;
            }
            XposedHelpers.callMethod(config, "l0", cdn);
            // 标记全局 Config 的 cdn 已被模块覆盖
            sModuleOverrodeGlobalCdn = true;
            try {
                XposedHelpers.callMethod(config, "T");
            } catch (Throwable ignored) {}
            ClassLoader loader = classLoader != null ? classLoader : sClassLoader;
            if (loader != null) {
                Class<?> dyRtmpPlayerLoaderCls = XposedHelpers.findClassIfExists(
                        "com.douyu.sdk.playerframework.business.live.liveuser.rtmp.DYRtmpPlayerLoader",
                        loader
                );
                if (dyRtmpPlayerLoaderCls != null) {
                    Object playerLoader = XposedHelpers.callStaticMethod(dyRtmpPlayerLoaderCls, "k");
                    if (playerLoader != null) {
                        XposedHelpers.setBooleanField(playerLoader, "i", false);
                    }
                }
            }
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "applyPreOpenCdnConfig failed for cdn=" + cdn, t);
            return false;
        }
    }

    /**
     * Empties the Config cdn when line switching is on or the module has written it. Past the
     * first check the override flag is reset on every path, including a missing Config or a
     * failure.
     */
    private static void clearGlobalCdnConfigIfNeeded(Object presenter, Context fallbackContext, ClassLoader classLoader) {
        // 自动切换线路关闭且模块未覆盖过全局 cdn 时无需清理
        if (!DouyuPlusConfig.isAutoSwitchLineEnabled(fallbackContext) && !sModuleOverrodeGlobalCdn) {
            return;
        }
        Object config = resolveDouyuConfig(presenter, classLoader);
        if (config == null) {
            sModuleOverrodeGlobalCdn = false;
            return;
        }
        try {
            // Only a non-empty cdn is cleared and T called; an empty one is left as it is.
            String oldCdn = (String) XposedHelpers.callMethod(config, "k");
            if (!TextUtils.isEmpty(oldCdn)) {
                // 通过 l0 将全局 Config 中的 cdn 设为空，恢复默认线路
                XposedHelpers.callMethod(config, "l0", "");
                try {
                    XposedHelpers.callMethod(config, "T");
                } catch (Throwable ignored) {}
                if (DouyuPlusConfig.isDebugModeEnabled()) {
                    Log.d(TAG, "Cleared global Config rtmp_cdn (was=" + oldCdn + ") for fresh default line");
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "clearGlobalCdnConfigIfNeeded failed", t);
        } finally {
            sModuleOverrodeGlobalCdn = false;
        }
    }

    /**
     * Room id and cdn kept together so a presenter's stored default is reused only for the room it
     * was recorded in.
     */
    private static final class DefaultLineRecord {
        final String roomId;
        final String cdn;

        DefaultLineRecord(String roomId, String cdn) {
            this.roomId = roomId;
            this.cdn = cdn;
        }
    }

    /**
     * Returns the stored default when the presenter has a non-empty record for this room;
     * otherwise stores the current cdn, if non-empty, and returns it. A null presenter or empty
     * room stores nothing and returns the current cdn.
     */
    private static String recordOrGetPresenterDefaultMainCdn(Object presenter, String roomId, String currentCdn) {
        if (presenter == null || TextUtils.isEmpty(roomId)) {
            return currentCdn;
        }
        String defaultMainCdn = currentCdn;
        synchronized (sDefaultMainLineByPresenter) {
            DefaultLineRecord record = sDefaultMainLineByPresenter.get(presenter);
            if (record != null && TextUtils.equals(roomId, record.roomId) && !TextUtils.isEmpty(record.cdn)) {
                defaultMainCdn = record.cdn;
            } else if (!TextUtils.isEmpty(currentCdn)) {
                sDefaultMainLineByPresenter.put(presenter, new DefaultLineRecord(roomId, currentCdn));
            }
        }
        // 只有主 presenter (Z=true) 的默认线路才作为全局基准
        if (getBooleanFieldSafe(presenter, "Z", true)) {
            recordActiveDefaultMainCdn(roomId, defaultMainCdn);
        }
        return defaultMainCdn;
    }

    /**
     * First writer wins per room: a non-empty cdn already recorded for the same room is kept, a
     * different room replaces it, and an empty room or cdn is ignored.
     */
    private static void recordActiveDefaultMainCdn(String roomId, String cdn) {
        if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(cdn)) {
            return;
        }
        if (!TextUtils.equals(roomId, sActiveDefaultMainRoomId) || TextUtils.isEmpty(sActiveDefaultMainCdn)) {
            sActiveDefaultMainRoomId = roomId;
            sActiveDefaultMainCdn = cdn;
        }
    }

    /**
     * Falls back to the caller's current cdn when the record belongs to another room or is empty.
     */
    private static String getActiveDefaultMainCdnForRoom(String roomId, String fallbackCurrentCdn) {
        if (!TextUtils.isEmpty(roomId)
                && TextUtils.equals(roomId, sActiveDefaultMainRoomId)
                && !TextUtils.isEmpty(sActiveDefaultMainCdn)) {
            return sActiveDefaultMainCdn;
        }
        return fallbackCurrentCdn;
    }

    /**
     * A null room id clears unconditionally. Otherwise matchRoom true clears only a record for
     * that room and matchRoom false clears only a record for some other room. Example: record for
     * 100; clearing (100, false) keeps it, clearing (200, false) removes it.
     */
    private static void clearActiveDefaultMainLine(String roomId, boolean matchRoom) {
        if (sActiveDefaultMainRoomId == null && sActiveDefaultMainCdn == null) {
            return;
        }
        if (roomId == null) {
            sActiveDefaultMainRoomId = null;
            sActiveDefaultMainCdn = null;
            return;
        }
        if (matchRoom == TextUtils.equals(roomId, sActiveDefaultMainRoomId)) {
            sActiveDefaultMainRoomId = null;
            sActiveDefaultMainCdn = null;
        }
    }

    /**
     * A null room id removes the presenter's record; otherwise only a record for a different room
     * is removed.
     */
    private static void clearPresenterDefaultMainLine(Object presenter, String roomId) {
        if (presenter == null) {
            return;
        }
        synchronized (sDefaultMainLineByPresenter) {
            if (roomId == null) {
                sDefaultMainLineByPresenter.remove(presenter);
                return;
            }
            DefaultLineRecord record = sDefaultMainLineByPresenter.get(presenter);
            if (record != null && !TextUtils.equals(roomId, record.roomId)) {
                sDefaultMainLineByPresenter.remove(presenter);
            }
        }
    }

    private static void markPreOpenLineHandled(Object presenter, String roomId) {
        if (presenter == null || TextUtils.isEmpty(roomId)) {
            return;
        }
        synchronized (sLineHandledByPresenter) {
            sLineHandledByPresenter.put(presenter, roomId);
        }
        // 记录最近处理的 presenter，供退出/释放时识别
        sLastPreOpenPresenterRef = new WeakReference<>(presenter);
        // Also sets the global handled room, which makes isLineHandled true for every neuron in
        // this room, so the neuron path adds no second line switch after a pre-open one.
        sLineHandledGlobalRoomId = roomId;
    }

    private static boolean isPreOpenLineHandled(Object presenter, String roomId) {
        if (presenter == null || TextUtils.isEmpty(roomId)) {
            return false;
        }
        synchronized (sLineHandledByPresenter) {
            return TextUtils.equals(roomId, sLineHandledByPresenter.get(presenter));
        }
    }

    /**
     * Compares the presenter's X with the new room id: empty X is a first room, a different
     * non-empty X is a room change, anything else is the same room. Presenters with a non-empty S
     * are ignored. A change drops records of other rooms and the manual state of other rooms, then
     * returns; a first room on the main presenter clears global pre-open and default records that
     * name that room.
     */
    private static void handlePresenterRoomStartOrChange(Object presenter, String roomId, boolean roomStartEvent, ClassLoader classLoader) {
        if (sIsPreOpenReloading) return;
        if (presenter == null) {
            return;
        }
        if (!TextUtils.isEmpty(getStringFieldSafe(presenter, "S"))) {
            return;
        }
        String currentRoomId = getStringFieldSafe(presenter, "X");
        boolean firstRoom = TextUtils.isEmpty(currentRoomId);
        boolean roomChange = !firstRoom && !TextUtils.equals(currentRoomId, roomId);
        boolean mainPresenter = getBooleanFieldSafe(presenter, "Z", true);
        if (roomStartEvent || firstRoom || roomChange) {
            // The Config cdn is cleared for the main presenter, or for any presenter when no
            // reload is pending.
            if (mainPresenter || TextUtils.isEmpty(sLineReloadInFlightRoomId)) {
                clearGlobalCdnConfigIfNeeded(presenter, getContextFromPresenter(presenter), classLoader);
            }
        }
        if (roomChange) {
            clearPreOpenLineStateIfRoomChanged(presenter, roomId);
            clearPresenterDefaultMainLine(presenter, roomId);
            // 预加载 presenter 不清理主页面的默认线路记录
            if (mainPresenter && !TextUtils.isEmpty(roomId)) {
                clearActiveDefaultMainLine(roomId, false);
            } else if (mainPresenter) {
                clearActiveDefaultMainLine(null, true);
            }
            // false suppresses the reset log.
            resetManualAndSwitchedIfRoomChanged(roomId, false);
            return;
        }
        if (firstRoom && mainPresenter && !TextUtils.isEmpty(roomId)) {
            clearGlobalPreOpenTracking(roomId, true);
            clearActiveDefaultMainLine(roomId, true);
        }
    }

    /**
     * Z is read with default false here, unlike most other reads, so a presenter without the field
     * is handled as a preload one. Such presenters clear the Config only when no reload is pending
     * and drop records of other rooms, but leave the manual lock and last switched rate alone.
     */
    private static void handlePresenterPreloadRoom(Object presenter, String roomId, ClassLoader classLoader) {
        if (sIsPreOpenReloading) return;
        if (presenter == null) {
            return;
        }
        // 主 presenter 按普通进房处理
        if (getBooleanFieldSafe(presenter, "Z", false)) {
            handlePresenterRoomStartOrChange(presenter, roomId, false, classLoader);
            return;
        }
        String currentRoomId = getStringFieldSafe(presenter, "X");
        boolean firstRoom = TextUtils.isEmpty(currentRoomId);
        boolean roomChange = !firstRoom && !TextUtils.equals(currentRoomId, roomId);
        if (firstRoom || roomChange) {
            if (TextUtils.isEmpty(sLineReloadInFlightRoomId)) {
                clearGlobalCdnConfigIfNeeded(presenter, getContextFromPresenter(presenter), classLoader);
            }
        }
        if (roomChange) {
            clearPreOpenLineStateIfRoomChanged(presenter, roomId);
            clearPresenterDefaultMainLine(presenter, roomId);
        }
    }

    /**
     * On release, a presenter whose F reads true is skipped. Otherwise its handled and default
     * records are dropped; for a main presenter the global records of its room are cleared as
     * well, with the room taken from the handled map first and X second, and the Config cdn is
     * emptied.
     */
    private static void handlePresenterRoomExitOrRelease(Object presenter, boolean isRelease, ClassLoader classLoader) {
        if (sIsPreOpenReloading) return;
        if (presenter == null) {
            return;
        }
        if (isRelease && getBooleanFieldSafe(presenter, "F", false)) {
            return;
        }
        boolean mainPresenter = getBooleanFieldSafe(presenter, "Z", true);
        String roomId = getStringFieldSafe(presenter, "X");
        String handledRoomId = clearPreOpenLineStateForPresenter(presenter);
        if (!TextUtils.isEmpty(handledRoomId)) {
            roomId = handledRoomId;
        }
        clearPresenterDefaultMainLine(presenter, null);
        if (mainPresenter) {
            if (!TextUtils.isEmpty(roomId)) {
                clearGlobalPreOpenTracking(roomId, true);
                clearActiveDefaultMainLine(roomId, true);
            } else if (sLastPreOpenPresenterRef == null || sLastPreOpenPresenterRef.get() == null
                    || sLastPreOpenPresenterRef.get() == presenter) {
                // 不知道房间号时清空全局记录，但不影响其他 presenter
                clearGlobalPreOpenTracking(sLineHandledGlobalRoomId, true);
                // Passing the stored room ids with matchRoom true clears exactly those records.
                clearActiveDefaultMainLine(sActiveDefaultMainRoomId, true);
            }
            clearGlobalCdnConfigIfNeeded(presenter, getContextFromPresenter(presenter), classLoader);
        }
    }

    /**
     * Removes and returns the room this presenter was marked handled for. Global tracking for that
     * room is cleared only if this presenter is the last one marked or that reference is gone, so
     * another presenter's exit does not clear marks set by the last one.
     */
    private static String clearPreOpenLineStateForPresenter(Object presenter) {
        if (presenter == null) {
            return null;
        }
        String roomId;
        synchronized (sLineHandledByPresenter) {
            roomId = sLineHandledByPresenter.remove(presenter);
        }
        if (sLastPreOpenPresenterRef == null
                || sLastPreOpenPresenterRef.get() == null
                || sLastPreOpenPresenterRef.get() == presenter) {
            if (roomId != null) {
                clearGlobalPreOpenTracking(roomId, true);
            }
        }
        return roomId;
    }

    /**
     * matchRoom true clears each global field equal to roomId; false clears each field that names
     * any other room. An empty roomId does nothing.
     */
    private static void clearGlobalPreOpenTracking(String roomId, boolean matchRoom) {
        if (TextUtils.isEmpty(roomId)) {
            return;
        }
        if (sLineHandledGlobalRoomId != null && matchRoom == TextUtils.equals(roomId, sLineHandledGlobalRoomId)) {
            sLineHandledGlobalRoomId = null;
        }
        if (sLineReloadInFlightRoomId != null && matchRoom == TextUtils.equals(roomId, sLineReloadInFlightRoomId)) {
            sLineReloadInFlightRoomId = null;
        }
        if (sPendingPreOpenToastRoomId != null && matchRoom == TextUtils.equals(roomId, sPendingPreOpenToastRoomId)) {
            sPendingPreOpenToastRoomId = null;
            sPendingPreOpenLineDisplay = null;
        }
    }

    /**
     * Drops the presenter's handled mark only when it names another room, then clears global
     * records of other rooms.
     */
    private static void clearPreOpenLineStateIfRoomChanged(Object presenter, String roomId) {
        if (presenter == null || TextUtils.isEmpty(roomId)) {
            return;
        }
        synchronized (sLineHandledByPresenter) {
            String handledRoomId = sLineHandledByPresenter.get(presenter);
            if (handledRoomId != null && !TextUtils.equals(roomId, handledRoomId)) {
                sLineHandledByPresenter.remove(presenter);
            }
        }
        clearGlobalPreOpenIfRoomChanged(roomId);
    }

    /**
     * 房间变化时清空手动切换标记与最近一次自动切换记录。
     */
    private static void resetManualAndSwitchedIfRoomChanged(String currentRoomId, boolean logIt) {
        // An empty id keeps everything; the same room keeps both the last switched rate and the
        // manual lock.
        if (TextUtils.isEmpty(currentRoomId)) return;
        if (!TextUtils.equals(currentRoomId, sLastSwitchedRoomId)) {
            sLastSwitchedRoomId = null;
            sLastSwitchedRate = null;
        }
        if (!TextUtils.equals(currentRoomId, sUserManualRoomId)) {
            sHasUserManualSwitched = false;
            sUserManualRoomId = null;
            sUserManualRate = null;
            if (logIt) {
                DouyuLog.d(TAG, "Reset user manual quality state for new room=" + currentRoomId);
            }
        }
    }

    /**
     * 关闭房间时清理该房间相关的切换状态
     */
    private static void resetManualAndSwitchedIfRoomClosed(String closingRoomId) {
        // Mirror of the room-change reset: only records that name the closing room are cleared.
        if (TextUtils.isEmpty(closingRoomId)) return;
        if (TextUtils.equals(closingRoomId, sLastSwitchedRoomId)) {
            sLastSwitchedRoomId = null;
            sLastSwitchedRate = null;
        }
        if (TextUtils.equals(closingRoomId, sUserManualRoomId)) {
            sHasUserManualSwitched = false;
            sUserManualRoomId = null;
            sUserManualRate = null;
        }
    }

    /**
     * Clears the global pre-open markers and the active default line when they belong to rooms
     * other than roomId.
     */
    private static void clearGlobalPreOpenIfRoomChanged(String roomId) {
        if (TextUtils.isEmpty(roomId)) {
            return;
        }
        clearGlobalPreOpenTracking(roomId, false);
        clearActiveDefaultMainLine(roomId, false);
    }

    private static void markLineHandled(Object neuron, String roomId) {
        if (neuron == null || TextUtils.isEmpty(roomId)) {
            return;
        }
        synchronized (sLineHandledByNeuron) {
            sLineHandledByNeuron.put(neuron, roomId);
        }
        // 记录最近一次处理的房间
        sLineHandledGlobalRoomId = roomId;
    }

    /**
     * A missing neuron or room counts as handled, which blocks line switching; otherwise the
     * neuron's own mark or the global room mark makes it true.
     */
    private static boolean isLineHandled(Object neuron, String roomId) {
        if (neuron == null || TextUtils.isEmpty(roomId)) {
            return true;
        }
        synchronized (sLineHandledByNeuron) {
            if (TextUtils.equals(roomId, sLineHandledByNeuron.get(neuron))) {
                return true;
            }
        }
        // 全局记录的房间已处理过线路时也视为已处理
        if (TextUtils.equals(roomId, sLineHandledGlobalRoomId)) {
            return true;
        }
        return false;
    }

    /**
     * Undoes only what was scheduled: the last switched pair while it still names this room, and
     * the neuron's line mark.
     */
    private static void rollbackQueuedSwitchTracking(Object neuron, String roomId, boolean scheduledQualitySwitch, boolean scheduledLineSwitch) {
        if (scheduledQualitySwitch && TextUtils.equals(roomId, sLastSwitchedRoomId)) {
            sLastSwitchedRoomId = null;
            sLastSwitchedRate = null;
        }
        if (scheduledLineSwitch) {
            unmarkLineHandledIfRoom(neuron, roomId);
        }
    }

    /**
     * A null room removes the neuron's mark whatever room it holds. The global room mark is
     * dropped only if no presenter is still marked for that room, so a pre-open decision survives
     * a failed neuron switch.
     */
    private static void unmarkLineHandledIfRoom(Object neuron, String roomId) {
        if (neuron == null) {
            return;
        }
        synchronized (sLineHandledByNeuron) {
            if (roomId == null || TextUtils.equals(roomId, sLineHandledByNeuron.get(neuron))) {
                sLineHandledByNeuron.remove(neuron);
            }
        }
        if (!TextUtils.isEmpty(roomId) && TextUtils.equals(roomId, sLineHandledGlobalRoomId)) {
            boolean stillHandledByOtherPresenter;
            synchronized (sLineHandledByPresenter) {
                stillHandledByOtherPresenter = sLineHandledByPresenter.containsValue(roomId);
            }
            if (!stillHandledByOtherPresenter) {
                sLineHandledGlobalRoomId = null;
            }
        }
    }

    private static void markUserManualLine(Object neuron, String roomId) {
        if (neuron == null || TextUtils.isEmpty(roomId)) {
            return;
        }
        synchronized (sUserManualLineByNeuron) {
            sUserManualLineByNeuron.put(neuron, roomId);
        }
    }

    /**
     * False for a missing neuron or room, so an unknown room never counts as manually set.
     */
    private static boolean isUserManualLine(Object neuron, String roomId) {
        if (neuron == null || TextUtils.isEmpty(roomId)) {
            return false;
        }
        synchronized (sUserManualLineByNeuron) {
            return TextUtils.equals(roomId, sUserManualLineByNeuron.get(neuron));
        }
    }

    private static void clearLineStateForNeuron(Object neuron) {
        if (neuron == null) {
            return;
        }
        synchronized (sLineHandledByNeuron) {
            sLineHandledByNeuron.remove(neuron);
        }
        synchronized (sUserManualLineByNeuron) {
            sUserManualLineByNeuron.remove(neuron);
        }
    }

    /**
     * Keeps marks for the same room and drops only those naming another room.
     */
    private static void clearLineStateIfRoomChanged(Object neuron, String roomId) {
        if (neuron == null || TextUtils.isEmpty(roomId)) {
            return;
        }
        synchronized (sLineHandledByNeuron) {
            String handledRoomId = sLineHandledByNeuron.get(neuron);
            if (handledRoomId != null && !TextUtils.equals(roomId, handledRoomId)) {
                sLineHandledByNeuron.remove(neuron);
            }
        }
        synchronized (sUserManualLineByNeuron) {
            String manualRoomId = sUserManualLineByNeuron.get(neuron);
            if (manualRoomId != null && !TextUtils.equals(roomId, manualRoomId)) {
                sUserManualLineByNeuron.remove(neuron);
            }
        }
    }

    /**
     * Cached after the first successful lookup; a failed lookup is tried again on later calls.
     */
    private static volatile Class<?> sUserBoxCls = null;

    /**
     * 检查用户是否登录
     */
    private static boolean isUserLoggedIn(ClassLoader classLoader) {
        // Calls UserBox.b() and then isLogin(); a missing class, a null instance or any error
        // leads to true.
        try {
            Class<?> userBoxCls = sUserBoxCls;
            if (userBoxCls == null) {
                ClassLoader loader = classLoader != null ? classLoader : sClassLoader;
                if (loader != null) {
                    userBoxCls = XposedHelpers.findClassIfExists("com.douyu.module.base.user.UserBox", loader);
                    if (userBoxCls != null) {
                        sUserBoxCls = userBoxCls;
                    }
                }
            }
            if (userBoxCls != null) {
                Object userBox = XposedHelpers.callStaticMethod(userBoxCls, "b");
                if (userBox != null) {
                    return (boolean) XposedHelpers.callMethod(userBox, "isLogin");
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "isUserLoggedIn check failed", t);
        }
        // 默认视为已登录，以避免反射失败时误伤原本正常的会员/登录用户切换
        return true;
    }

    /**
     * 候选画质中是否存在非自动、非高码率的画质
     */
    private static boolean hasPlayableNonHighBitRate(List<?> rateBeans) {
        // Auto entries are skipped, and an entry whose isHighBitRate check fails counts as not
        // high bitrate; returns true at the first such entry.
        for (Object rateBean : rateBeans) {
            if (rateBean == null) continue;
            try {
                if ((boolean) XposedHelpers.callMethod(rateBean, "isAutoRate")) continue;
            } catch (Throwable ignored) {}
            
            boolean isHighBit = false;
            try {
                isHighBit = (boolean) XposedHelpers.callMethod(rateBean, "isHighBitRate");
            } catch (Throwable ignored) {}
            
            if (!isHighBit) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从候选画质中选出评分最高的一项
     */
    private static Object findHighestQualityBean(List<?> rateBeans, boolean isLoggedIn) {
        if (rateBeans == null || rateBeans.isEmpty()) return null;
        
        // 未登录且存在普通画质时，排除所有 isHighBitRate() 的画质
        boolean excludeHighBit = !isLoggedIn && hasPlayableNonHighBitRate(rateBeans);
        
        // Starts below any possible score: calculateQualityScore gives at least 100 for a non-null
        // bean, so the first eligible bean is always taken.
        Object bestBean = null;
        int maxScore = -99999;
        
        for (Object rateBean : rateBeans) {
            if (rateBean == null) continue;
            try {
                // 排除自动画质
                try {
                    if ((boolean) XposedHelpers.callMethod(rateBean, "isAutoRate")) continue;
                } catch (Throwable ignored) {}
                
                // 排除高码率画质 (仅对未登录用户生效)
                if (!isLoggedIn && excludeHighBit) {
                    try {
                        if ((boolean) XposedHelpers.callMethod(rateBean, "isHighBitRate")) continue;
                    } catch (Throwable ignored) {}
                }
                
                // 获取关键属性
                boolean needVip = false;
                try {
                    needVip = (boolean) XposedHelpers.callMethod(rateBean, "isNeedVipFan");
                } catch (Throwable ignored) {}
                
                boolean is2kOr4k = false;
                try {
                    is2kOr4k = (boolean) XposedHelpers.callMethod(rateBean, "is4KSuperHigh")
                        || (boolean) XposedHelpers.callMethod(rateBean, "is2KSuperHigh");
                } catch (Throwable ignored) {}
                
                String rate = (String) XposedHelpers.getObjectField(rateBean, "rate");
                String name = (String) XposedHelpers.getObjectField(rateBean, "name");
                String upperName = name != null ? name.toUpperCase() : "";
                
                // Without the methods, rate "15" or "16" or a name containing 2K, 4K, 1440 or 2160
                // also counts.
                if (!is2kOr4k) {
                    is2kOr4k = "15".equals(rate) || "16".equals(rate)
                        || upperName.contains("2K") || upperName.contains("4K")
                        || upperName.contains("1440") || upperName.contains("2160");
                }
                
                // 需要会员的非 2K/4K 画质跳过
                if (needVip && !is2kOr4k) {
                    continue;
                }
                
                // 计算评分并选出最高项
                int score = calculateQualityScore(rateBean);
                
                DouyuLog.d(TAG, "RateCandidate: name=" + name + ", rate=" + rate 
                        + ", score=" + score + ", is2kOr4k=" + is2kOr4k
                        + ", needVip=" + needVip);
                        
                // Strict greater-than keeps the first of equal scores.
                if (score > maxScore) {
                    maxScore = score;
                    bestBean = rateBean;
                }
            } catch (Throwable ignored) {}
        }
        
        return bestBean;
    }

    /**
     * Gives a tier base by the first matching rule, from 4K at 50000 down to 100 for anything
     * else, then adds getBonusScore. Example: name "1080P60", rate "2", bit "4000", not high
     * bitrate: tier 10000, plus 500 for "60" and min(4000/200, 100) = 20, total 10520.
     */
    private static int calculateQualityScore(Object rateBean) {
        if (rateBean == null) return -99999;
        String name = "";
        try {
            name = (String) XposedHelpers.getObjectField(rateBean, "name");
        } catch (Throwable ignored) {}
        if (name == null) name = "";
        String upperName = name.toUpperCase();

        String rate = "";
        try {
            rate = (String) XposedHelpers.getObjectField(rateBean, "rate");
        } catch (Throwable ignored) {}
        if (rate == null) rate = "";

        // 4K
        boolean is4k = false;
        try {
            is4k = (boolean) XposedHelpers.callMethod(rateBean, "is4KSuperHigh");
        } catch (Throwable ignored) {}
        if (is4k || upperName.contains("4K") || upperName.contains("2160") || "16".equals(rate)) {
            return getBonusScore(rateBean, name) + 50000;
        }
        // 2K
        boolean is2k = false;
        try {
            is2k = (boolean) XposedHelpers.callMethod(rateBean, "is2KSuperHigh");
        } catch (Throwable ignored) {}
        if (is2k || upperName.contains("2K") || upperName.contains("1440") || "15".equals(rate)) {
            return getBonusScore(rateBean, name) + 40000;
        }
        // HDR
        boolean isHdr = false;
        try {
            isHdr = (boolean) XposedHelpers.callMethod(rateBean, "isHdrRate");
        } catch (Throwable ignored) {}
        if (isHdr || upperName.contains("HDR") || "13".equals(rate)) {
            return getBonusScore(rateBean, name) + 35000;
        }
        // 原画 / 8M / 8000
        if (name.contains("原画") || "0".equals(rate) || name.contains("8M") || upperName.contains("8000")) {
            return getBonusScore(rateBean, name) + 30000;
        }
        // 6M / 4M / 蓝光
        if (name.contains("6M") || name.contains("4M") || name.contains("蓝光")) {
            return getBonusScore(rateBean, name) + 20000;
        }
        // 超清 / 1080
        if (name.contains("超清") || name.contains("1080") || "2".equals(rate)) {
            return getBonusScore(rateBean, name) + 10000;
        }
        // 高清 / 720
        if (name.contains("高清") || name.contains("720") || "1".equals(rate)) {
            return getBonusScore(rateBean, name) + 5000;
        }
        // 流畅 / 540
        if (name.contains("流畅") || name.contains("540") || "3".equals(rate)) {
            return getBonusScore(rateBean, name) + 1000;
        }
        // 其他画质
        return getBonusScore(rateBean, name) + 100;
    }

    /**
     * Adds 500 for "60" in the name, 200 for high bitrate and up to 100 from bit. The bit part
     * uses integer division and caps at bit 20000; a non-numeric bit adds nothing. Example: bit
     * 3000 adds 15.
     */
    private static int getBonusScore(Object rateBean, String name) {
        int bonus = 0;
        if (name.contains("60")) {
            bonus += 500;
        }
        try {
            boolean isHighBit = (boolean) XposedHelpers.callMethod(rateBean, "isHighBitRate");
            if (isHighBit) {
                bonus += 200;
            }
        } catch (Throwable ignored) {}
        try {
            String bitStr = (String) XposedHelpers.getObjectField(rateBean, "bit");
            if (!TextUtils.isEmpty(bitStr)) {
                int bit = Integer.parseInt(bitStr);
                if (bit > 0) {
                    bonus += Math.min(bit / 200, 100);
                }
            }
        } catch (Throwable ignored) {}
        return bonus;
    }

    /**
     * A null context means the current Application; only without one is true returned. With an
     * active network the capability check decides, and Ethernet counts as WiFi; when no network or
     * capabilities are available the older NetworkInfo path is used. No connection or an error
     * gives false.
     */
    public static boolean isWifiConnected(Context context) {
        context = DouyuPlusConfig.appContext(context);
        if (context == null) return true; // 默认允许
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network network = cm.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                    if (capabilities != null) {
                        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                               capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                    }
                }
                // 兼容旧版 API 获取当前网络状态
                @SuppressWarnings("deprecation")
                NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
                if (activeNetInfo != null && activeNetInfo.isConnected()) {
                    int type = activeNetInfo.getType();
                    return type == ConnectivityManager.TYPE_WIFI ||
                           type == ConnectivityManager.TYPE_ETHERNET;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "isWifiConnected check failed", t);
        }
        return false;
    }
}
