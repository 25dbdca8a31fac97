package cn.belvivia.sc33ad;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 日常命令控制页：签到/转盘/大厅/副本/竞技/刷钞/领资源/角斗/无敌/秒杀。 */
public class ControlActivity extends RowsActivity {

    private static final String[] TABS = {"签到", "转盘", "大厅", "副本", "竞技", "刷钞", "领资源", "角斗", "无敌", "秒杀"};
    private static final String[] CMDS = {"sign", "lottery", "boss", "dungeon", "arena", "coin", "claim_all", "duel", "godsw", "kilsw"};
    private static final String[] DESC = {
            "累计签到：自动识别当前签到活动并领取今天（已签会如实报告）。",
            "惊喜转盘：查剩余次数后 num=N 一发全抽。发奖需广告凭证 —— 开着分区① VPN 免广告时有效。",
            "挑战大厅（首领试炼）：自动选已通关最高层扫荡。票 = 背包「试炼凭证」49005，无票会提示。",
            "资源副本：罐头/猫粮副本各扫荡已通关最高层（每日各 1 次，无需进战斗）。",
            "竞技场：连打 N 场（跳过回放）。消耗挑战券 —— 无券服务器拒绝并提示资源不足。",
            "刷钞票机器人：游戏内自动打怪收钞（杀怪/主城自动战斗皆算）。无怪游走 8 步自动回城收币；刷满/回城后仍无收益/全灭自动停。",
            "领取所有资源：启动自动刷流水线（宠物/广告/转盘/日历/签到/月卡/基金/离线/邮件）；各节点实时执行情况见主界面「流水线」大盘页签。",
            "末日角斗：纯协议连打（跳过战斗演出），每场约 5~8 秒。目标 5000 分（超凡大师），整批至多 170 场后自动停，可反复点直到达标。进度见下方实时回显；游戏切后台时暂停，切回游戏即续。",
            "无敌开关：开启后进任何战斗自动给全队英雄挂无敌（每 0.5s 巡检，新刷出/复活的英雄也会补挂），关闭一次性摘除。状态持久（重启游戏保持）。只保命不杀怪 —— 秒杀用「秒杀」页签。",
            "秒杀开关：开启后场景内小怪自动秒杀（正规伤害链，掉落/任务照常结算），BOSS 自动跳过（首杀需逐个确认 —— BOSS 用「大厅」扫荡或 fight killboss）。状态持久（重启游戏保持）。",
    };

    private LinearLayout tabBar;
    private TextView tvSource;
    private final TextView[] tabViews = new TextView[TABS.length];
    private int tab = 0;
    private DailyStatus data;
    private String lastErr;
    private int arenaTimes = 5;
    /** 最近一条命令回执（按 cmd） */
    private final HashMap<String, String> lastResultByCmd = new HashMap<>();
    private String pendingNote = "";
    /** 当前等待回执的命令 id（0 = 没有在等的命令） */
    private volatile long awaitingId = 0;
    private String awaitingCmd = "";
    private boolean awaitingRemote = false;
    private long awaitingAt = 0;
    private String renderSig = "init";

