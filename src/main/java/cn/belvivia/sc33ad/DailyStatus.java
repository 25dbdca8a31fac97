package cn.belvivia.sc33ad;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Snapshot of the game's daily status, read either from the local status file or from the remotely
 * pushed JSON. Fields left at Integer.MIN_VALUE or -1 mean "not reported", which keeps them apart
 * from a real zero.
 */
final class DailyStatus {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    static final String REMOTE_URL = "https://game.example/sc33ad/status.json";
    /**
     * Process-wide cache for loadRemote. Only successful parses are stored, so a failed fetch is
     * retried on the next call instead of being served again.
     */
    private static DailyStatus remoteCache; private static long remoteAt;

    boolean ok;
    String err = "";
    String pkg = "";
    long ts, pushedAt, readAt;
    int actD, actW;
    int lv = -1; long power = -1;
    boolean farmOn; String farmLog = "";
    final List<Quest> quests = new ArrayList<Quest>();
    final List<Chest> chests = new ArrayList<Chest>();
    final LinkedHashMap<String, String> ledger = new LinkedHashMap<String, String>();
    final List<String[]> recent = new ArrayList<String[]>();

    /**
     * MIN_VALUE stays in place unless the "sig" object actually contains the key, so callers can
     * tell "missing" from "0 left".
     */
    int petFree = Integer.MIN_VALUE;
    int lot = Integer.MIN_VALUE, lotD = 0, lotMax = 0;
    int mail = Integer.MIN_VALUE, star = Integer.MIN_VALUE;
    long expTotal = -1, expNeed = -1;
    int duelN, duelMax, duelWins, duelLosses, duelScore = -1, duelTarget, duelDiv; String duelMsg = "";
    int coinLeft = Integer.MIN_VALUE, coinG, coinL, kilN, kilBoss; String kilMsg = "";
    long duelStartAt, duelEndAt, duelTs;
    int godTot, godGod, godApplied; String godMsg = "";
    long godTs, kilTs;
    String runDay = "", runPhase = "", runNote = "";
    long runStartAt, runEndAt, runLastActAt;
    String patchMd5 = "";
    long cmdLastId; final List<CmdResult> cmdResults = new ArrayList<CmdResult>();
    final LinkedHashMap<Integer, Integer> adRemain = new LinkedHashMap<Integer, Integer>();
    int botGained = Integer.MIN_VALUE, botLimit, botKills; String botMsg = "", botState = "";
    String botMode = "coin"; long botExp = -1;
    boolean alive, remote, duelOn, kilOn, gameFocus, botOn, godOn;

    /**
     * Result of one command: id is the command id, ok is the numeric result flag copied as sent,
     * and ts is the reported time.
     */
    static final class CmdResult { int id, ok; String msg = ""; long ts; }

    static final class Quest {
        int type, id, st; String progress = "", nm = ""; int nd = 0; String chn = "";
        /**
         * A non-empty name from the status JSON wins; otherwise the name comes from QTABLE, or is
         * "任务#id" when the id is unknown.
         */
        String name() { return !nm.isEmpty() ? nm : questName(id); }
        /**
         * Only a positive "nd" overrides the built-in need table, so an nd of 0 or below falls
         * back to questNeedFallback.
         */
        int need() { return nd > 0 ? nd : questNeedFallback(id); }
        /**
         * A chain id "1002_3" gives root 1002. With no '_' or a leading '_', the static table is
         * used instead. A non-numeric prefix such as "x_1" gives 0, not the fallback.
         */
        int chainRoot() {
            if (!chn.isEmpty()) { int u = chn.indexOf('_'); if (u > 0) return parseInt(chn.substring(0, u), 0); }
            return chainFallback(id);
        }
    }
    /**
     * Activity chest: ty 1 is compared against daily activity in chestClaimable, need is the
     * activity threshold, and got is true only when the JSON sends got == 1.
     */
    static final class Chest { int ty, id, need; boolean got; }

    /**
     * Reads the status file through root. It never throws: on any failure ok stays false and err
     * holds a user-facing reason. readAt is only stamped on success.
     */
    static DailyStatus load() {
        DailyStatus d = new DailyStatus();
        try {
            String pkg = GamePatcher.findGame();
            if (pkg == null) { d.err = "未安装生存33天"; return d; }
            d.pkg = pkg;
            byte[] b = Root.readFile("/data/data/" + pkg + "/files/sc33_daily.json");
            String j = b == null ? "" : new String(b, UTF8).trim();
            // A file that is missing, empty or not a JSON object is reported as "patch not
            // installed / never logged in" rather than as a parse error.
            if (j.isEmpty() || !j.startsWith("{")) { d.err = "未检测到状态文件（补丁未安装 / 游戏未登录过）"; return d; }
            d.parse(j);
        } catch (Throwable t) { d.ok = false; d.err = "读取失败: " + t; }
        if (d.ok) d.readAt = System.currentTimeMillis();
        return d;
    }

    /**
     * Uses the normal 60 s cache lifetime.
     */
    static DailyStatus loadRemote() { return loadRemote(false); }

