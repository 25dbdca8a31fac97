package cn.belvivia.sc33ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final int REQ_VPN = 1;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView tvStatus, tvLog, tvPatch, tvSec2Title;
    private Button btnToggle, btnCopyLog, btnFloat, btnPatch, btnRestore, btnRoot, btnDailyEntry, btnControlEntry, btnCheckUpdate;
    private TextView tvVersion;

    // 自更新
    private static final String UPDATE_BASE = "https://updates.example/sc33ad/";  // latest.json (version/apk/sha256/notes)

    private static final String[] TABS = {"免广告", "游戏修改", "每日清单", "流水线"};
    private final TextView[] tabViews = new TextView[TABS.length];
    private final View[] panes = new View[TABS.length];
    private int curTab = 0;
    // 流水线看板
    private PipelineDashboardView dashView; private DailyStatus dashStatus; private TextView tvDashSource, tvDashNote;
    private Button btnDailyClear, btnAllRun, btnDash3D;
    private final ExecutorService dashEx = Executors.newSingleThreadExecutor();
    private boolean dashLoading = false;
    private String dashSig = "";
    private volatile long lastSubmitAt = 0; // 最近一次提交成功的时间
    private final Runnable dashPoll = new Runnable() { @Override public void run() {
        if (curTab == 3) dashLoad();   // 只在看板标签刷新，别的标签不白拉
        handler.postDelayed(this, 3000); // 每 3 秒轮询一次
    }};

    private int patchStatus = 2;
    private BroadcastReceiver dlReceiver;
    private long dlId = -1; private String dlVer = "", dlSha = "";
    private boolean autoChecked = false;

    private final Runnable refresh = new Runnable() { @Override public void run() {
        String s = MainVpnService.status();
        tvStatus.setText(s);
        FloatWindow.update(s);
        StringBuilder sb = new StringBuilder();
        for (String line : MainVpnService.logs()) sb.append(line).append('\n');
        tvLog.setText(sb.length() > 0 ? sb : "(空)");
        btnToggle.setText(MainVpnService.isRunning() ? "停止" : "启动服务");
        btnFloat.setText(FloatWindow.showing() ? "隐藏浮窗" : "显示浮窗");
        handler.postDelayed(this, 1000);
    }};

    // 状态探测：Root 通道 / 找游戏 / 是否已打补丁，结果切回主线程
    private final Runnable patchRefresh = new Runnable() { @Override public void run() {
        new Thread(new Runnable() { public void run() {
            final int st = GamePatcher.status();
            patchStatus = st;
            final String pkg = GamePatcher.findGame();
            final String channel = Root.channel();
            runOnUiThread(new Runnable() { public void run() { updatePatchUi(st, pkg, channel); } });
        }}).start();
        handler.postDelayed(this, 5000);
    }};

    private void showTab(int i) {
        curTab = i;
        for (int k = 0; k < TABS.length; k++) {
            boolean on = (k == i);
            tabViews[k].setTextColor(on ? 0xFF1565C0 : 0xFF555555);
            tabViews[k].setBackgroundColor(on ? 0x1A1565C0 : Color.TRANSPARENT);
        }
        for (int k = 0; k < panes.length; k++) panes[k].setVisibility(k == i ? View.VISIBLE : View.GONE);
        if (i == 3) dashLoad();   // 切到看板立刻刷一次（否则要等 3s 轮询）
    }

    private void dashLoad() {
        if (dashLoading) return;
        dashLoading = true;
        dashEx.execute(new Runnable() { public void run() {
            DailyStatus s = DailyStatus.load();                        // 游戏本地优先
            DailyStatus r = s.ok ? null : DailyStatus.loadRemote(System.currentTimeMillis() - lastSubmitAt < 300000L); // 本地读不到时拉远程（刚提交 5 分钟内另作标记）
            final DailyStatus shown = (r != null && r.ok) ? r : s;
            runOnUiThread(new Runnable() { public void run() {
                dashLoading = false;
                if (isFinishing() || isDestroyed()) return;
                if (!shown.ok) {
                    tvDashSource.setText("⚠ " + shown.err);
                    dashView.setVisibility(View.GONE);
                    tvDashNote.setVisibility(View.VISIBLE);
                    return;
                }
                dashView.setVisibility(View.VISIBLE);
                tvDashNote.setVisibility(View.GONE);
                dashStatus = shown;
                tvDashSource.setText(shown.remote
                    ? "远程(模拟器推送) · 采集 " + DailyStatus.fmtTime(shown.pushedAt) + " · 游戏" + (shown.gameFocus ? "前台" : "后台")
                    : "游戏 " + shown.pkg + " · 状态更新 " + DailyStatus.fmtTime(shown.ts)
                        + (System.currentTimeMillis() - shown.ts > 15000 ? "（⚠ 游戏不在前台/已暂停）" : ""));
                // ts 一变才重绘
                String sig = shown.remote + "|" + shown.ts;
                if (!sig.equals(dashSig)) { dashSig = sig; dashView.bind(shown); }
            }});
        }});
    }

    /** 节点手动补跑入口：二次确认后下发单任务。 */
    private void runNodeConfirm(final String key, final String name) {
        final DailyStatus s = dashStatus;
        if (s == null || !s.ok) { toast("未读到游戏状态 —— 先确认模拟器在线、游戏已登录、补丁已装"); return; }
        final boolean isGrind = "grind".equals(key);
        final String[] keys = s.pipeClearKeys(key);
        String body;
        // 远程时检查采集器是否超过 3 分钟未上报
        String stale = (s.remote && s.pushedAt > 0
                && System.currentTimeMillis() - s.pushedAt > 180000)
                ? "· ⚠ 采集器已 " + ((System.currentTimeMillis() - s.pushedAt) / 60000) + " 分钟未上报 —— 命令会排队等采集器恢复后执行\n" : "";
        String execHint = s.remote
                ? stale + "· 远端执行：采集器 10s 内拉走，自动拉游戏前台\n· 回执 ~1 分钟内自动上屏\n"
                : "· 游戏须在前台 1~2 秒才会执行\n";
        if (isGrind)
            body = "下发「" + name + "」？\n\n"
                 + "· 不限量跑到自停（无怪120s/游走出图/英雄全灭/手动停）\n"
                 + "· 与刷钞机器人共用通道（不可同开）\n" + execHint;
        else
            body = "下发「" + name + "」？\n\n"
                 + "· bot 单发制只重试该任务，其他不动\n"
                 + (s.farmOn ? "" : "· 自动刷当前未开，会自动开启\n")
                 + execHint
                 + "· 账本键 " + keys.length + " 个";
        new AlertDialog.Builder(this)
            .setTitle("单任务执行" + (s.remote ? "（远端）" : ""))
            .setMessage(body)
            .setPositiveButton("执行", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { runNodeSend(s, key, name, keys); }
            })
            .setNegativeButton("取消", null).show();
    }

    private void runNodeSend(final DailyStatus s, final String key, final String name, final String[] keys) {
        toast(s.remote ? "远端提交中…" : "下发中…");
        dashEx.execute(new Runnable() { public void run() {
            final long cmdId = ModCmd.nextId(s.cmdLastId);
            long farmOnId = ModCmd.nextId(s.cmdLastId);     // farm_on 用的第二个命令 id
            String err = null;
            try {
                JSONArray ka = new JSONArray(); for (String k : keys) ka.put(k);
                JSONObject p = new JSONObject(); p.put("keys", ka);
                if ("grind".equals(key)) {
                    err = s.remote ? ModCmd.sendRemote(cmdId, "grind_start", null)
                                   : ModCmd.send(s.pkg, cmdId, "grind_start", null);
                    if (err == null) lastSubmitAt = System.currentTimeMillis();
                } else {
                    if (s.remote) {
                        err = ModCmd.sendRemote(cmdId, "led_clear", p);
                        if (err == null && !s.farmOn)                          // 自动刷未开时顺带开启
                            err = ModCmd.sendRemote(farmOnId, "farm_on", null);
                        if (err == null) lastSubmitAt = System.currentTimeMillis();
                    } else {
                        // 本地：等 led_clear 被消费后再发 farm_on
                        err = ModCmd.send(s.pkg, cmdId, "led_clear", p);
                        if (err == null && !s.farmOn) {
                            final String pkg = s.pkg;
                            runOnUiThread(new Runnable() { public void run() {
                                toast("已下发 —— 切到游戏前台执行中，会自动递补第 2 条"); } });
                            ModCmd.waitConsumed(pkg, 45);
                            err = ModCmd.send(pkg, farmOnId, "farm_on", null);
                        }
                    }
                }
            } catch (Throwable t) { err = String.valueOf(t); }
            final String errF = err;
            runOnUiThread(new Runnable() { public void run() {
                if (isFinishing() || isDestroyed()) return;
                toast(errF == null
                    ? (s.remote ? "已提交远端「" + name + "」" + ("grind".equals(key) ? "" : "（" + keys.length + " 键）") + "—— 回执 ~1 分钟内自动上屏"
                                : "已下发「" + name + "」" + ("grind".equals(key) ? "" : "（" + keys.length + " 键）") + "—— 切到游戏前台 1~2 秒即执行")
                    : "下发失败: " + errF);
                dashSig = "";   // 强制下次刷新重绘
            }});
        }});
    }

    /** 一键清空确认 → 发 daily_clear 命令。清空后流水线全节点回"待执行"。 */
    private void dailyClearConfirm() {
        final DailyStatus s = dashStatus;
        if (s == null || !s.ok) { toast("未读到游戏状态 —— 先确认模拟器在线、游戏已登录、补丁已装"); return; }
        String body =
              "清空 bot 账本（重试计数/账本/日志/查询基线）？\n\n"
            + "· 所有节点回到「待执行」，自动刷开着会重新逐节点探测执行\n"
            + "· 不影响游戏内已领取的奖励；单发制防重复领取仍生效\n"
            + (s.remote ? "· 远端执行：采集器 10s 内拉走\n" : "· 游戏须在前台 1~2 秒才会执行\n");
        new AlertDialog.Builder(this)
            .setTitle("一键清空" + (s.remote ? "（远端）" : ""))
            .setMessage(body)
            .setPositiveButton("清空", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { sendQuickCmd(s, "daily_clear", "一键清空"); }
            })
            .setNegativeButton("取消", null).show();
    }

    /** 一键流水线确认 → 发 run_all 命令。 */
    private void runAllConfirm() {
        final DailyStatus s = dashStatus;
        if (s == null || !s.ok) { toast("未读到游戏状态 —— 先确认模拟器在线、游戏已登录、补丁已装"); return; }
        String body =
              "真实探测全部任务，完成后自动补跑？\n\n"
            + "· 已完成 → 直接标「完成」（只读探测，不再发请求）\n"
            + "· 未完成 → 排队交给自动刷执行，结果实时回写\n"
            + (s.farmOn ? "· 自动刷已在运行，将重启收敛窗口\n" : "· 自动刷未开，会自动开启\n")
            + (s.remote ? "· 远端执行：采集器 10s 内拉走，自动拉游戏前台\n· 回执 ~1 分钟内自动上屏\n" : "· 游戏须在前台 1~2 秒才会执行\n");
        new AlertDialog.Builder(this)
            .setTitle("一键流水线" + (s.remote ? "（远端）" : ""))
            .setMessage(body)
            .setPositiveButton("执行", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { sendQuickCmd(s, "run_all", "一键流水线"); }
            })
            .setNegativeButton("取消", null).show();
    }

    /** 无参快捷命令通用下发（daily_clear/run_all）。本地经 ModCmd.send / 远程经 ModCmd.sendRemote。 */
    private void sendQuickCmd(final DailyStatus s, final String cmd, final String name) {
        toast(s.remote ? "远端提交中…" : "下发中…");
        dashEx.execute(new Runnable() { public void run() {
            final long cmdId = ModCmd.nextId(s.cmdLastId); String err;
            if (s.remote) { err = ModCmd.sendRemote(cmdId, cmd, null); if (err == null) lastSubmitAt = System.currentTimeMillis(); }
            else err = ModCmd.send(s.pkg, cmdId, cmd, null);
            final String errF = err;
            runOnUiThread(new Runnable() { public void run() {
                if (isFinishing() || isDestroyed()) return;
                toast(errF == null
                    ? (s.remote ? "已提交远端「" + name + "」—— 回执 ~1 分钟内自动上屏"
                                : "已下发「" + name + "」—— 切到游戏前台 1~2 秒即执行")
                    : "下发失败: " + errF);
                dashSig = "";   // 强制下次刷新重绘
            }});
        }});
    }

    private void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); }
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    private void updatePatchUi(int st, String pkg, String channel) {
        String game = (pkg != null ? pkg : "未安装游戏");
        String s1 = (st == 1) ? "已打补丁（终身卡可用）"
                  : (st == 0)  ? "游戏为原版，可打补丁"
                  : "无法读取游戏文件";
        String s2 = "adb".equals(channel) ? "Root: 模拟器adb通道(免弹窗)"
                  : "su".equals(channel) ? "Root: su已授权"
                  : "Root: 未获取（点下方一键获取Root）";
        // 按 Root 通道改第二区标题
        if (tvSec2Title != null) {
            if ("adb".equals(channel)) tvSec2Title.setText("模拟器可用 · 游戏修改（adb 通道已就绪）");
            else if ("su".equals(channel)) tvSec2Title.setText("模拟器/真机 · 游戏修改（su 已授权）");
            else tvSec2Title.setText("模拟器可用 · 游戏修改");
        }
        tvPatch.setText("游戏修改 · " + s1 + "\n" + s2 + "\n目标: " + game);
        boolean hasBoth = (channel != null && pkg != null);
        btnPatch.setEnabled(hasBoth && st != 1);
        btnRestore.setEnabled(hasBoth);
    }

    /** 一键获取 Root：重新探测 Root 通道并提示结果。 */
    private void acquireRoot() {
        Toast.makeText(this, "正在获取 Root…（如弹出授权请允许）", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() { public void run() {
            Root.resetSu();                    // 用户刚允许完 → 重探一次
            final String ch = Root.channel();
            final String err = Root.suError();
            runOnUiThread(new Runnable() { public void run() {
                if ("adb".equals(ch))
                    Toast.makeText(MainActivity.this, "Root 已获取（模拟器 adb 通道，免弹窗）", Toast.LENGTH_LONG).show();
                else if ("su".equals(ch))
                    Toast.makeText(MainActivity.this, "Root 已获取（su 授权）", Toast.LENGTH_LONG).show();
                else if ("denied".equals(err))
                    Toast.makeText(MainActivity.this, "su 请求被拒：请在 Root 管理器（Magisk/SuperSU）中允许本应用后再试", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(MainActivity.this, "设备未 Root：真机需先刷入 Magisk 等并授权；未 Root 仍可用「启动服务」VPN 免广告", Toast.LENGTH_LONG).show();
                handler.removeCallbacks(patchRefresh); handler.post(patchRefresh);  // 立即刷新第二区标题
            }});
        }}).start();
    }

    private void patchAction(final boolean install) {
        new Thread(new Runnable() { public void run() {
            String err = install ? GamePatcher.install(MainActivity.this) : GamePatcher.restore();
            runOnUiThread(new Runnable() { public void run() {
                Toast.makeText(MainActivity.this,
                    err == null ? (install ? "补丁已写入，重开游戏生效；游戏内浮字：终身卡/自动刷/GM/速度/测试" : "已还原原版，重新打开游戏生效") : err,
                    Toast.LENGTH_LONG).show();
                handler.removeCallbacks(patchRefresh); handler.post(patchRefresh);  // 立即刷新状态
            }});
        }}).start();
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);

        // ---- Tab 栏（免广告 / 游戏修改 / 每日清单 / 流水线）----
        LinearLayout tabBar = findViewById(R.id.mainTabBar);
        panes[0] = findViewById(R.id.paneVpn);
        panes[1] = findViewById(R.id.panePatch);
        panes[2] = findViewById(R.id.paneDaily);
        panes[3] = findViewById(R.id.paneDash);
        for (int i = 0; i < TABS.length; i++) {
            TextView t = new TextView(this);
            t.setText(TABS[i]); t.setTextSize(14); t.setGravity(Gravity.CENTER);
            t.setPadding(dp(10), dp(8), dp(10), dp(8));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
            tabBar.addView(t, lp);
            tabViews[i] = t;
            final int idx = i;
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showTab(idx); } });
        }
        // ---- 流水线看板（节点可手动补跑）----
        dashView = findViewById(R.id.dashView);
        dashView.setOnNodeRun(new PipelineDashboardView.OnNodeRun() {
            public void onRunNode(String key, String name) { runNodeConfirm(key, name); }
        });
        tvDashSource = findViewById(R.id.tvDashSource);
        tvDashNote = findViewById(R.id.tvDashNote);
        btnDailyClear = findViewById(R.id.btnDailyClear);
        btnDailyClear.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dailyClearConfirm(); } });
        btnAllRun = findViewById(R.id.btnAllRun);
        btnAllRun.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { runAllConfirm(); } });
        btnDash3D = findViewById(R.id.btnDash3D);
        btnDash3D.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            startActivity(new Intent(MainActivity.this, Dash3DActivity.class)); } });
        showTab(0);

        tvStatus = findViewById(R.id.tvStatus);
        tvLog = findViewById(R.id.tvLog);
        tvPatch = findViewById(R.id.tvPatch);
        tvSec2Title = findViewById(R.id.tvSec2Title);
        btnToggle = findViewById(R.id.btnToggle);
        btnCopyLog = findViewById(R.id.btnCopyLog);
        btnFloat = findViewById(R.id.btnFloat);
        btnPatch = findViewById(R.id.btnPatch);
        btnRestore = findViewById(R.id.btnRestore);
        btnRoot = findViewById(R.id.btnRoot);
        btnDailyEntry = findViewById(R.id.btnDailyEntry);
        btnDailyEntry.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            startActivity(new Intent(MainActivity.this, DailyActivity.class)); } });
        btnControlEntry = findViewById(R.id.btnControlEntry);
        btnControlEntry.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            startActivity(new Intent(MainActivity.this, ControlActivity.class)); } });
        tvVersion = findViewById(R.id.tvVersion);
        try { PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            tvVersion.setText("当前版本 v" + pi.versionName + " (" + pi.versionCode + ")"); } catch (Throwable ignored) {}
        btnCheckUpdate = findViewById(R.id.btnCheckUpdate);
        btnCheckUpdate.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { checkUpdate(true); } });
        // 下载完成广播（下载管理器是系统服务，退到后台也能下完）
        dlReceiver = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) { onDownloadComplete(i); } };
        registerReceiver(dlReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        btnRoot.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { acquireRoot(); } });
        btnPatch.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { patchAction(true); } });
        btnRestore.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { patchAction(false); } });

        btnFloat.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (FloatWindow.showing()) {
                    FloatWindow.hide();
                    btnFloat.setText("显示浮窗");
                    return;
                }
                if (!Settings.canDrawOverlays(MainActivity.this)) {
                    Toast.makeText(MainActivity.this, "请授予「显示在其他应用上层」权限", Toast.LENGTH_LONG).show();
                    Intent p = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(p);
                    return;
                }
                FloatWindow.show(MainActivity.this);
                btnFloat.setText("隐藏浮窗");
            }
        });

        btnToggle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (MainVpnService.isRunning()) {
                    stopService(new Intent(MainActivity.this, MainVpnService.class));
                    return;
                }
                Intent prep = VpnService.prepare(MainActivity.this);
                if (prep != null) startActivityForResult(prep, REQ_VPN);
                else startVpn();
            }
        });

        btnCopyLog.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                StringBuilder sb = new StringBuilder("status = ").append(MainVpnService.status()).append('\n');
                for (String line : MainVpnService.logs()) sb.append(line).append('\n');
                sb.append("---- tunnel.log ----\n").append(MainVpnService.tunnelLogTail()).append('\n');
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("sc33ad log", sb.toString()));
                Toast.makeText(MainActivity.this, "日志已复制到剪贴板", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void startVpn() {
        startForegroundServiceCompat(new Intent(this, MainVpnService.class));
        Toast.makeText(this, "服务启动中…", Toast.LENGTH_SHORT).show();
    }

    private void startForegroundServiceCompat(Intent si) {
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(si);
        else startService(si);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_VPN) {
            if (res == RESULT_OK) startVpn();
            else Toast.makeText(this, "未允许 VPN 连接，无法拦截游戏流量", Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        handler.post(refresh);
        handler.post(patchRefresh);
        handler.post(dashPoll);
        if (!autoChecked) { autoChecked = true; checkUpdate(false); }  // 启动自动静默检查一次
    }
    @Override protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refresh);
        handler.removeCallbacks(patchRefresh);
        handler.removeCallbacks(dashPoll);
    }
    @Override protected void onDestroy() { super.onDestroy(); if (dlReceiver != null) unregisterReceiver(dlReceiver); dashEx.shutdownNow(); }

    // ---------------- 自更新（拉 latest.json → 比版本 → 下 APK → 弹出安装）----------------
    private void checkUpdate(final boolean manual) {
        if (manual) Toast.makeText(this, "正在检查更新…", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() { public void run() {
            String ver = null, apk = null, notes = "", sha = ""; long code = 0, myCode = 0; String myVer = "", err = null;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(UPDATE_BASE + "latest.json").openConnection();
                c.setConnectTimeout(6000); c.setReadTimeout(6000); c.setRequestProperty("Cache-Control", "no-cache");
                BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder(); String ln;
                while ((ln = r.readLine()) != null) sb.append(ln); r.close();
                JSONObject j = new JSONObject(sb.toString());
                ver = j.optString("version"); code = j.optLong("versionCode"); apk = j.optString("apk"); sha = j.optString("sha256", ""); notes = j.optString("notes", "");
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                myCode = pi.versionCode; myVer = pi.versionName;
            } catch (Throwable t) { err = t.toString(); }
            finally { if (c != null) c.disconnect(); }   // also closes the stream r reads when a read fails
            final String fErr = err, fVer = ver, fApk = apk, fNotes = notes, fSha = sha;
            final long fCode = code, fMyCode = myCode; final String fMyVer = myVer;
            runOnUiThread(new Runnable() { public void run() {
                if (isFinishing() || isDestroyed()) return;
                if (fErr != null || fVer == null || fApk == null) {
                    if (manual) Toast.makeText(MainActivity.this, "检查失败：网络不可达\n" + fErr, Toast.LENGTH_LONG).show();
                    return;
                }
                if (fCode <= fMyCode) {
                    if (manual) Toast.makeText(MainActivity.this, "已是最新版本 v" + fMyVer, Toast.LENGTH_SHORT).show();
                    return;
                }
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle("发现新版本 v" + fVer)
                    .setMessage((fNotes.isEmpty() ? "" : fNotes + "\n\n") + "当前 v" + fMyVer + " → 新版 v" + fVer + "\n点「更新」下载并安装（首次需允许「安装未知应用」）。")
                    .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { enqueueDownload(fApk, fVer, fSha); }
                    })
                    .setNegativeButton("下次再说", null).show();
            }});
        }}).start();
    }

    private void enqueueDownload(String apk, String ver, String sha) {
        try {
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(UPDATE_BASE + apk));
            req.setTitle("sc33ad v" + ver); req.setDescription("更新包下载完成后自动弹出安装");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, apk);
            req.setMimeType("application/vnd.android.package-archive");
            dlId = dm.enqueue(req); dlVer = ver; dlSha = sha;
            Toast.makeText(this, "开始下载 v" + ver + "…完成后自动弹出安装", Toast.LENGTH_LONG).show();
        } catch (Throwable t) { Toast.makeText(this, "下载发起失败: " + t, Toast.LENGTH_LONG).show(); }
    }

    private void onDownloadComplete(Intent intent) {
        long id = intent == null ? -1 : intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (id != dlId || dlId <= 0) return;   // 非本应用的更新下载
        dlId = -1;
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Uri uri = dm.getUriForDownloadedFile(id);
        DownloadManager.Query q = new DownloadManager.Query().setFilterById(id);
        int status = 0; Cursor cur = dm.query(q);
        if (cur != null) { if (cur.moveToFirst()) status = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)); cur.close(); }
        if (uri == null || status != DownloadManager.STATUS_SUCCESSFUL) {
            Toast.makeText(this, "下载失败（status=" + status + "），可稍后重试「检查更新」", Toast.LENGTH_LONG).show(); return;
        }
        if (dlSha.trim().isEmpty() || !shaMatches(uri, dlSha)) {
            Toast.makeText(this, "更新包校验失败（SHA-256 缺失或不符），已放弃安装", Toast.LENGTH_LONG).show(); return;
        }
        try {
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(uri, "application/vnd.android.package-archive");
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(it);
        } catch (Throwable t) { Toast.makeText(this, "唤起安装器失败: " + t, Toast.LENGTH_LONG).show(); }
    }

    private boolean shaMatches(Uri uri, String expect) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            InputStream in = getContentResolver().openInputStream(uri);
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n); in.close();
            StringBuilder sb = new StringBuilder(); for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString().equalsIgnoreCase(expect.trim());
        } catch (Throwable t) { return false; }
    }
}
