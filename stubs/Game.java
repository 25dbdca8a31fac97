// Stands for the patched game (生存33天 with its in-game patch): every 0.5 s it writes its status
// (stubs/status.json, fresh ts, the commands taken so far in cmds) to /data/data/<pkg>/files/sc33_daily.json,
// and takes one command at a time from sc33_cmd.json, answering in sc33_cmd_result.json.
// Run from the project root: java stubs/Game.java <pkg>
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Game {
    public static void main(String[] a) throws Exception {
        Path dir = Path.of("/data/data/" + a[0] + "/files"), cmdF = dir.resolve("sc33_cmd.json");
        Files.createDirectories(dir);
        String sample = Files.readString(Path.of("stubs/status.json"));
        int c1 = sample.indexOf('{', sample.indexOf("\"cmds\"")), c2 = close(sample, c1);
        String cmds = sample.substring(c1, c2);
        long lastId = Long.parseLong(find(cmds, "\"lastId\"\\s*:\\s*(\\d+)"));
        List<String> results = new ArrayList<>();
        for (int i = cmds.indexOf('{', cmds.indexOf('[')); i > 0; i = cmds.indexOf('{', i)) {
            int e = close(cmds, i); results.add(cmds.substring(i, e)); i = e;
        }
        while (true) {
            String c = Files.exists(cmdF) ? Files.readString(cmdF).trim() : "";
            String id = find(c, "\"id\"\\s*:\\s*(\\d+)"), cmd = find(c, "\"cmd\"\\s*:\\s*\"([^\"]*)\"");
            if (c.endsWith("}") && id != null && cmd != null) {   // 写完整了才取
                results.add("{\"id\":" + id + ",\"ok\":1,\"msg\":\"" + cmd + "：已执行\",\"ts\":" + System.currentTimeMillis() + "}");
                if (results.size() > 8) results.remove(0);
                lastId = Long.parseLong(id);
                put(dir.resolve("sc33_cmd_result.json"), "{\"results\":[" + String.join(",", results) + "]}");
                Files.delete(cmdF);
            }
            String st = sample.substring(0, c1) + "{\"lastId\":" + lastId + ",\"results\":["
                    + String.join(",", results) + "]}" + sample.substring(c2);
            // 顶层 ts 是文件的第一个键
            put(dir.resolve("sc33_daily.json"), st.replaceFirst("\"ts\":\\d+", "\"ts\":" + System.currentTimeMillis()));
            Thread.sleep(500);
        }
    }

    /** Written whole or not at all: readers never see half a file. */
    static void put(Path f, String s) throws Exception {
        Path t = f.resolveSibling(f.getFileName() + ".tmp");
        Files.writeString(t, s);
        Files.move(t, f, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    static String find(String s, String re) {
        Matcher m = Pattern.compile(re).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    /** Index after the bracket matching the one at s[i]; brackets inside strings don't count. */
    static int close(String s, int i) {
        boolean str = false;
        for (int depth = 0; ; i++) {
            char ch = s.charAt(i);
            if (str) { if (ch == '\\') i++; else if (ch == '"') str = false; }
            else if (ch == '"') str = true;
            else if (ch == '{' || ch == '[') depth++;
            else if ((ch == '}' || ch == ']') && --depth == 0) return i + 1;
        }
    }
}
