/*
 * Tests the debug log collector and its clipboard copy. copy runs the copy and returns the clip
 * text, and awaitCollected waits until the background collector has reached a given line. The test
 * first empties the buffer and the logcat file to check the empty placeholder. It then enables
 * debug mode, starts collection, and writes module, unrelated and crash lines. Finally it floods
 * 700 lines to check that only the newest 600 are kept.
 */
package io.github.dalsanor.douyuplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;

@RunWith(RobolectricTestRunner.class)
public class LogCollectorTest {
    /**
     * Returns the first clip item's text; the copy also shows a toast with the line count, which
     * the callers check.
     */
    private static String copy(Host host) {
        TestRunner.copyDebugLogsToClipboard(host.app);
        ClipData clip = host.app.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("DouyuPlus_Log", clip.getDescription().getLabel());
        return clip.getItemAt(0).getText().toString();
    }

    private static void awaitCollected(ArrayDeque<String> buffer, String line) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, and reads the last entry under the
        // buffer's monitor because another thread appends to it.
        for (int i = 0; i < 200; i++) {
            synchronized (buffer) {
                if (!buffer.isEmpty() && buffer.peekLast().endsWith(line)) return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("never collected: " + line);
    }

    @Test
    public void debugModeCollectsTheModulesLastLinesForTheClipboard() throws Throwable {
        Host host = new Host(0, false);
        ArrayDeque<String> buffer = ReflectionHelpers.getStaticField(TestRunner.class, "sLogBuffer");
        buffer.clear();
        // Reads the file path from the LOGCAT_FILE environment variable; emptying the file leaves
        // the copy nothing to find.
        Files.write(Paths.get(System.getenv("LOGCAT_FILE")), new byte[0]);
        // With nothing captured, the clipboard gets a placeholder and the toast counts 0 lines.
        assertTrue(copy(host).contains("(暂无捕获到的 DouyuPlus 日志，请开启调试模式操作后再试)"));
        assertEquals("已复制 0 条调试日志到剪贴板", ShadowToast.getTextOfLatestToast());

        host.app.getSharedPreferences(DouyuPlusConfig.PREFS_NAME, 0).edit().putBoolean("debug_mode", true).commit();
        // Debug mode is written first because the collector starts only when needed.
        TestRunner.startLogCollectorIfNeeded();
        // This line has an unrelated tag and mentions neither the package nor a crash, so it must
        // not be collected.
        Log.i("Other", "unrelated line");
        Log.i("Other", "from io.github.dalsanor.douyuplus");
        Log.e("AndroidRuntime", "Shutting down VM");
        Log.e("Other", "FATAL EXCEPTION: main");
        // An uncaught exception on a named thread should be collected as a [CRASH] line naming
        // that thread.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "crasher");
        crash.start();
        crash.join();
        // Logged last, so once it is collected all the earlier lines have been read.
        Log.i("DouyuPlus_Mark", "marker");
        awaitCollected(buffer, "marker");
        String text = copy(host);
        assertTrue(text.contains("from io.github.dalsanor.douyuplus"));
        assertTrue(text.contains("Shutting down VM"));
        assertTrue(text.contains("FATAL EXCEPTION: main"));
        assertTrue(text.contains("\n[CRASH] Thread=crasher"));
        assertFalse(text.contains("unrelated line"));

        for (int i = 0; i < 700; i++) {
            Log.i("DouyuPlus_Mark", String.format("line %03d", i));
        }
        awaitCollected(buffer, "line 699");
        text = copy(host);
        assertEquals("已复制 600 条调试日志到剪贴板", ShadowToast.getTextOfLatestToast());
        assertTrue(text.contains("line 100"));
        assertFalse(text.contains("line 099"));
    }
}
