package cn.belvivia.sc33ad;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {
    private Process game, relay;
    private File dir;

    @After public void tearDown() throws Exception {
        if (game != null) StandIns.cleanGame(game);
        if (relay != null) { relay.destroy(); relay.waitFor(); }
        if (dir != null) new ProcessBuilder("rm", "-rf", dir.getPath()).start().waitFor();
    }

    @Test public void executeOnTheGameShowsTheReceipt() throws Exception {
        game = StandIns.game();
        ControlActivity a = Robolectric.buildActivity(ControlActivity.class).setup().get();
        TextView src = a.findViewById(R.id.tvCtrlSource);
        View content = a.findViewById(R.id.ctrlContent);
        // Clicking only after the source label names the game makes the command take the game path
        // rather than the relay path.
        assertTrue(StandIns.waitFor(() -> src.getText().toString().startsWith("游戏 " + StandIns.GAME)));
        clickRun(content);
        assertTrue(StandIns.waitFor(() -> !find(content, " ✓ sign：已执行").isEmpty()));
        String receipt = ((TextView) find(content, " ✓ sign：已执行").get(0)).getText().toString();
        // find matches substrings, so the regex pins the whole text: for example "#42 ✓ sign：已执行",
        // with nothing but an id before the mark.
        assertTrue(receipt, receipt.matches("#\\d+ ✓ sign：已执行"));
    }

    @Test public void withoutTheGameExecutePostsToTheRelay() throws Exception {
        dir = Files.createTempDirectory("relay").toFile();
        String daily = new String(Files.readAllBytes(Paths.get("stubs/status.json")), UTF_8);
        // daily is put in as a JSON string, not a nested object, with alive true and a current
        // pushedAt.
        JSONObject st = new JSONObject().put("alive", true).put("pushedAt", System.currentTimeMillis()).put("daily", daily);
        Files.write(new File(dir, "status.json").toPath(), st.toString().getBytes(UTF_8));
        relay = StandIns.relay(dir);
        // Clears any status cached by an earlier test, so this relay is the one queried.
        DailyStatusTest.dropRemoteCache();
        ControlActivity a = Robolectric.buildActivity(ControlActivity.class).setup().get();
        TextView src = a.findViewById(R.id.tvCtrlSource);
        assertTrue(StandIns.waitFor(() -> src.getText().toString().startsWith("远程")));
        clickRun(a.findViewById(R.id.ctrlContent));
        File cmds = new File(dir, "cmds");
        // length() is 0 both while cmds is missing and while it is empty, so the wait ends only
        // once the relay has written something.
        assertTrue(StandIns.waitFor(() -> cmds.length() > 0));
        String line = new String(Files.readAllBytes(cmds.toPath()), UTF_8);
        assertTrue(line, line.contains("\"cmd\":\"sign\""));
    }

    /** The tab's 执行 pill (the row's title says 执行 too, without a listener). */
    private static void clickRun(View content) {
        // The filter skips the title TextView, which also reads 执行 but has no listener. get()
        // throws NoSuchElementException if no pill is found.
        find(content, "执行").stream().filter(v -> v.hasOnClickListeners()).findFirst().get().performClick();
    }

    private static ArrayList<View> find(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT is a case-insensitive substring match, so every view whose text
        // contains text is collected.
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return out;
    }
}