    /** 拉取远程推送的状态；force 时缓存有效期缩短到 5 秒 */
    static DailyStatus loadRemote(boolean force) {
        long now = System.currentTimeMillis();
        // force only shortens the lifetime of an existing successful result to 5 s. Even a forced
        // call can return a cached object up to 5 s old.
        long ttl = force ? 5000L : 60000L;
        DailyStatus cached = remoteCache;
        if (cached != null && now - remoteAt < ttl) return cached;
        DailyStatus d = new DailyStatus();
        HttpsURLConnection c = null;
        try {
            c = (HttpsURLConnection) new URL(REMOTE_URL).openConnection();
            c.setConnectTimeout(6000); c.setReadTimeout(8000);
            c.setRequestProperty("Cache-Control", "no-cache");
            // Any non-200 status returns early with the code in err; the finally block still
            // disconnects.
            if (c.getResponseCode() != 200) { d.err = "远程状态 HTTP " + c.getResponseCode(); return d; }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            JSONObject o = new JSONObject(new String(bo.toByteArray(), UTF8).trim());
            // remote, pushedAt, alive and gameFocus are filled even when the method later returns
            // an error, so the UI can show collector state without game data.
            d.remote = true;
            d.pushedAt = o.optLong("pushedAt");
            d.alive = o.optBoolean("alive");
            d.gameFocus = o.optBoolean("gameFocus");
            d.patchMd5 = o.optString("patchMd5", "");
            if (!d.alive) { d.err = "模拟器不在线（PC 采集器连不上模拟器/游戏没开）"; return d; }
            String daily = o.optString("daily", "");
            // The nested "daily" value is a JSON string that holds an object, not an object node,
            // so it goes through parse() like the local file.
            if (!daily.startsWith("{")) { d.err = "模拟器在线但游戏未出状态（未登录 / 补丁未装）"; return d; }
            d.parse(daily);
            if (d.ok) {
                d.readAt = System.currentTimeMillis();
                remoteCache = d;
                remoteAt = System.currentTimeMillis();
            }
        } catch (Throwable t) {
            d.ok = false;
            // An earlier specific message, such as an offline emulator, is not overwritten by a
            // later exception.
            if (d.err.isEmpty()) d.err = "远程状态获取失败: " + t;
        } finally {
            if (c != null) { try { c.disconnect(); } catch (Throwable ignore) {} }
        }
        return d;
    }

    /**
     * Columns: pipe id, display name, cadence hint, and a comma list of ledger keys that
     * pipeClearKeys returns. Row order sets which pipe firstPipeName reports first. An empty key
     * list ("fund") means only matching ledger keys are cleared.
     */
    static final String[][] PIPELINE = {
        {"pet","宠物免费招募","免费1次/日","pet"},
        {"ad","广告奖励 ×6","6位各1-2次/日","ad20202,ad20502,ad20503,ad340004,ad490003,ad570005"},
        {"lot","惊喜转盘","N次/日(CD恢复)","lot,lotQ"},
        {"cal","日历奖励","有红点即领","cal"},
        {"sign","开服签到","前7+后7天各1","signB,signA"},
        {"actSign","累计签到","70天循环","actSign"},
        {"mc","月卡奖励","免费+一键","mcFree,mcAll"},
        {"fund","基金","红点全领","",},
        {"sgnF","累天签到","按累天数","sgnF"},
        {"off","挂机工厂8h","离线收益+免费快挂","off,offQ"},
        {"exp","经验加速","背包道具全用","exp"},
        {"fh","免费快挂","每日免费次数","fh"},
        {"recruit","钞票招募","刷满后自动招募","recruit"},
        {"draw","神秘免费抽","免费次数/日","draw"},
        {"merc","沙海佣兵免费招募","免费1次/日","merc"},
        {"col","藏品免费寻宝","免费2池/日","col"},
        {"garden","培育所免费","免费次数/日","garden"},
        {"boss","首领试炼扫荡","全票扫荡+大厅层数","boss"},
        {"dun","资源副本","全类扫荡","dun"},
        {"dunAd","副本广告扫","广告配额加扫","dunAd"},
        {"realm","秘境钥匙","免费钥匙领取","realm"},
        {"arena","竞技场连打","挑战5/10次","arena"},
        {"glad","末日角斗","战斗10次","glad"},
        {"bf","战场体力","免费+广告档","bf,bfQ"},
        {"bfm","军工小镇获取体力","免费+广告档","bfm,bfmQ"},
        {"shop","商城限购免费","活动免费行","shop"},
        {"bmarket","黑市免费档","免费1件/日","bmarket,bmQ"},
        {"zw","尸潮来袭礼包/排名","周六日·含广告档","zw,zwGQ,zwQ,zwRQ,zwRank"},
        {"div","废土争霸全套","每日·礼包/任务/排名/研究/宝箱","div,divGift,divQuest,divRank,divRes,divBox,divCity"},
        {"worship","领地膜拜钻石","每日1次","worship,wsQ"},
        {"ally","联盟试炼","次数打满","ally"},
        {"mail","邮件附件","附件全领","mail"},
        {"mailRead","邮件一键已读","全部已读","mailRead"},
        {"qre1","日常奖励+宝箱","任务奖+5宝箱","qre1"},
        {"qre2","周常奖励+宝箱","任务奖+宝箱","qre2"},
        {"share","分享任务","分享1次","share"},
        {"tower","实验塔挑战","挑战1次","tower"},
        {"mys","秘境挑战","挑战1次","mys"},
        {"sea","沙海狂飙","参与1次","sea"},
        {"bfk","首领首杀","可领首杀奖","bfk"},
        {"chariot","战车升级","升级5次(材料足)","chariot"},
        {"mtown","军工小镇耗体力","耗体力1次","mtown"},
        {"star","星际远征队采集","每队1次×2队/日","star"},
        {"coin","刷钞任务2500档","杀怪2500(+210活跃)","coin"},
        {"grind","野外刷经验","手动·不限量","grind"},
    };