    private final Handler h = new Handler(Looper.getMainLooper());
    private final ExecutorService ex = Executors.newSingleThreadExecutor();
    private volatile boolean running = false;
    private volatile boolean loading = false;

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!running) return;
            loadAsync();
            h.postDelayed(this, awaitingId > 0 ? 1000 : 3000);   // 有命令在等 → 1 秒盯结果；否则 3 秒
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_control);
        tvSource = findViewById(R.id.tvCtrlSource);
        tabBar = findViewById(R.id.ctrlTabBar);
        content = findViewById(R.id.ctrlContent);
        Button btnRefresh = findViewById(R.id.btnCtrlRefresh);

        btnRefresh.setOnClickListener(v -> loadAsync());

        for (int i = 0; i < TABS.length; i++) {
            final int idx = i;
            TextView chip = new TextView(this);
            chip.setText(TABS[i]);
            chip.setTextSize(13);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(dp(9), dp(8), dp(9), dp(8));
            chip.setOnClickListener(v -> { tab = idx; renderAll(); });
            tabBar.addView(chip, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tabViews[i] = chip;
        }
    }

    @Override protected void onResume() { super.onResume(); running = true; h.post(poll); }
    @Override protected void onPause() { super.onPause(); running = false; h.removeCallbacks(poll); }
    @Override protected void onDestroy() { super.onDestroy(); ex.shutdownNow(); }

    // ── 数据读取 ──
    private void loadAsync() {
        if (loading) return;
        loading = true;
        ex.execute(() -> {
            DailyStatus st = DailyStatus.load();
            if (!st.ok) {  // 本地不可用 → 远端心跳；有命令在等（5 分钟内）才抓命令回执
                DailyStatus r = DailyStatus.loadRemote(awaitingId > 0 && System.currentTimeMillis() - awaitingAt < 300_000);
                if (r != null && r.ok) st = r;
            }
            JSONObject res = null;
            if (awaitingId > 0 && st.ok && !st.remote && st.pkg.length() > 0) {
                byte[] b = Root.readFile("/data/data/" + st.pkg + "/files/sc33_cmd_result.json");
                if (b != null) {
                    String s = new String(b, StandardCharsets.UTF_8).trim();
                    if (s.startsWith("{")) try { res = new JSONObject(s); } catch (Throwable ignored) {}
                }
            }
            DailyStatus s = st;
            JSONObject jr = res;
            h.post(() -> {
                loading = false;
                if (isFinishing() || isDestroyed()) return;
                if (s.ok) { data = s; lastErr = null; }
                else { lastErr = s.err; if (data == null) data = s; }
                if (jr != null) checkResult(jr);
                else if (awaitingId > 0 && s != null && s.remote) checkResultRemote(s);
                renderAll();
            });
        });
    }

    /** 远端模式：从心跳的 cmdResults 按 id 找当前等待命令的回执（命令文件在远端，客户端本地读不到） */
    private void checkResultRemote(DailyStatus st) {
        for (DailyStatus.CmdResult r : st.cmdResults) {
            if (r.id != awaitingId) continue;
            long id = awaitingId; String cmd = awaitingCmd;
            awaitingId = 0;
            String line = "#" + id + " " + (r.ok == 1 ? "✓" : "✗") + " " + r.msg;
            lastResultByCmd.put(cmd, line);
            pendingNote = line + "（远端执行）";
            renderAll();
            return;
        }
        // 远端 90 秒没回执 → 给可操作的排查建议
        if (awaitingId > 0 && awaitingRemote && System.currentTimeMillis() - awaitingAt > 90_000) {
            pendingNote = "#" + awaitingId + " 远端回执未到 —— 检查：① 游戏是否在线（本页上方延时）；"
                    + "② 采集器是否在跑（流水线页采集时间是否新鲜）；③ 游戏登录页/掉线时命令不执行。";
        }
    }

    /** 等中的命令回执在 result 文件里了？ */
    private void checkResult(JSONObject res) {
        try {
            JSONArray arr = res.optJSONArray("results");
            if (arr == null) return;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject r = arr.optJSONObject(i);
                if (r == null || r.optLong("id") != awaitingId) continue;
                long id = awaitingId; String cmd = awaitingCmd;
                awaitingId = 0;
                String line = "#" + id + " " + (r.optInt("ok") == 1 ? "✓" : "✗") + " " + r.optString("msg", "");
                lastResultByCmd.put(cmd, line);
                pendingNote = line;
                renderAll();
                return;
            }
        } catch (Throwable ignored) {}
        if (System.currentTimeMillis() - awaitingAt > 15_000) {
            pendingNote = "还没回执 —— 游戏切到后台时命令不执行；请切到游戏里跑 1~2 秒再回本页。";
        }
    }

    private void sendCmd(String cmd, JSONObject arg) {
        DailyStatus d = data;
        if (d == null || !d.ok) { pendingNote = "未读到游戏状态 —— 先确认模拟器在线、游戏已登录、补丁已装"; renderAll(); return; }
        final boolean remote = d.remote;
        final long id = ModCmd.nextId(d.cmdLastId);
        awaitingId = id; awaitingCmd = cmd; awaitingRemote = remote; awaitingAt = System.currentTimeMillis();
        pendingNote = "#" + id + (remote ? " 远端提交中…" : " 发送中…");
        renderAll();
        ex.execute(() -> {
            String err;
            try {
                if (remote) {                       // 远端模式 → 提交远端服务器（采集器转发到模拟器执行）
                    err = ModCmd.sendRemote(id, cmd, arg);
                } else {                             // 本地 root → 直写游戏 files
                    JSONObject o = new JSONObject();
                    o.put("id", id); o.put("cmd", cmd);
                    o.put("arg", arg != null ? arg : new JSONObject());
                    String path = "/data/data/" + d.pkg + "/files/sc33_cmd.json";
                    err = Root.writeFile(path, o.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (Throwable t) { err = "构造失败: " + t; }
            final String fe = err;
            h.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (fe != null) {
                    awaitingId = 0;
                    pendingNote = (remote ? "远端提交失败: " : "写命令文件失败: ") + fe;
                } else if (remote) {
                    long age = d.pushedAt > 0 ? System.currentTimeMillis() - d.pushedAt : 0;
                    String warn = (age > 180_000) ? "（⚠ 采集器已 " + (age / 60000) + " 分钟未上报，命令排队等采集器恢复）" : "";
                    pendingNote = "#" + id + " 已提交远端 —— 采集器 10s 内拉走执行，回执 ~1 分钟内自动上屏。" + warn;
                } else {
                    pendingNote = "#" + id + " 已发出 —— 若数秒无回执，切到游戏前台执行后回本页查看。";
                }
                renderAll();
            });
        });
    }

    // ── 渲染 ──
    private void renderAll() {
        for (int i = 0; i < tabViews.length; i++) {
            if (i == tab) { tabViews[i].setTextColor(C_ING); tabViews[i].setBackgroundColor(0x1A1565C0); }
            else { tabViews[i].setTextColor(0xFF555555); tabViews[i].setBackgroundResource(0); }
        }
        if (data == null) { tvSource.setText("加载中…"); if (!renderSig.equals("null")) { content.removeAllViews(); renderSig = "null"; } return; }
        if (data.ok) {
            String src = data.remote
                    ? "远程(模拟器推送) · 采集 " + DailyStatus.fmtTime(data.pushedAt) + " · 延时 " + ((System.currentTimeMillis() - data.pushedAt) / 1000) + "s"
                      + " · 游戏" + (data.gameFocus ? "前台" : "后台/未运行") + " · cmdLastId=" + data.cmdLastId
                    : "游戏 " + data.pkg + " · 状态更新 " + DailyStatus.fmtTime(data.ts)
                      + ((System.currentTimeMillis() - data.ts) > 15_000 ? "（⚠ 游戏不在前台/已暂停）" : "")
                      + " · cmdLastId=" + data.cmdLastId;
            if (lastErr != null) src += " · ⚠ " + lastErr;
            tvSource.setText(src);
        } else tvSource.setText("⚠ " + data.err);

        // 内容没变 → 跳过重建（避免轮询时反复重建视图导致滚动位置重置 + 卡顿）
        String sig = tab + "|" + data.ts + "|" + data.err + "|" + pendingNote + "|" + awaitingId + "|" + arenaTimes + "|" + lastErr;
        if (sig.equals(renderSig)) return;
        renderSig = sig;
        content.removeAllViews();

        if (!data.ok) {
            addNote("需要：① 主界面分区②「打补丁」；② 打开游戏并登录；③ 回到本页。");
            return;
        }
        if (data.remote) {
            addNote("远程模式：命令经服务器 → 采集器 → 模拟器执行（自动拉游戏前台），回执 ~1 分钟自动上屏。");
        } else if (System.currentTimeMillis() - data.ts > 15_000) {
            addNote("提示：游戏切后台时引擎暂停，命令会在游戏回前台后 1 秒内执行。");
        }
        if (!pendingNote.isEmpty()) addNote(pendingNote);

        renderCmdCard(tab);
        if (tab == 5) renderCoinBot();     // 刷钞：机器人开关 + 实时战斗状态
        renderHistory();
    }

    private void renderCmdCard(int idx) {
        addHeader(TABS[idx]);
        addNote(DESC[idx]);
        String cmd = CMDS[idx];

        if (cmd.equals("coin")) return;                // 刷钞机器人 → renderCoinBot 专用卡
        if (cmd.equals("godsw")) { renderGodsw(); return; }   // 无敌开关（无执行按钮，只有开/关）
        if (cmd.equals("kilsw")) { renderKilsw(); return; }   // 秒杀开关

        if (cmd.equals("arena")) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, dp(6), 0, dp(2));
            TextView lab = new TextView(this); lab.setText("挑战场数："); lab.setTextSize(13); lab.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(lab);
            for (int t : new int[]{3, 5, 10}) {
                final int times = t;
                TextView chip = pill(String.valueOf(t), t == arenaTimes ? C_ING : C_TODO);
                chip.setOnClickListener(v -> { arenaTimes = times; renderAll(); });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.leftMargin = dp(8);
                row.addView(chip, lp);
            }
            content.addView(row);
        }

        if (cmd.equals("duel")) renderDuelProgress();   // 角斗进度回显

        // 最近执行结果
        String last = lastResultFor(cmd);
        addRow("执行", last.isEmpty() ? "点击下发命令" : last,
                awaitingId > 0 ? "执行中…" : (cmd.equals("claim_all") ? "启动流水线" : "执行"),
                0,
                v -> {
                    JSONObject arg = new JSONObject();
                    try { if (CMDS[tab].equals("arena")) arg.put("times", arenaTimes);
                          else if (CMDS[tab].equals("duel")) { arg.put("target", 5000); arg.put("times", 170); arg.put("gap", 2800); } }
                    catch (Throwable ignored) {}
                    sendCmd(CMDS[tab], arg);
                });
    }

    /** 刷钞票机器人专用卡：启动/停止按钮 + 实时战斗状态回显。 */
    private void renderCoinBot() {
        boolean on = data.botOn;
        String botState = on ? data.botState : (data.botMsg.isEmpty() ? "未运行" : "已停 · " + data.botMsg);
        addRow("实时战斗机器人",
                data.botGained != Integer.MIN_VALUE
                        ? ("本次 +" + data.botGained + " / 上限 " + data.botLimit + " · 杀怪 " + data.botKills + " · 状态: " + botState) : "",
                data.botOn ? "运行中" : "未运行", on ? C_DONE : C_TODO,
                null);
        LinearLayout row2 = new LinearLayout(this);
        row2.setOrientation(LinearLayout.HORIZONTAL); row2.setPadding(0, dp(6), 0, 0);
        Button bStart = new Button(this); bStart.setText("启动机器人");
        bStart.setOnClickListener(v -> sendCmd("coin_start", null));
        Button bStop = new Button(this); bStop.setText("停止");
        bStop.setOnClickListener(v -> sendCmd("coin_stop", null));
        row2.addView(bStart, new LinearLayout.LayoutParams(0, -2, 1));
        row2.addView(bStop, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(row2);
        addNote("机器人跑在游戏进程里（游戏内也有「自动刷」浮字旁的开关）；刷满上限 / 回城后仍无收益 / 英雄全灭会自动停并汇报。无怪时先向外游走找怪，8 步仍无怪自动回启动点，靠主城英雄自动战斗收钞（弹窗挡住时收益会暂停，关掉弹窗即恢复）。");
    }

    /** 无敌开关卡：状态（开/关 · 上次时间 · 总英雄/无敌数/累计新挂）+ 开启/关闭按钮（直接切状态）。 */
    private void renderGodsw() {
        addRow("无敌开关",
                data.godOn ? (data.godTot > 0 ? ("英雄" + data.godTot + " · 已挂无敌 " + data.godGod + " · 累计新挂 " + data.godApplied)
                                              : "待进战斗 —— 进战斗后自动挂全队")
                           : (data.godTs > 0 ? ("关闭 · 上次 " + DailyStatus.fmtTime(data.godTs)) : "开启后进战斗自动挂全队英雄"),
                data.godOn ? "开" : (data.godTs > 0 ? "关" : "无数据（旧补丁）"),
                data.godOn ? C_ING : C_TODO, null);
        if (data.godOn && !data.godMsg.isEmpty()) addNote("游戏内：" + data.godMsg);
        LinearLayout row2 = new LinearLayout(this);
        row2.setOrientation(LinearLayout.HORIZONTAL); row2.setPadding(0, dp(6), 0, 0);
        Button bOn = new Button(this); bOn.setText("开启无敌"); bOn.setEnabled(!data.godOn);
        bOn.setOnClickListener(v -> sendCmd("godsw", argOn(1)));
        Button bOff = new Button(this); bOff.setText("关闭无敌"); bOff.setEnabled(data.godOn);
        bOff.setOnClickListener(v -> sendCmd("godsw", argOn(0)));
        row2.addView(bOn, new LinearLayout.LayoutParams(0, -2, 1));
        row2.addView(bOff, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(row2);
        String last = lastResultFor("godsw");
        if (!last.isEmpty()) addNote("最近：" + last);
        addNote("只给英雄挂「无敌」状态（客户端状态标记，战斗结算照常走服务器）。 适用首领试炼/秘境/野外等一切有英雄实体的战斗；试炼连刷（trial）自带每层无敌，不受本开关影响。");
    }

    private JSONObject argOn(int on) {
        JSONObject a = new JSONObject();
        try { a.put("on", on); } catch (Throwable ignored) {}
        return a;
    }

    /** 秒杀开关卡：状态（开/关 · 上次时间 · 累计秒杀）+ 开启/关闭按钮（直接切状态）。 */
    private void renderKilsw() {
        addRow("秒杀开关",
                data.kilOn ? (data.kilMsg.isEmpty() ? ("运行中 · 累计秒杀 " + data.kilN) : data.kilMsg)
                           : (data.kilTs > 0 ? ("关闭 · 上次 " + DailyStatus.fmtTime(data.kilTs) + " · 累计秒杀 " + data.kilN) : "开启后场景内小怪自动秒杀"),
                data.kilOn ? "开" : (data.kilTs > 0 ? "关" : "无数据（旧补丁）"),
                data.kilOn ? C_ING : C_TODO, null);
        LinearLayout row2 = new LinearLayout(this);
        row2.setOrientation(LinearLayout.HORIZONTAL); row2.setPadding(0, dp(6), 0, 0);
        Button bOn = new Button(this); bOn.setText("开启秒杀"); bOn.setEnabled(!data.kilOn);
        bOn.setOnClickListener(v -> sendCmd("kilsw", argOn(1)));
        Button bOff = new Button(this); bOff.setText("关闭秒杀"); bOff.setEnabled(data.kilOn);
        bOff.setOnClickListener(v -> sendCmd("kilsw", argOn(0)));
        row2.addView(bOn, new LinearLayout.LayoutParams(0, -2, 1));
        row2.addView(bOff, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(row2);
        String last = lastResultFor("kilsw");
        if (!last.isEmpty()) addNote("最近：" + last);
        addNote("走游戏正规伤害链（服务器照常结算掉落/任务/钞票），BOSS 自动跳过 —— 首杀需逐个确认，BOSS 交给「大厅」扫荡或 fight killboss。与「刷钞」机器人可同开：怪秒得快收币也快。");
    }

    // ── 角斗进度回显（已战 N/最大场 · N 胜 M 负 · 分数 S/目标） ──
    private void renderDuelProgress() {
        String right; int rc;
        if (data.duelOn) { right = "运行中"; rc = C_ING; }
        else if (data.duelEndAt > 0) { right = "已结束"; rc = C_DONE; }
        else { right = data.duelTs > 0 ? "未运行" : "无数据"; rc = C_TODO; }
        String left = (data.duelMax > 0)
                ? ("第 " + data.duelN + "/" + data.duelMax + " 场 · " + data.duelWins + "胜" + data.duelLosses + "负")
                : "（本轮还没跑过角斗命令）";
        addRow("末日角斗进度", left, right, rc, null);
        if (data.duelScore >= 0 && data.duelTarget > 0) {
            long pct = data.duelScore * 100L / data.duelTarget; if (pct > 100) pct = 100;
            long gap = data.duelTarget - data.duelScore;
            addNote("当前 " + data.duelScore + " 分 / 目标 " + data.duelTarget + " 分 · " + pct + "%"
                    + (gap > 0 ? " · 还差 " + gap + " 分" : " · 已达标"));
        } else if (data.duelScore >= 0) addNote("当前 " + data.duelScore + " 分");
        if (!data.duelMsg.isEmpty()) addNote("最近：" + data.duelMsg);
        if (data.duelOn && data.duelTs > 0) addNote("进行中 · 最后更新 " + DailyStatus.fmtTime(data.duelTs) + "（每场约 5~8 秒）");
        else if (data.duelEndAt > 0) addNote("结束于 " + DailyStatus.fmtTime(data.duelEndAt) + " · 本批共 " + data.duelN + " 场");
    }

    private void renderHistory() {
        addHeader("执行记录（最近 " + Math.min(data.cmdResults.size(), 8) + " 条）");
        if (data.cmdResults.isEmpty()) { addNote("（还没有命令执行记录）"); return; }
        // 倒序显示：越新越靠前
        for (int i = data.cmdResults.size() - 1; i >= 0; i--) {
            DailyStatus.CmdResult r = data.cmdResults.get(i);
            addRow("#" + r.id + " " + cmdLabel(r.msg),
                    DailyStatus.fmtTime(r.ts),
                    r.ok == 1 ? "成功" : "失败", r.ok == 1 ? C_DONE : C_BLOCK,
                    null);
        }
    }
    private String cmdLabel(String msg) {
        // msg 形如"…：…"；给个简短关键词即可
        int c = msg.indexOf('：'); if (c <= 0) c = msg.indexOf('（');
        String s = c > 0 ? msg.substring(0, Math.min(c, 24)) : msg;
        return s.length() > 26 ? s.substring(0, 26) : s;
    }

    private String lastResultFor(String cmd) {
        String v = lastResultByCmd.get(cmd);
        return v != null ? v : "";
    }
}
