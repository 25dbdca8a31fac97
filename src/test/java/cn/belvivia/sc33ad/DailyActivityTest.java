package cn.belvivia.sc33ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DailyActivityTest {
    private boolean installed;

    @After public void tearDown() throws Exception { if (installed) StandIns.cleanGame(); }

    /** "desc|state" of the first row titled title. */
    static String row(ViewGroup content, String title) {
        // Skips direct children that are not ViewGroups, such as headers, notes and dividers. It
        // expects addRow's layout: child 0 is the text column (title, then desc) and child 1 is
        // the pill. A matching row without desc or pill ends in an exception rather than null.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (!(content.getChildAt(i) instanceof ViewGroup)) continue;
            ViewGroup r = (ViewGroup) content.getChildAt(i), t = (ViewGroup) r.getChildAt(0);
            if (title.equals(DashboardTest.text(t, 0))) return DashboardTest.text(t, 1) + "|" + DashboardTest.text(r, 1);
        }
        return null;
    }

    @Test public void showsSampleStatus() throws Exception {
        installed = true;
        // These 22 bytes form a zip end-of-central-directory record with no entries, that is, an
        // empty archive that is enough to count as installed.
        StandIns.installApk(new byte[]{'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        StandIns.FILES.mkdirs();
        // ts is now, so the file is current. It holds 90 activity points, a ledger with boss done
        // and dunAd blocked, quest 1003 at 640 of 1000, and three chests needing 60 (got), 90 and
        // 120.
        Files.writeString(new File(StandIns.FILES, "sc33_daily.json").toPath(), "{\"ts\":" + System.currentTimeMillis()
                + ",\"act\":{\"d\":90},\"farm\":{\"ledger\":{\"boss\":\"done\",\"dunAd\":\"blocked\"}},"
                + "\"quests\":[{\"t\":1,\"id\":1003,\"st\":1,\"p\":[[640,1000]]}],"
                + "\"chests\":[{\"ty\":1,\"need\":60,\"got\":1},{\"ty\":1,\"need\":90},{\"ty\":1,\"need\":120}]}");
        DailyActivity a = Robolectric.buildActivity(DailyActivity.class).setup().get();
        ViewGroup c = a.findViewById(R.id.dailyContent);
        assertTrue(StandIns.waitFor(() -> c.getChildCount() > 0));
        assertTrue(((TextView) a.findViewById(R.id.tvDailySource)).getText().toString().startsWith("游戏 " + StandIns.GAME));
        // 640 of 1000 still reads 可领取, so the state comes from st, not from comparing progress to
        // need.
        assertEquals("进度 640/1000 / 需 1000|可领取", row(c, "野怪刷钞票(4档2500)"));
        assertEquals("1/1 完成|完成", row(c, "首领试炼(扫荡+大厅)"));
        assertEquals("已领 1/3|可领取", row(c, "5个活跃宝箱全领"));
        assertEquals("钻石×30 + 活跃凭证×30|已领取", row(c, "日常宝箱 · 60 活跃"));
        // 90 points meet the 90 chest's need with got absent, so it is 可领取; 120 is above 90, so
        // that chest is 未解锁.
        assertEquals("士兵识别牌×1 + 活跃凭证×50|可领取", row(c, "日常宝箱 · 90 活跃"));
        assertEquals("士兵识别牌×2 + 活跃凭证×70|未解锁", row(c, "日常宝箱 · 120 活跃"));
        assertEquals("dunAd|被拒", row(c, "副本广告加扫"));
    }

    @Test public void noGameShowsError() throws Exception {
        // With the remote cache cleared, no earlier relay status can stand in for the missing
        // game.
        DailyStatusTest.dropRemoteCache();
        DailyActivity a = Robolectric.buildActivity(DailyActivity.class).setup().get();
        TextView src = a.findViewById(R.id.tvDailySource);
        assertTrue(src.getText().toString(), StandIns.waitFor(() -> src.getText().toString().startsWith("⚠")));
        assertEquals("⚠ 未安装生存33天", src.getText().toString());
        ViewGroup c = a.findViewById(R.id.dailyContent);
        // The first child of the content is a note starting 需要：, not a row.
        assertTrue(DashboardTest.text(c, 0).startsWith("需要："));
    }

    @Test public void questRules() {
        // id 1003 takes name, need and chain root from a built-in table. nm, nd and chn override
        // them. nd -1 and a chn with an empty prefix fall back to the table. An unknown id gives
        // 任务#id with need 1, and a non-numeric chain prefix gives root 0.
        DailyStatus.Quest q = new DailyStatus.Quest();
        q.id = 1003;
        assertEquals("杀怪获取1000每日钞票", q.name());
        assertEquals(1000, q.need());
        assertEquals(1002, q.chainRoot());
        q.nm = "刷钞"; q.nd = 7; q.chn = "1009_2";
        assertEquals("刷钞", q.name());
        assertEquals(7, q.need());
        assertEquals(1009, q.chainRoot());
        q.nd = -1; q.chn = "_2";
        assertEquals(1000, q.need());
        assertEquals(1002, q.chainRoot());
        q.id = 4242; q.nm = ""; q.chn = "x_1";
        assertEquals("任务#4242", q.name());
        assertEquals(1, q.need());
        assertEquals(0, q.chainRoot());
    }
}