    /**
     * Rows are {quest id, name, activity points, hint}. qrow and its callers cast column 0 and 2
     * to Integer and column 3 to String, so every row must keep those types.
     */
    static final Object[][] QTABLE = {
        {1001,"登录游戏",10,"每日登录"},
        {1002,"杀怪获取500每日钞票",30,"野怪掉钞累计"},
        {1003,"杀怪获取1000每日钞票",60,"同链升级"},
        {1004,"杀怪获取1500每日钞票",60,"同链升级"},
        {10041,"杀怪获取2500每日钞票",60,"同链升级"},
        {1005,"首领试炼通关3次",40,"扫荡/战斗"},
        {10051,"首领试炼通关5次",40,"同链升级"},
        {1006,"幸存者招募5次",30,"招募电台"},
        {1007,"幸存者升级30次",25,"消耗罐头升级"},
        {1008,"挑战实验塔1次",45,"战斗1场"},
        {1009,"秘境挑战1次",45,"开服第2天起"},
        {1010,"罐头副本通关1次",45,"消耗罐头密钥"},
        {1011,"罐头副本通关5次",30,"同链升级"},
        {1012,"猫粮副本通关1次",25,"开服第3天起"},
        {1013,"猫粮副本通关5次",30,"同链升级"},
        {1014,"战车升级5次",5,""},
        {1015,"竞技场挑战5次",20,"PvP"},
        {1016,"竞技场挑战10次",25,"同链升级"},
        {1017,"挂机工厂奖励领取1次",5,"离线收益"},
        {1018,"末日角斗战斗1次",10,"PvP 1场"},
        {1019,"军工小镇消耗体力",5,"副本消耗体力"},
        {1020,"分享1次游戏",10,"平台分享"},
        {1021,"星际远征队领取奖励1次",5,""},
        {1022,"参与1次沙海狂飙",5,"活动匹配"},
        {2001,"累计登录游戏5天",5,"完成得日常活跃+5"},
        {2002,"开启野外BOSS宝箱100次",20,"完成得日常活跃+20"},
        {2003,"击杀12000只野外怪物",25,"完成得日常活跃+25"},
        {2004,"采集3000次资源",5,"完成得日常活跃+5"},
        {2005,"幸存者招募80次",10,"完成得日常活跃+10"},
        {2006,"无人机升级10次",10,"周常活跃"},
        {2007,"宠物召唤5次",20,"周常活跃"},
        {2008,"竞技场胜利20次",20,"周常活跃"},
        {2009,"勇闯实验塔胜利5次",20,"周常活跃"},
        {2010,"购买5次黑市商品",30,"周常活跃"},
    };

    /**
     * Second column is a key in prefixed form: "q<id>", "mix:<questId>|<pipe>", "auto:<pipe>" or
     * "chest1".
     */
    static final String[][] OVERVIEW = {
        {"登录游戏","q1001"},{"野怪刷钞票(4档2500)","mix:1003|coin"},{"野外刷经验(手动)","auto:grind"},
        {"首领试炼(扫荡+大厅)","mix:1005|boss"},{"罐头/资源副本(含广告扫)","mix:1010|dun"},{"竞技场挑战(含跨服)","mix:1015|arena"},
        {"实验塔挑战","mix:1008|tower"},{"秘境挑战","mix:1009|mys"},{"星际远征队领奖","mix:1021|star"},
        {"分享1次游戏","mix:1020|share"},{"5个活跃宝箱全领","chest1"},{"宠物免费招募","auto:pet"},
        {"6个广告位领取","auto:ad"},{"惊喜转盘抽奖","auto:lot"},{"黑市免费档(周常计数)","auto:bmarket"},
        {"累计签到","auto:actSign"},{"月卡奖励(免费+一键)","auto:mc"},{"基金免费领取","auto:fund"},
        {"挂机工厂收益(8h)","auto:off"},{"经验加速道具","auto:exp"},{"钞票招募(右下角)","auto:recruit"},
        {"神秘免费抽取","auto:draw"},{"沙海佣兵免费招募","auto:merc"},{"藏品免费寻宝","auto:col"},
        {"培育所免费培育","auto:garden"},{"秘境免费钥匙","auto:realm"},{"末日角斗×10","mix:1018|glad"},
        {"战场体力礼包","auto:bf"},{"军工小镇获取体力","auto:bfm"},{"军工小镇耗体力","mix:1019|mtown"},
        {"战车升级(材料足时)","mix:1014|chariot"},{"首领首杀","auto:bfk"},{"累天签到基金","auto:sgnF"},
        {"联盟试炼","auto:ally"},{"邮件附件领取","auto:mail"},{"邮件一键已读","auto:mailRead"},
    };

