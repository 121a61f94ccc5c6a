/*
 * Stand-in for the host app's danmu manager: one per process, holding its copy-danmu option under
 * "type_Cppy" (visible, with a send cooldown) and the messages it sent.
 */
package tv.douyu.danmuopt.manager;

import android.content.Context;

import com.douyu.live.common.beans.UserInfoBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DanmuOptMgr {
    private static DanmuOptMgr instance;

    private final Map<String, OptFunBean> optFunBeans = new HashMap<>();
    public final List<String> sent = new ArrayList<>();

    private DanmuOptMgr() {
        optFunBeans.put("type_Cppy", new OptFunBean());
    }

    public static synchronized DanmuOptMgr ts(Context context) {
        if (instance == null) {
            instance = new DanmuOptMgr();
        }
        return instance;
    }

    private void r7(UserInfoBean bean) {
        sent.add(bean.content);
        optFunBeans.get("type_Cppy").c();
    }

    public static class OptFunBean {
        private static final long CD_MS = 3000;
        private long lastSendTime;

        public boolean a() {
            return true;
        }

        /** True while the cooldown after the last send runs. */
        public boolean b() {
            return System.currentTimeMillis() - lastSendTime < CD_MS;
        }

        public void c() {
            lastSendTime = System.currentTimeMillis();
        }
    }
}
