/*
 * Builds one command as JSON {id, cmd, arg}. send writes it to the game's command file through
 * Root, and sendRemote POSTs it to the cmd path resolved against DailyStatus.REMOTE_URL. Both
 * return null on success and error text otherwise. nextId hands out increasing ids within the
 * process, and waitConsumed polls the command file until the game has emptied or removed it.
 */
package cn.belvivia.sc33ad;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 单条命令下发：本地经 Root 写游戏的 sc33_cmd.json（游戏逐条消费），
 * 远端 POST 到中转服务器的 /sc33ad/cmd（采集器拉走后转给模拟器）。
 */
final class ModCmd {
    private static long lastIssued;

    /** 新命令 id：大于游戏已消费的 lastId，也大于本进程发过的每一个。 */
    static synchronized long nextId(long lastId) {
        // For example, with lastIssued 5 and lastId 9 the result is 10; calling again with lastId
        // 9 gives 11.
        lastIssued = Math.max(lastIssued, lastId) + 1;
        return lastIssued;
    }

    static String send(String pkg, long id, String cmd, JSONObject arg) {
        try {
            return Root.writeFile(cmdPath(pkg), json(id, cmd, arg).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) { return "构造失败: " + t; }
    }

    static String sendRemote(long id, String cmd, JSONObject arg) {
        HttpURLConnection c = null;
        try {
            // Resolved as a relative URL, cmd replaces the last path segment of REMOTE_URL; for
            // example a base ending in /sc33ad/ gives /sc33ad/cmd.
            c = (HttpURLConnection) new URL(new URL(DailyStatus.REMOTE_URL), "cmd").openConnection();
            c.setConnectTimeout(6000); c.setReadTimeout(8000);
            c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream o = c.getOutputStream();
            o.write(json(id, cmd, arg).getBytes(StandardCharsets.UTF_8));
            o.close();
            int code = c.getResponseCode();
            // Only HTTP 200 counts as success.
            return code == 200 ? null : "远端 HTTP " + code;
        } catch (Throwable t) {
            return "远端提交失败: " + t;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** 等游戏取走命令文件（文件消失或清空），约每秒查一次，最多 seconds 秒。 */
    static void waitConsumed(String pkg, int seconds) {
        // Returns without a result either way, so callers cannot tell whether the file was
        // consumed or the wait ran out. An interrupt also ends the wait.
        for (int i = 0; i < seconds; i++) {
            byte[] b = Root.readFile(cmdPath(pkg));
            // null covers a missing file as well as any Root failure.
            if (b == null || new String(b, StandardCharsets.UTF_8).trim().isEmpty()) return;
            try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
        }
    }

    private static String cmdPath(String pkg) { return "/data/data/" + pkg + "/files/sc33_cmd.json"; }

    private static String json(long id, String cmd, JSONObject arg) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", id); o.put("cmd", cmd);
        // A null arg is sent as an empty object.
        o.put("arg", arg != null ? arg : new JSONObject());
        return o.toString();
    }
}