    static final String[][] FREE_CLAIM = {
        {"七日签到(StartSign)","开服前7天/后7天两套","每日1次"},
        {"70天签到活动","70天循环奖励","每日1次"},
        {"活动日历","有红点即领","每日"},
        {"月卡(501)","每日奖励 + 免费奖励一键领","每日"},
        {"终身卡(503)","每日奖励","每日"},
        {"周卡(505)","每日奖励","每日"},
        {"当日免广告卡(506)","当日全部广告位直接发奖","服务器发放"},
        {"基金(FundsQuest)","兵牌/日常/招募/等级基金","每日查红点"},
        {"邮件","附件全领（挂机/活动发放）","每日"},
        {"平台渠道奖励","微信/抖音/支付宝等入口","每日"},
        {"在线礼包","定时弹出，点即领","隔一段时间"},
        {"挂机工厂","离线收益 + 免费快挂","每日"},
        {"惊喜转盘","广告抽奖 + 累计次数奖励","每日多次"},
    };

    static final String[][] DAILY_PLAY = {
        {"每日副本·罐头","通关/扫荡 N 次（罐头密钥）","4级解锁，扫荡有广告双倍"},
        {"每日副本·猫粮","通关/扫荡 N 次（猫粮券）","开服第3天解锁"},
        {"首领试炼","通关拿宝箱（任务 3/5 次）","终身卡特权 +1 宝箱位"},
        {"竞技场","挑战 5/10 次 + 胜场周常","月卡可 Skip"},
        {"勇闯实验塔","1 次挑战","失败可降层再战"},
        {"秘境挑战","1 次","终身卡 +1 次"},
        {"末日角斗","战斗 1 次",""},
        {"军工小镇","消耗体力刷","产出军工精铁"},
        {"星际远征队","领取奖励 1 次",""},
        {"沙海狂飙","参与 1 次","活动赛制"},
        {"挂机工厂","领离线收益 + 每日免费快挂",""},
        {"野外农怪","刷钞票 / BOSS 宝箱 / 采集","钞票有每日获取上限"},
        {"宠物招募","每日免费 1 次","有红点即点"},
        {"黑市","每日刷新商品","1档广告免费购，日购5次做周常"},
        {"公会","捐献/帮助","跨服战周一开放"},
        {"藏品奇遇","格子探索","服务器计次"},
    };

    static final String[][] AD_POS = {
        {"20202","宠物招募","免费招募/奖励"},
        {"20502","藏品","广告礼包"},{"20503","藏品","广告礼包"},
        {"340004","奥秘","广告奖励 R270000"},{"490003","沙海","广告奖励 R483101"},{"570005","植物","广告奖励 R493101"},
    };

    static final String[] TIPS = {
        "免广告判定 = GetPrivilegeValue(\"SkipAd\")>0（月卡/终身卡/506卡）→ 广告位直接发奖、弹窗都不开。",
        "⚠ 广告奖发放需服务器校验 37 平台广告记录：纯补丁跳过广告会被静默拒 —— 需 VPN 模式或真实特权卡。",
        "「已暂停」= 自动刷连续 2 次无进展后跳过该项（服务器拒发/无剩余）；开关自动刷可重置重试。",
        "每日钞票上限 = 头衔 moneyLimit + 特权卡加成（服务器权威，改客户端无效）；超出自动转储存币。",
        "分享任务依赖平台 SDK，模拟器上可能无法完成。",
    };

