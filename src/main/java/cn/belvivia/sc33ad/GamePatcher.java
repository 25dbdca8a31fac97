/*
 * Patches the installed game's base.apk through Root. install copies the APK into the cache,
 * rebuilds it with every entry copied raw except the payload asset, appends the bundled payload as
 * a stored entry, writes the result over the original, and records its size:mtime. status compares
 * that record with a fresh stat, and restore copies the backup back and deletes the record.
 * Everything under DIR is reached through Root shell commands.
 */
package cn.belvivia.sc33ad;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 游戏修改：经 Root 把补丁载荷写进游戏的 base.apk（其余条目用 ZipIO 原样拷贝），
 * 原版备份与补丁记录放在设备上（root 可读写，还原与状态探测不需要 Context）。
 */
final class GamePatcher {
    /**
     * findGame checks these in order, and the first one that resolves wins.
     */
    static final String[] GAME_PKGS = {"com.survive33.game", "com.survive33.game.mi"};
    private static final String PAYLOAD = "sc33_payload.txt";
    private static final String ENTRY = "assets/" + PAYLOAD;
    private static final String DIR = "/data/local/tmp/sc33ad/";

    /** 已安装的游戏包名；未安装或无 Root 时 null。 */
    static String findGame() {
        // apk() returns null when pm fails or no Root channel works.
        for (String p : GAME_PKGS) if (apk(p) != null) return p;
        return null;
    }

    /** 1 = 已打补丁，0 = 原版可打，2 = 读不到游戏文件。只比对安装时记下的大小/时间，不做哈希。 */
    static int status() {
        String pkg = findGame();
        // stat prints <size>:<mtime> for the current APK; a null result means no game or no Root.
        String st = pkg == null ? null : Root.sh("stat -c %s:%Y " + Root.q(apk(pkg)));
        if (st == null) return 2;
        byte[] rec = Root.readFile(DIR + pkg + ".patched");
        // A match means the APK is unchanged since the patch was written. A reinstall or update
        // changes size or mtime and reads as 0.
        return rec != null && new String(rec, StandardCharsets.UTF_8).trim().equals(st.trim()) ? 1 : 0;
    }

    static String install(Context c) {
        // Returns null on success and a message on any failure.
        if (Root.channel() == null) return "未获取 Root，无法打补丁";
        String pkg = findGame();
        if (pkg == null) return "未安装生存33天";
        String apk = Root.q(apk(pkg));
        File orig = new File(c.getCacheDir(), "orig.apk"), out = new File(c.getCacheDir(), "patched.apk");
        try {
            // chmod 666 lets the app process open the copy that root wrote into its cache.
            if (Root.sh("cat " + apk + " > " + Root.q(orig.getPath()) + " && chmod 666 " + Root.q(orig.getPath())) == null)
                return "复制游戏 APK 失败";
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            // The whole payload asset is read into memory before the zip is rebuilt.
            try (InputStream in = c.getAssets().open(PAYLOAD)) {
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) payload.write(buf, 0, n);
            }
            try (ZipIO.Reader r = new ZipIO.Reader(orig.getPath()); ZipIO.ZipWriter w = new ZipIO.ZipWriter(out.getPath())) {
                for (ZipIO.Entry e : r.entries) {
                    // Skipping the existing payload keeps a second install from producing two
                    // entries with the same name.
                    if (e.name.equals(ENTRY)) continue;   // 旧载荷由新载荷替换
                    ZipIO.ZipWriter.RawEntry d = w.entry(e.name, e.method, e.crc, e.compressedSize, e.uncompressedSize);
                    // Stored (method 0) entries are aligned to 4 bytes, the alignment Android
                    // expects for uncompressed zip data.
                    if (e.method == 0) d.align(4);
                    r.copyRaw(e, d);
                    d.end();
                }
                // The payload goes last, stored uncompressed, after all copied entries.
                w.writeStored(ENTRY, payload.toByteArray());
            }
            // The shell chain stops at the first failing step, and the .patched record is written
            // only after the copy over the APK succeeds.
            String bak = DIR + pkg + ".orig.apk";
            // 备份只做一次（之后的 base.apk 可能已是补丁版）；cat 覆盖保留原文件属主和权限
            if (Root.sh("mkdir -p " + DIR + " && { [ -f " + bak + " ] || cp " + apk + " " + bak + "; } && cat "
                    + Root.q(out.getPath()) + " > " + apk + " && stat -c %s:%Y " + apk + " > " + DIR + pkg + ".patched") == null)
                return "写回游戏 APK 失败";
            return null;
        } catch (IOException e) {
            return "ZIP 处理失败: " + e.getMessage();
        } finally {
            // Both temp files are deleted on success, failure or exception.
            orig.delete(); out.delete();
        }
    }

    static String restore() {
        if (Root.channel() == null) return "未获取 Root，无法还原";
        String pkg = findGame();
        if (pkg == null) return "未安装生存33天";
        String bak = DIR + pkg + ".orig.apk";
        // sh returns non-null only on exit code 0, so this tests whether the backup file exists.
        if (Root.sh("[ -f " + bak + " ]") == null) return "没有原版备份，无法还原";
        // Removing the record makes status report 0 afterwards.
        if (Root.sh("cat " + bak + " > " + Root.q(apk(pkg)) + " && rm -f " + DIR + pkg + ".patched") == null) return "还原失败";
        return null;
    }

    private static String apk(String pkg) {
        String out = Root.sh("pm path " + pkg);
        // pm path prints lines such as package:<path>; only the first line is used, with the
        // 8-character prefix cut off.
        return out != null && out.startsWith("package:") ? out.split("\n")[0].substring(8).trim() : null;
    }
}
