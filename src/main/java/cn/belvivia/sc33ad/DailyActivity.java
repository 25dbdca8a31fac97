/*
 * Shows the daily checklist screen. A main-looper runnable polls every 5 seconds while the
 * activity is resumed. Each poll loads a DailyStatus on one background thread, local first and
 * remote when the local one is not ok, then posts the result back to the main thread, where render
 * rebuilds the row list. The loading flag keeps a single load in flight, data holds the last
 * status worth showing, lastErr holds the newest failure, and renderSig lets render skip a rebuild
 * when nothing changed. Rows are built with addHeader, addRow and addNote from RowsActivity.
 */
package cn.belvivia.sc33ad;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 每日清单：总览/日常周常任务/活跃宝箱/账本/日志/信号/参考表，数据来自 DailyStatus。 */
public class DailyActivity extends RowsActivity {

    // 任务 st：0 进行中，1 已完成可领，2 已领取
    private static final String[] QST = {"进行中", "可领取", "已领取"};
    /**
     * QCOL is indexed by the same 0..2 display state as QST, so the two arrays must keep the same
     * order and length; qs() maps any quest st into that range.
     */
    private static final int[] QCOL = {C_ING, C_CLAIM, C_DONE};

    private TextView tvSource;
    /**
     * Once the first load returns this is non-null for the rest of the activity's life, because a
     * failure replaces it only when there is no good status yet.
     */
    private DailyStatus data;
    private String lastErr;
    private String renderSig = "";