    /**
     * Fills this object from one status JSON. Sections that are absent leave their defaults. ok is
     * set true only after every section is read. If an exception stops parsing partway, ok is
     * false and the fields already read stay set.
     */
    private void parse(String j) {
        try {
            JSONObject o = new JSONObject(j.trim());
            ts = o.optLong("ts");
            JSONObject act = o.optJSONObject("act");
            if (act != null) { actD = act.optInt("d"); actW = act.optInt("w"); }
            JSONObject role = o.optJSONObject("role");
            if (role != null) { lv = role.optInt("lv", -1); power = role.optLong("power", -1); }
            JSONObject farm = o.optJSONObject("farm");
            if (farm != null) {
                farmOn = farm.optBoolean("on"); farmLog = farm.optString("log","");
                JSONObject led = farm.optJSONObject("ledger");
                if (led != null) for (Iterator<String> it = led.keys(); it.hasNext();) {
                    String k = it.next(); ledger.put(k, led.optString(k,""));
                }
                JSONArray r = farm.optJSONArray("recent");
                if (r != null) for (int i = 0; i < r.length(); i++) {
                    JSONArray e = r.optJSONArray(i);
                    // Entries must be at least [timeMs, msg]; shorter or non-array entries are
                    // skipped.
                    if (e == null || e.length() < 2) continue;
                    recent.add(new String[]{fmtTime(e.optLong(0)), e.optString(1,"")}); // [HH:mm:ss, msg]
                }
            }
            JSONArray q = o.optJSONArray("quests");
            if (q != null) for (int i = 0; i < q.length(); i++) {
                JSONObject ji = q.optJSONObject(i); if (ji == null) continue;
                Quest x = new Quest();
                x.type = ji.optInt("t"); x.id = ji.optInt("id"); x.st = ji.optInt("st");
                x.nm = ji.optString("nm",""); x.nd = ji.optInt("nd",0); x.chn = ji.optString("chn","");
                JSONArray p = ji.optJSONArray("p");
                if (p != null && p.length() > 0) {
                    JSONArray pr = p.optJSONArray(0);
                    // Only the first progress pair is shown, for example [[3,5]] gives "3/5".
                    // Further pairs are ignored.
                    if (pr != null && pr.length() >= 2) x.progress = pr.optInt(0) + "/" + pr.optInt(1);
                }
                quests.add(x);
            }
            JSONArray ch = o.optJSONArray("chests");
            if (ch != null) for (int i = 0; i < ch.length(); i++) {
                JSONObject ci = ch.optJSONObject(i); if (ci == null) continue;
                Chest c = new Chest();
                c.ty = ci.optInt("ty"); c.id = ci.optInt("id"); c.need = ci.optInt("need");
                c.got = ci.optInt("got") == 1;
                chests.add(c);
            }
            JSONObject sig = o.optJSONObject("sig");
            if (sig != null) {
                if (sig.has("petFree")) petFree = sig.optInt("petFree");
                if (sig.has("lot")) lot = sig.optInt("lot");
                if (sig.has("lotD")) lotD = sig.optInt("lotD");
                if (sig.has("lotMax")) lotMax = sig.optInt("lotMax");
                if (sig.has("mail")) mail = sig.optInt("mail");
                if (sig.has("star")) star = sig.optInt("star");
                JSONObject ex = sig.optJSONObject("exp");
                if (ex != null) { expTotal = ex.optLong("total",-1); expNeed = ex.optLong("need",-1); }
                JSONObject cn = sig.optJSONObject("coin");
                if (cn != null) { coinLeft = cn.optInt("left", Integer.MIN_VALUE); coinG = cn.optInt("g",0); coinL = cn.optInt("l",0); }
                JSONObject ads = sig.optJSONObject("ads");
                if (ads != null) for (Iterator<String> it = ads.keys(); it.hasNext();) {
                    String k = it.next();
                    // Ad position keys must be numeric strings; other keys are skipped silently.
                    try { adRemain.put(Integer.parseInt(k), ads.optInt(k)); } catch (NumberFormatException ignore) {}
                }
            }
            JSONObject cmds = o.optJSONObject("cmds");
            if (cmds != null) {
                cmdLastId = cmds.optLong("lastId");
                JSONArray ra = cmds.optJSONArray("results");
                if (ra != null) for (int i = 0; i < ra.length(); i++) {
                    JSONObject ri = ra.optJSONObject(i); if (ri == null) continue;
                    CmdResult cr = new CmdResult();
                    cr.id = ri.optInt("id"); cr.ok = ri.optInt("ok"); cr.msg = ri.optString("msg","");
                    cr.ts = ri.optLong("ts");
                    cmdResults.add(cr);
                }
            }
            JSONObject bot = o.optJSONObject("bot");
            if (bot != null) {
                botOn = bot.optInt("on",0) != 0;
                botState = bot.optString("state","");
                botMsg = bot.optString("msg","");
                if (bot.has("gained")) botGained = bot.optInt("gained");
                botLimit = bot.optInt("limit");
                botKills = bot.optInt("kills");
                // Any mode other than "exp", including a missing one, becomes "coin".
                botMode = "exp".equals(bot.optString("mode","coin")) ? "exp" : "coin";
                if (bot.has("exp")) botExp = bot.optLong("exp",-1);
            }
            JSONObject dl = o.optJSONObject("duel");
            if (dl != null) {
                duelOn = dl.optInt("on",0)!=0;
                duelN = dl.optInt("n"); duelMax = dl.optInt("maxN");
                duelWins = dl.optInt("wins"); duelLosses = dl.optInt("losses");
                duelScore = dl.optInt("score",-1); duelTarget = dl.optInt("target");
                duelDiv = dl.optInt("div"); duelMsg = dl.optString("msg","");
                duelStartAt = dl.optLong("startAt"); duelEndAt = dl.optLong("endAt"); duelTs = dl.optLong("ts");
            }
            JSONObject gd = o.optJSONObject("godsw");
            if (gd != null) {
                godOn = gd.optInt("on",0)!=0;
                godTot = gd.optInt("tot"); godGod = gd.optInt("godN"); godApplied = gd.optInt("n");
                godMsg = gd.optString("msg",""); godTs = gd.optLong("ts");
            }
            JSONObject kl = o.optJSONObject("kilsw");
            if (kl != null) {
                kilOn = kl.optInt("on",0)!=0; kilN = kl.optInt("n"); kilBoss = kl.optInt("boss");
                kilMsg = kl.optString("msg",""); kilTs = kl.optLong("ts");
            }
            JSONObject ru = o.optJSONObject("run");
            if (ru != null) {
                runDay = ru.optString("day",""); runPhase = ru.optString("phase","");
                runStartAt = ru.optLong("startAt"); runEndAt = ru.optLong("endAt"); runLastActAt = ru.optLong("lastActAt");
                runNote = ru.optString("note","");
            }
            ok = true;
        } catch (Throwable t) { ok = false; err = "解析失败: " + t.getMessage(); }
    }

