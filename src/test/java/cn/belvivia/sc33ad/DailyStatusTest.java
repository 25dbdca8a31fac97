package cn.belvivia.sc33ad;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DailyStatusTest {
    private Process relay;
    private File dir;

    @After public void tearDown() throws Exception {
        if (relay != null) { relay.destroy(); relay.waitFor(); }
        if (dir != null) new ProcessBuilder("rm", "-rf", dir.getPath()).start().waitFor();
    }

    /** loadRemote keeps a success for 60 s, which would hide what the relay serves next. */
    static void dropRemoteCache() throws Exception {
        // Reflection reaches the private static field; set with a null target writes the static
        // value.
        Field f = DailyStatus.class.getDeclaredField("remoteCache");
        f.setAccessible(true);
        f.set(null, null);
    }

    private DailyStatus remote(boolean alive, String daily) throws Exception {
        // pushedAt is fixed at 1234 so the parse can be checked exactly. org.json's put with a
        // null value removes the key, so remote(…, null) sends no daily at all.
        JSONObject o = new JSONObject().put("alive", alive).put("pushedAt", 1234L).put("daily", daily);
        Files.write(new File(dir, "status.json").toPath(), o.toString().getBytes(UTF_8));
        dropRemoteCache();
        return DailyStatus.loadRemote();
    }

    @Test public void remoteStatusParsesOrSaysWhatIsMissing() throws Exception {
        dir = Files.createTempDirectory("relay").toFile();
        relay = StandIns.relay(dir);
        DailyStatus d = remote(false, null);
        // alive false is reported as an error with remote set, before any daily is looked at.
        assertTrue(d.err, !d.ok && d.remote && d.err.startsWith("模拟器不在线"));
        d = remote(true, null);
        assertTrue(d.err, !d.ok && d.err.startsWith("模拟器在线但游戏未出状态"));

        d = remote(true, "{\"ts\":5,\"sig\":{}}");   // sections missing → "not reported"
        assertTrue(d.err, d.ok);
        assertEquals(5, d.ts);
        // Missing numeric sections read as -1.
        assertEquals("-1 -1 -1 -1 -1 -1", d.lv + " " + d.power + " " + d.expTotal + " " + d.expNeed + " " + d.botExp + " " + d.duelScore);
        // These counters use Integer.MIN_VALUE for "not reported", so 0 and negative values stay
        // real readings.
        for (int v : new int[]{d.petFree, d.lot, d.mail, d.star, d.coinLeft, d.botGained}) assertEquals(Integer.MIN_VALUE, v);
        assertTrue(d.ledger.isEmpty() && d.quests.isEmpty() && d.chests.isEmpty() && d.adRemain.isEmpty() && d.cmdResults.isEmpty());

        // The stub path is relative, so the tests expect to run from the module root.
        d = remote(true, new String(Files.readAllBytes(Paths.get("stubs/status.json")), UTF_8));
        assertTrue(d.err, d.ok);
        assertEquals(1234, d.pushedAt);
        assertEquals("90 35 42 123456789", d.actD + " " + d.actW + " " + d.lv + " " + d.power);
        assertTrue(d.farmOn);
        assertEquals(15, d.ledger.size());
        assertEquals("副本广告加扫：服务器拒绝", d.recent.get(1)[1]);
        // Quest 1015 resolves name, need and current progress from the stub.
        assertEquals("竞技场挑战5场 5 2/5", d.quest(1015).name() + " " + d.quest(1015).need() + " " + d.quest(1015).progress);
        assertEquals(2, d.quest(2008).type);
        assertTrue(d.chests.get(0).got && !d.chests.get(1).got);
        assertEquals("0 3 2 5 1 2", d.petFree + " " + d.lot + " " + d.lotD + " " + d.lotMax + " " + d.mail + " " + d.star);
        assertEquals("18000 25000 860 1640 2500", d.expTotal + " " + d.expNeed + " " + d.coinLeft + " " + d.coinG + " " + d.coinL);
        assertEquals("{20202=1, 20502=0, 340004=2}", d.adRemain.toString());
        DailyStatus.CmdResult r = d.cmdResults.get(1);
        // cmdLastId is 41 and the second result belongs to that command; its ok is 0 and its
        // message gives the refusal reason.
        assertEquals("41 41 0 arena：挑战券不足", d.cmdLastId + " " + r.id + " " + r.ok + " " + r.msg);
        assertEquals("false 2500 coin", d.botOn + " " + d.botGained + " " + d.botMode);
        assertEquals("4210 5000 170", d.duelScore + " " + d.duelTarget + " " + d.duelMax);
        assertEquals("true 5 false 87 running", d.godOn + " " + d.godGod + " " + d.kilOn + " " + d.kilN + " " + d.runPhase);
    }

    @Test public void pipeStatesAndTheKeysThatDoNotCount() {
        DailyStatus d = new DailyStatus();
        // Flat key, value pairs, put into the ledger two at a time.
        String[] kv = {"glad", "odd", "lot", "tried", "lotQ", "done", "ad20202", "done", "ad20502", "blocked",
                "bf", "done", "bfQ", "blocked", "bfk", "blocked", "bfm", "tried", "bfmQ", "done", "dun", "done",
                "dunAd", "blocked", "chariotI", "done", "zw", "done", "zwN", "blocked", "fund3", "done",
                "mail", "done", "mailRead", "tried"};
        for (int i = 0; i < kv.length; i += 2) d.ledger.put(kv[i], kv[i + 1]);
        StringBuilder s = new StringBuilder();
        for (String p : new String[]{"arena", "glad", "lot", "ad", "bf", "bfk", "bfm", "dun", "dunAd", "chariot", "zw", "mail"})
            s.append(d.pipeState(p));
        // Traced per pipe: arena has no key, giving 0. glad's unknown "odd" state also gives 0.
        // lot tried gives 1 even with lotQ done. ad with one done and one blocked gives 2. bf done
        // gives 3 even with bfQ blocked. bfk blocked gives 4. chariot gives 0 because chariotI
        // does not count. dun, zw and mail give 3 despite dunAd, zwN and mailRead.
        assertEquals("001234134033", s.toString());
        for (String p : new String[]{"bf", "dun", "zw"}) assertEquals(p, "[1, 0, 0]", java.util.Arrays.toString(d.ledCounts(p)));
        assertEquals("[0, 1, 0]", java.util.Arrays.toString(d.ledCounts("bfm")));
        assertEquals("[0, 0, 0]", java.util.Arrays.toString(d.ledCounts("chariot")));
        // Pipeline rows have fixed key lists that can name keys absent from the ledger (zwGQ,
        // zwRank). dun's list leaves out dunAd even though it is in the ledger.
        assertEquals("bf,bfQ", String.join(",", d.pipeClearKeys("bf")));
        assertEquals("zw,zwGQ,zwQ,zwRQ,zwRank", String.join(",", d.pipeClearKeys("zw")));
        assertEquals("dun", String.join(",", d.pipeClearKeys("dun")));
        assertEquals("mail", String.join(",", d.pipeClearKeys("mail")));
        assertEquals(6, d.pipeClearKeys("ad").length);
        assertEquals("fund3", String.join(",", d.pipeClearKeys("fund")));
        // A name that is not a pipeline row returns itself plus the ledger keys starting with it.
        assertEquals("ad2,ad20202,ad20502", String.join(",", d.pipeClearKeys("ad2")));   // not a PIPELINE row
    }

    @Test public void fmtPowerUnits() {
        // Traced: -1 gives "—". Below one million the number stays as is. 万 units keep five
        // significant digits: 1234567 gives 123.46万, 12345678 gives 1234.6万 and 123456789 gives
        // 12345万. From 10^9, 亿 is used with up to two decimals and trailing zeros dropped (10亿,
        // 12.35亿).
        long[] in = {-1, 999999, 1234567, 12345678, 123456789, 1000000000L, 1234567890L};
        String[] out = {"—", "999999", "123.46万", "1234.6万", "12345万", "10亿", "12.35亿"};
        for (int i = 0; i < in.length; i++) assertEquals(out[i], DailyStatus.fmtPower(in[i]));
    }
}