    private final Handler h = new Handler(Looper.getMainLooper());
    private final ExecutorService ex = Executors.newSingleThreadExecutor();
    /**
     * Set and cleared only on the main thread: set before the work is submitted and cleared in the
     * posted callback.
     */
    private volatile boolean loading = false;
    private final Runnable poll = new Runnable() {
        // Reschedules itself after each load request, so the 5-second chain runs from onResume
        // until onPause removes it; removing it does not cancel a load already running.
        @Override public void run() { loadAsync(); h.postDelayed(this, 5000); }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_daily);
        tvSource = findViewById(R.id.tvDailySource);
        content = findViewById(R.id.dailyContent);
        findViewById(R.id.btnDailyRefresh).setOnClickListener(v -> loadAsync());
    }

    /**
     * The poll is posted rather than run directly, so the first load starts after resume finishes;
     * onDestroy's shutdownNow interrupts a load still on the executor.
     */
    @Override protected void onResume() { super.onResume(); h.post(poll); }
    @Override protected void onPause() { super.onPause(); h.removeCallbacks(poll); }
    @Override protected void onDestroy() { super.onDestroy(); ex.shutdownNow(); }

    private void loadAsync() {
        // A refresh click during a pending load is dropped, not queued.
        if (loading) return;
        loading = true;
        ex.execute(() -> {
            DailyStatus st = DailyStatus.load();
            // The remote result replaces the local one only when it is ok; otherwise the local
            // failure and its err are what get reported.
            if (!st.ok) {   // 本地不可用 → 远端
                DailyStatus r = DailyStatus.loadRemote(false);
                if (r.ok) st = r;
            }
            // Copied into an effectively final local so the posted lambda can capture it.
            DailyStatus s = st;
            h.post(() -> {
                loading = false;
                // loading is reset before this check, so a result arriving after finish still lets
                // a later resume poll again.
                if (isFinishing() || isDestroyed()) return;
                // A failure keeps the last good data on screen and only records the error, which
                // source() appends to the header line.
                if (s.ok) { data = s; lastErr = null; }
                else { lastErr = s.err; if (data == null || !data.ok) data = s; }
                render();
            });
        });
    }

    private void render() {
        // 内容没变 → 跳过重建（同 ControlActivity：避免轮询时滚动位置被重置）
        String sig = data.ts + "|" + data.pushedAt + "|" + data.err;
        // With unchanged content that is still ok, only the source line is refreshed, because its
        // ages change on every poll. When data is not ok the rebuild runs even if the signature is
        // the same.
        if (sig.equals(renderSig) && data.ok) { tvSource.setText(source()); return; }
        renderSig = sig;
        content.removeAllViews();
        if (!data.ok) {
            tvSource.setText("⚠ " + data.err);
            addNote("需要：① 主界面「游戏修改」已打补丁；② 游戏已打开并登录；或 ③ PC 采集器在线推送远程状态。");
            return;
        }
        tvSource.setText(source());

        addHeader("角色与活跃");
        // A negative lv means the level was not reported.
        addRow("等级 " + (data.lv < 0 ? "未上报" : "Lv" + data.lv), "战力 " + DailyStatus.fmtPower(data.power), null, 0, null);
        addRow("活跃", "今日 " + data.actD + " · 本周 " + data.actW, null, 0, null);
        String run = data.runText();
        // When runText is empty, the farm log text is shown in its place.
        addRow("自动刷", run.isEmpty() ? data.farmLog : run, data.farmOn ? "运行中" : "未开", data.farmOn ? C_ING : C_TODO, null);

        addHeader("今日总览");
        // OVERVIEW entries are {label, key}; overviewRow decides from the key's prefix what the
        // row reflects.
        for (String[] o : DailyStatus.OVERVIEW) overviewRow(o[0], o[1]);

        addHeader("日常任务");
        quests(1);
        addHeader("周常任务");
        quests(2);

        addHeader("活跃宝箱（今日活跃 " + data.actD + "）");
        // Chest type 1 is labelled daily and any other type weekly. For the status, got wins over
        // claimable, and a chest that is neither shows as locked.
        for (DailyStatus.Chest c : data.chests) {
            boolean can = data.chestClaimable(c);
            addRow((c.ty == 1 ? "日常宝箱 · " : "周常宝箱 · ") + c.need + " 活跃", DailyStatus.dailyChestText(c.need),
                    c.got ? "已领取" : can ? "可领取" : "未解锁", c.got ? C_DONE : can ? C_CLAIM : C_TODO, null);
        }

        addHeader("账本（完成 " + data.ledStateCount("done") + " · 受阻 " + data.ledStateCount("blocked") + "）");
        if (data.ledger.isEmpty()) addNote("（账本为空）");
        for (Map.Entry<String, String> e : data.ledger.entrySet()) {
            String v = e.getValue();
            // Maps ledger values onto PipelineDashboardView's 0..4 states: done→3, tried→1,
            // blocked→4, anything else→0. Index 2 is never produced here.
            int st = "done".equals(v) ? 3 : "tried".equals(v) ? 1 : "blocked".equals(v) ? 4 : 0;
            addRow(DailyStatus.ledLabel(e.getKey()), e.getKey(), PipelineDashboardView.STATE[st], PipelineDashboardView.COLOR[st], null);
        }

        addHeader("最近日志");
        if (data.recent.isEmpty()) addNote("（暂无）");
        for (String[] r : data.recent) addNote(r[0] + "  " + r[1]);

        addHeader("信号");
        // n() shows 未上报 when the count is -1 or Integer.MIN_VALUE.
        addRow("宠物免费招募", n(data.petFree, "剩 " + data.petFree + " 次"), null, 0, null);
        addRow("惊喜转盘", n(data.lot, "剩 " + data.lot + " 次 · 今日已抽 " + data.lotD + "/" + data.lotMax), null, 0, null);
        addRow("邮件附件", n(data.mail, data.mail + " 封"), null, 0, null);
        addRow("星际远征队", n(data.star, data.star + " 可领"), null, 0, null);
        addRow("经验", data.expTotal < 0 ? "未上报" : data.expTotal + " / 升级需 " + data.expNeed, null, 0, null);
        addRow("每日钞票", n(data.coinLeft, "剩 " + data.coinLeft + " · 已得 " + data.coinG + "/" + data.coinL), null, 0, null);
        // a[0] is parsed as the integer key into adRemain; a[0] that is not numeric throws
        // NumberFormatException during render.
        for (String[] a : DailyStatus.AD_POS) {
            Integer r = data.adRemain.get(Integer.parseInt(a[0]));
            // Both a missing entry and -1 display as not reported.
            addRow("广告位 " + a[0] + " · " + a[1], a[2] + " · " + (r == null || r == -1 ? "未上报" : "剩 " + r + " 次"), null, 0, null);
        }

        addHeader("免费领取一览");
        for (String[] r : DailyStatus.FREE_CLAIM) addRow(r[0], r[1] + " · " + r[2], null, 0, null);
        addHeader("每日玩法");
        // An empty third column adds no separator.
        for (String[] r : DailyStatus.DAILY_PLAY) addRow(r[0], r[1] + (r[2].isEmpty() ? "" : " · " + r[2]), null, 0, null);
        addHeader("提示");
        for (String t : DailyStatus.TIPS) addNote(t);
    }

    /**
     * Remote status measures age from the push and warns beyond 180 000 ms; for example 240 000 ms
     * shows 4 minutes. Local status measures age from the game's ts and warns beyond 15 000 ms.
     * Seconds and minutes come from integer division.
     */
    private String source() {
        long age = data.remote ? data.pushAgeMs() : data.dataAgeMs();
        String src = data.remote
                ? "远程(模拟器推送) · 采集 " + DailyStatus.fmtTime(data.pushedAt) + " · 延时 " + age / 1000 + "s · 游戏" + (data.gameFocus ? "前台" : "后台/未运行")
                  + (age > 180_000 ? "（⚠ 采集器已 " + age / 60000 + " 分钟未上报）" : "")
                : "游戏 " + data.pkg + " · 状态更新 " + DailyStatus.fmtTime(data.ts) + " · " + age / 1000 + "s 前"
                  + (age > 15_000 ? "（⚠ 游戏不在前台/已暂停）" : "");
        // lastErr is appended so a failed poll stays visible while older good data is shown.
        return lastErr != null ? src + " · ⚠ " + lastErr : src;
    }

    /** MIN_VALUE / -1 = 未上报 */
    private static String n(int v, String s) { return v == Integer.MIN_VALUE || v == -1 ? "未上报" : s; }

    /**
     * st 2 or higher → 2, exactly 1 → 1, anything else including negatives → 0.
     */
    private static int qs(DailyStatus.Quest q) { return q.st >= 2 ? 2 : q.st == 1 ? 1 : 0; }

    private static String qProgress(DailyStatus.Quest q) {
        // Empty progress is shown as a dash.
        return "进度 " + (q.progress.isEmpty() ? "—" : q.progress) + " / 需 " + q.need();
    }

    /**
     * Lists the quests of one type (callers pass 1 for daily, 2 for weekly) in data order. The
     * note appears only when no quest of that type exists.
     */
    private void quests(int type) {
        boolean any = false;
        for (DailyStatus.Quest q : data.quests) {
            if (q.type != type) continue;
            any = true;
            int root = q.chainRoot(), st = qs(q);
            String desc = DailyStatus.questDesc(q.id);
            // The chain suffix is added only when the quest belongs to a chain (root non-zero) and
            // is not the root itself.
            addRow(q.name(), qProgress(q) + " · 活跃 +" + DailyStatus.questAct(q.id)
                    + (desc.isEmpty() ? "" : " · " + desc)
                    + (root != 0 && root != q.id ? " · 链 " + DailyStatus.questName(root) : ""), QST[st], QCOL[st], null);
        }
        if (!any) addNote("（未上报）");
    }

    /** 总览一行：q<id> 看任务；mix:<id>|<pipe> 任务完成看任务，否则看流水线；auto:<pipe> 看流水线；chest1 看日常宝箱。 */
    private void overviewRow(String label, String key) {
        String pipe = null;
        DailyStatus.Quest q = null;
        // Any key starting with q is read as q<id>; for example q12 looks up quest 12, and the
        // rest of the key must parse as an int.
        if (key.startsWith("q")) q = data.quest(Integer.parseInt(key.substring(1)));
        else if (key.startsWith("mix:")) {
            // mix:<id>|<pipe>: for example mix:7|p reads quest 7, and if that quest is absent or
            // still at st 0 the row falls back to pipeline p. A key without '|' makes substring
            // throw.
            int bar = key.indexOf('|');
            q = data.quest(Integer.parseInt(key.substring(4, bar)));
            if (q == null || q.st < 1) { q = null; pipe = key.substring(bar + 1); }
        } else if (key.startsWith("auto:")) pipe = key.substring(5);
        else {   // chest1
            // Any other key is shown as the type-1 chest summary.
            int got = data.chestGot(1), tot = data.chestTotal(1);
            boolean can = false;
            // Claimability is scanned over every chest in data.chests, while got and tot count
            // type 1 only.
            for (DailyStatus.Chest c : data.chests) can |= data.chestClaimable(c);
            // done needs at least one chest, so 0/0 shows as in progress or claimable.
            boolean done = tot > 0 && got == tot;
            addRow(label, "已领 " + got + "/" + tot, done ? "完成" : can ? "可领取" : "进行中", done ? C_DONE : can ? C_CLAIM : C_ING, null);
            return;
        }
        if (q != null) { addRow(label, qProgress(q), QST[qs(q)], QCOL[qs(q)], null); return; }
        // Only q keys reach this line, when their quest id is not in data.
        if (pipe == null) { addRow(label, "未上报", "待执行", C_TODO, null); return; }
        int st = data.pipeState(pipe);
        addRow(label, data.pipeSub(pipe), PipelineDashboardView.STATE[st], PipelineDashboardView.COLOR[st], null);
    }
}