    Quest quest(int id) { for (Quest x : quests) if (x.id == id) return x; return null; }
    /**
     * Long.MAX_VALUE marks "never stamped" so any staleness check treats it as oldest. The
     * difference is clamped at 0 when the device clock is behind the writer's.
     */
    long dataAgeMs() { return ts > 0 ? Math.max(0, System.currentTimeMillis() - ts) : Long.MAX_VALUE; }
    long pushAgeMs() { return pushedAt > 0 ? Math.max(0, System.currentTimeMillis() - pushedAt) : Long.MAX_VALUE; }
    int chestGot(int ty) { int n = 0; for (Chest c : chests) if (c.ty == ty && c.got) n++; return n; }
    int chestTotal(int ty) { int n = 0; for (Chest c : chests) if (c.ty == ty) n++; return n; }
    /**
     * Only daily chests (ty 1) are judged claimable, and only against today's activity actD.
     */
    boolean chestClaimable(Chest c) { return !c.got && c.ty == 1 && actD >= c.need; }

    /**
     * Returns {done, tried, blocked} for the pipe's ledger keys. Any other value is not counted.
     */
    int[] ledCounts(String pipe) {
        int d = 0, t = 0, b = 0;
        for (Map.Entry<String, String> e : ledger.entrySet()) {
            if (!pipeKey(e.getKey(), pipe)) continue;
            String v = e.getValue();
            if ("done".equals(v)) d++; else if ("tried".equals(v)) t++; else if ("blocked".equals(v)) b++;
        }
        return new int[]{d, t, b};
    }

    int ledStateCount(String st) { int n = 0; for (String v : ledger.values()) if (st.equals(v)) n++; return n; }

    String runText() {
        if (!farmOn) return "";
        String danger = runNote.isEmpty() ? "" : " ⚠" + runNote;
        if ("done".equals(runPhase)) {
            return "今日运行已收敛 · 完成" + ledStateCount("done") + " 受阻" + ledStateCount("blocked") + danger + " · " + farmLog;
        }
        if ("running".equals(runPhase)) {
            String cur = firstPipeName(1);
            String next = cur != null ? "正在执行:" + cur : (firstPipeName(0) != null ? "下一个:" + firstPipeName(0) : "待收敛");
            String idle = farmLog == null ? "" : farmLog.trim();
            boolean noIdle = idle.isEmpty() || idle.equals("空闲");
            return "bot运行中" + danger + " · " + next + (noIdle ? "" : " · " + idle);
        }
        return "自动刷运行中 · " + farmLog;
    }

    private String firstPipeName(int st) {
        for (String[] p : PIPELINE) if (pipeState(p[0]) == st) return p[1];
        return null;
    }

    /**
     * Decides whether a ledger key belongs to a pipe, mostly by prefix ("ad" matches "ad20202").
     * Keys ending in "Q" and the chariotI and zwN keys never count. bf, bfk and bfm need an exact
     * match because the prefix "bf" would otherwise take in bfk, bfm and bfmQ. dunAd is kept out
     * of "dun" and mailRead out of "mail" because each has its own pipe.
     */
    private static boolean pipeKey(String k, String pipe) {
        if (k.endsWith("Q")) return false;
        if (k.equals("chariotI")) return false;
        if (k.equals("zwN")) return false;
        if (pipe.equals("dun") && k.equals("dunAd")) return false;
        if (pipe.equals("mail") && k.equals("mailRead")) return false;
        if (pipe.equals("bf")) return k.equals("bf");
        if (pipe.equals("bfk")) return k.equals("bfk");
        if (pipe.equals("bfm")) return k.equals("bfm");
        return k.startsWith(pipe);
    }

    /**
     * State codes: 0 = nothing recorded, or only unrecognised values; 1 = any key still "tried"; 2
     * = some done and some blocked; 3 = done with nothing blocked; 4 = only blocked. "tried" wins
     * over everything else.
     */
    int pipeState(String pipe) {
        int t = 0, tr = 0, d = 0, b = 0;
        for (Map.Entry<String, String> e : ledger.entrySet()) {
            if (!pipeKey(e.getKey(), pipe)) continue;
            t++;
            String v = e.getValue();
            if ("done".equals(v)) d++;
            else if ("tried".equals(v)) tr++;
            else if ("blocked".equals(v)) b++;
        }
        if (t == 0) return 0; // 未执行
        if (tr > 0) return 1; // 执行中
        if (d == 0) return b > 0 ? 4 : 0;
        return b > 0 ? 2 : 3; // 部分完成 / 完成
    }

