package cn.belvivia.sc33ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private Process game;

    @After public void tearDown() throws Exception { if (game != null) StandIns.cleanGame(game); }

    /** The node row named name, or null. */
    static ViewGroup node(ViewGroup board, String name) {
        // Child 0 of a board can be a plain header TextView, which the instanceof check skips.
        // Each node row holds its text column first, with the title as that column's first child.
        for (int i = 0; i < board.getChildCount(); i++)
            if (board.getChildAt(i) instanceof ViewGroup) {
                ViewGroup row = (ViewGroup) board.getChildAt(i), texts = (ViewGroup) row.getChildAt(0);
                if (name.equals(((TextView) texts.getChildAt(0)).getText().toString())) return row;
            }
        return null;
    }

    /**
     * Throws if child i is missing or is not a TextView.
     */
    static String text(ViewGroup g, int i) { return ((TextView) g.getChildAt(i)).getText().toString(); }

    static String read(String name) {
        // A missing or unreadable file reads as "", so polling before the game writes it does not
        // throw.
        try { return Files.readString(new File(StandIns.FILES, name).toPath()); } catch (Exception e) { return ""; }
    }

    /** MainActivity on the 流水线 tab, its board loaded from the game stand-in. */
    private MainActivity board() throws Exception {
        // Tab 3 is 流水线, and the wait ends once the board has drawn at least one child.
        game = StandIns.game();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) a.findViewById(R.id.mainTabBar)).getChildAt(3).performClick();
        ViewGroup v = a.findViewById(R.id.dashView);
        assertTrue(StandIns.waitFor(() -> v.getChildCount() > 0));
        return a;
    }

    private static void confirm() {
        // Uses the most recent dialog, so it must be called right after the click that opens it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test public void nodeTapClearsLedgerThenTurnsFarmOn() throws Exception {
        MainActivity a = board();
        game.destroy(); game.waitFor();   // 游戏暂停（命令留在文件里），bot 关着
        // Turns the farm off in the status file so the board drops its bot header, and sets the
        // first ts to 1.
        Files.writeString(new File(StandIns.FILES, "sc33_daily.json").toPath(), read("sc33_daily.json")
                .replace("\"farm\":{\"on\":true", "\"farm\":{\"on\":false").replaceFirst("\"ts\":\\d+", "\"ts\":1"));
        ViewGroup v = a.findViewById(R.id.dashView);
        View tab = ((ViewGroup) a.findViewById(R.id.mainTabBar)).getChildAt(3);   // 点页签即重读
        // Clicking the tab rereads the file, so the click repeats until the first child is a node
        // row rather than a header.
        assertTrue(StandIns.waitFor(() -> tab.performClick() && v.getChildAt(0) instanceof ViewGroup));   // 无 bot 标题
        node(v, "惊喜转盘").performClick();
        confirm();
        assertTrue(StandIns.waitFor(() -> read("sc33_cmd.json").endsWith("}")));
        JSONObject c = new JSONObject(read("sc33_cmd.json"));
        assertEquals("led_clear", c.getString("cmd"));
        // Tapping 惊喜转盘 first queues led_clear for that pipe's ledger keys.
        assertEquals("[\"lot\",\"lotQ\"]", c.getJSONObject("arg").getJSONArray("keys").toString());
        Thread.sleep(1500);
        // 1.5 s later the file still holds only led_clear, so farm_on is not sent while the game
        // has not taken the first command.
        assertEquals(c.toString(), new JSONObject(read("sc33_cmd.json")).toString());   // farm_on waits
        game = StandIns.java("Game.java", StandIns.GAME);
        assertTrue(StandIns.waitFor(() -> read("sc33_cmd_result.json").contains("farm_on")));
        // Once the game restarts, the results show led_clear before farm_on.
        assertTrue(read("sc33_cmd_result.json").matches(".*led_clear.*farm_on.*"));
    }

    @Test public void dailyClearSendsCommand() throws Exception {
        MainActivity a = board();
        a.findViewById(R.id.btnDailyClear).performClick();
        confirm();
        assertTrue(StandIns.waitFor(() -> read("sc33_cmd_result.json").contains("daily_clear：已执行")));
    }

    @Test public void dash3DShowsBoard() throws Exception {
        game = StandIns.game();
        Dash3DActivity a = Robolectric.buildActivity(Dash3DActivity.class).setup().get();
        // The path goes content root, then its first child, then that child's first child; the
        // board sits at index 1 in that column.
        ViewGroup col = (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        PipelineDashboardView v = (PipelineDashboardView) col.getChildAt(1);
        assertTrue(StandIns.waitFor(() -> v.getChildCount() > 0));
        // A non-zero X rotation is the 3D tilt Dash3DActivity gives the board.
        assertTrue(v.getRotationX() != 0);
        assertEquals("完成", text(node(v, "宠物免费招募"), 1));
    }

    @Test public void boardShowsStateColourAndSub() {
        DailyStatus d = new DailyStatus();
        d.farmOn = true; d.farmLog = "挂机中";
        d.ledger.put("ad20202", "done"); d.ledger.put("ad20502", "blocked"); d.ledger.put("lot", "blocked");
        PipelineDashboardView v = new PipelineDashboardView(RuntimeEnvironment.getApplication(), null);
        v.bind(d);
        assertEquals("自动刷运行中 · 挂机中", text(v, 0));
        // One header line plus one node per PIPELINE entry.
        assertEquals(DailyStatus.PIPELINE.length + 1, v.getChildCount());
        ViewGroup ad = node(v, "广告奖励 ×6"), lot = node(v, "惊喜转盘"), pet = node(v, "宠物免费招募");
        // Of the two ad keys, one is done and one blocked: the sub line reads "1/2 完成 · 1 被拒" and
        // the pill shows C_CLAIM's colour.
        assertEquals("1/2 完成 · 1 被拒", text((ViewGroup) ad.getChildAt(0), 2));
        assertEquals("部分完成", text(ad, 1));
        assertEquals(0xFFEF6C00, ((GradientDrawable) ad.getChildAt(1).getBackground()).getColor().getDefaultColor());
        assertEquals("1 被拒", text((ViewGroup) lot.getChildAt(0), 2));
        // A pipe whose only key is blocked gets C_BLOCK's colour.
        assertEquals(0xFFC62828, ((GradientDrawable) lot.getChildAt(1).getBackground()).getColor().getDefaultColor());
        assertEquals(2, ((ViewGroup) pet.getChildAt(0)).getChildCount());   // no sub line
        assertEquals("待执行", text(pet, 1));
    }
}