    /**
     * Keys to reset for one pipe: the PIPELINE pattern list, or the pipe id itself when the pipe
     * is not in the table, plus every current ledger key pipeKey assigns to it. The LinkedHashSet
     * drops duplicates and keeps the order.
     */
    String[] pipeClearKeys(String pipe) {
        LinkedHashSet<String> out = new LinkedHashSet<String>();
        String patterns = null;
        for (String[] p : PIPELINE) if (p[0].equals(pipe)) { patterns = p.length > 3 ? p[3] : ""; break; }
        if (patterns == null) patterns = pipe;
        for (String pat : patterns.split(",")) if (!pat.trim().isEmpty()) out.add(pat.trim());
        for (String k : ledger.keySet()) if (pipeKey(k, pipe)) out.add(k);
        return out.toArray(new String[0]);
    }

    /**
     * Short summary such as "3/5 完成 · 1 被拒" for t=5, d=3, b=1. "tried" entries count only toward
     * t. The result is empty when nothing is done or blocked, even if keys exist.
     */
    String pipeSub(String pipe) {
        int t = 0, d = 0, b = 0;
        for (Map.Entry<String, String> e : ledger.entrySet()) {
            if (!pipeKey(e.getKey(), pipe)) continue;
            t++;
            String v = e.getValue();
            if ("done".equals(v)) d++;
            else if ("blocked".equals(v)) b++;
        }
        if (t == 0) return "";
        StringBuilder s = new StringBuilder();
        if (d > 0) s.append(d).append('/').append(t).append(" 完成");
        if (b > 0) { if (s.length() > 0) s.append(" · "); s.append(b).append(" 被拒"); }
        return s.toString();
    }

    /**
     * Formats in the device's default time zone, as HH:mm:ss.
     */
    static String fmtTime(long ms) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(ms);
        return two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE)) + ":" + two(c.get(Calendar.SECOND));
    }

    static String fmtHm(long ms) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(ms);
        return two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE));
    }

    /** 战力格式化：≥10亿→X亿 ≥100万→X万 */
    static String fmtPower(long p) {
        if (p < 0) return "—";
        if (p >= 1000000000L) return fmtUnit(p / 100000000.0) + "亿";
        if (p >= 1000000L) return fmtUnit(p / 10000.0) + "万";
        return String.valueOf(p);
    }

    /**
     * Examples: 1234.56 gives "1234.6", 12.0 gives "12", and 12345.9 gives "12345" because it is
     * truncated, not rounded.
     */
    private static String fmtUnit(double v) {
        // ≥10000 取整；≥1000 保留1位小数，否则2位；整数值不带小数点
        if (v >= 10000.0) return String.valueOf((long) Math.floor(v));
        if (v >= 1000.0) { double f = Math.round(v * 10) / 10.0; return f == Math.floor(f) ? String.valueOf((long) f) : String.valueOf(f); }
        double f = Math.round(v * 100) / 100.0; return f == Math.floor(f) ? String.valueOf((long) f) : String.valueOf(f);
    }

    private static String two(int n) { return n < 10 ? "0" + n : String.valueOf(n); }
    /**
     * Returns d instead of throwing when s is not a valid int.
     */
    private static int parseInt(String s, int d) { try { return Integer.parseInt(s); } catch (NumberFormatException e) { return d; } }

    // === 任务元数据 ===
    private static Object[] qrow(int id) { for (Object[] r : QTABLE) if (((Integer) r[0]) == id) return r; return null; }
    static String questName(int id) { Object[] r = qrow(id); return r == null ? "任务#" + id : (String) r[1]; }
    static int questAct(int id) { Object[] r = qrow(id); return r == null ? 0 : (Integer) r[2]; }
    static String questDesc(int id) { Object[] r = qrow(id); return r == null ? "" : (String) r[3]; }
    /**
     * Only the five daily thresholds have fixed reward text. Any other value is labelled as the
     * weekly chest.
     */
    static String dailyChestText(int act) {
        switch (act) {
            case 60: return "钻石×30 + 活跃凭证×30";
            case 90: return "士兵识别牌×1 + 活跃凭证×50";
            case 120: return "士兵识别牌×2 + 活跃凭证×70";
            case 150: return "士兵识别牌×2 + 活跃凭证×90";
            case 180: return "罐头密钥×1 + 活跃凭证×120";
            default: return "周常宝箱";
        }
    }
    /**
     * Exact keys are checked before the prefix rules, so "chariot" and "chariotI" are not caught
     * by the "ch" channel-reward prefix. Any unmatched key beginning with "ad", "fund" or "ch"
     * gets a numbered label, and anything else is returned unchanged.
     */
    static String ledLabel(String k) {
        if (k == null) return "";
        if (k.equals("pet")) return "宠物免费招募";
        if (k.equals("lot")) return "惊喜转盘";
        if (k.equals("cal")) return "日历每日奖励";
        if (k.equals("signB")) return "开服签到(前7天)";
        if (k.equals("signA")) return "开服签到(后7天)";
        if (k.equals("mcFree")) return "月卡免费奖励";
        if (k.equals("mcAll")) return "月卡一键领取";
        if (k.equals("off")) return "挂机工厂收益(8h)";
        if (k.equals("mail")) return "邮件附件";
        if (k.equals("actSign")) return "累计签到";
        if (k.equals("exp")) return "经验加速道具";
        if (k.equals("recruit")) return "钞票招募";
        if (k.equals("draw")) return "神秘免费抽取";
        if (k.equals("merc")) return "沙海佣兵免费招募";
        if (k.equals("col")) return "藏品免费寻宝";
        if (k.equals("garden")) return "培育所免费培育";
        if (k.equals("boss")) return "首领试炼全扫";
        if (k.equals("dun")) return "资源副本扫荡";
        if (k.equals("dunAd")) return "副本广告加扫";
        if (k.equals("realm")) return "秘境免费钥匙";
        if (k.equals("arena")) return "竞技场连打(含跨服)";
        if (k.equals("glad")) return "末日角斗×10";
        if (k.equals("bf")) return "战场体力礼包";
        if (k.equals("bfm")) return "军工小镇获取体力";
        if (k.equals("bfmQ")) return "军工小镇店铺查询";
        if (k.equals("bfk")) return "首领首杀奖励";
        if (k.equals("chariot")) return "战车升级";
        if (k.equals("chariotI")) return "战车信息查询";
        if (k.equals("mtown")) return "军工小镇耗体力";
        if (k.equals("sgnF")) return "累天签到基金";
        if (k.equals("mailRead")) return "邮件一键已读";
        if (k.equals("ally")) return "联盟试炼";
        if (k.equals("fh")) return "免费快挂";
        if (k.equals("hall")) return "挑战大厅";
        if (k.equals("shop")) return "商城限购免费";
        if (k.equals("qre1")) return "日常活跃宝箱";
        if (k.equals("qre1c")) return "日常任务奖励领取";
        if (k.equals("qre2")) return "周常活跃宝箱";
        if (k.equals("qre2c")) return "周常任务奖励领取";
        if (k.equals("share")) return "分享任务";
        if (k.equals("tower")) return "实验塔挑战";
        if (k.equals("towerF")) return "实验塔每日预算";
        if (k.equals("towerI")) return "实验塔重试预算";
        if (k.equals("mys")) return "秘境挑战";
        if (k.equals("mysF")) return "秘境每日预算";
        if (k.equals("mysI")) return "秘境重试预算";
        if (k.equals("sea")) return "沙海狂飙匹配";
        if (k.equals("seaF")) return "沙海每日预算";
        if (k.equals("bfQ")) return "战场礼包查询";
        if (k.equals("bmarket")) return "黑市免费档";
        if (k.equals("bmQ")) return "黑市信息拉取";
        if (k.equals("star")) return "星际远征队采集";
        if (k.equals("coin")) return "刷钞任务(2500档)";
        if (k.equals("grind")) return "野外刷经验";
        if (k.equals("hall")) return "挑战大厅(v1.24已删)";
        if (k.equals("offQ")) return "挂机工厂信息拉取";
        if (k.equals("zw")) return "尸潮来袭礼包(免费+广告)";
        if (k.equals("zwRank")) return "尸潮来袭排名奖励";
        if (k.equals("zwN")) return "尸潮开放检查(周六日)";
        if (k.equals("div")) return "废土争霸全套";
        if (k.equals("divGift")) return "废土礼包(免费+广告)";
        if (k.equals("divQuest")) return "废土任务奖励";
        if (k.equals("divRank")) return "废土周排名奖励";
        if (k.equals("divRes")) return "废土研究积分奖励";
        if (k.equals("divBox")) return "废土宝箱";
        if (k.equals("divCity")) return "废土地图排名奖励";
        if (k.equals("worship")) return "领地膜拜(钻石)";
        if (k.equals("wsQ")) return "领地膜拜信息拉取";
        if (k.equals("lotQ")) return "转盘查询";
        if (k.equals("hallQ")) return "挑战大厅查询";
        if (k.startsWith("ad")) return "广告位 " + k.substring(2);
        if (k.startsWith("fund")) return "基金 #" + k.substring(4);
        if (k.startsWith("ch")) return "渠道奖 #" + k.substring(2);
        return k;
    }

    /**
     * Used only when the status JSON gives no usable chain id. 0 means the quest belongs to no
     * chain.
     */
    static int chainFallback(int id) {
        switch (id) {
            case 1002: case 1003: case 1004: case 10041: return 1002;
            case 1005: case 10051: return 1005;
            case 1006: case 1007: return 1006;
            case 1010: case 1011: return 1010;
            case 1012: case 1013: return 1012;
            case 1015: case 1016: return 1015;
            default: return 0;
        }
    }

    /**
     * Used only when the JSON gives no positive "nd". Unknown ids need 1.
     */
    static int questNeedFallback(int id) {
        switch (id) {
            case 1002: return 500;
            case 1003: return 1000;
            case 1004: return 1500;
            case 10041: return 2500;
            case 1005: return 3;
            case 10051: return 5;
            case 1006: case 1011: return 5;
            case 1007: return 30;
            case 2001: return 5;
            case 2002: return 100;
            case 2003: return 12000;
            case 2004: return 3000;
            case 2005: return 80;
            case 2006: return 10;
            case 1013: case 1014: case 1015: return 5;
            case 2007: case 2009: case 2010: return 5;
            case 2008: return 20;
            case 1016: return 10;
            default: return 1;
        }
    }
}
