/*
 * Runs shell commands as root through either the local adbd, via the dadb library, when its shell
 * reports uid 0, or su -c, whose availability is probed once and cached. sh is the single entry
 * point: it returns stdout only on exit code 0 and null on any failure. readFile and writeFile
 * wrap it by passing file content through base64, so binary data survives the text shell.
 */
package cn.belvivia.sc33ad;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import dadb.AdbShellResponse;
import dadb.Dadb;

/**
 * Root 通道：模拟器 adbd（127.0.0.1:5555，免授权、shell 为 uid 0）优先，否则 su -c。
 * 文件读写都走 shell 里的 base64，二进制内容原样往返。
 */
final class Root {
    private static final String ADB_HOST = "127.0.0.1";
    private static final int ADB_PORT = 5555;
    /**
     * Together these cache the su probe until resetSu.
     */
    private static boolean suProbed;
    private static String suErr;

    /** "adb" / "su" / null（无 Root）。 */
    static String channel() {
        // Each call opens a new adb connection to probe; the adb result is not cached.
        if (adbOk()) return "adb";
        return suError() == null ? "su" : null;
    }

    /** 用户刚在 Root 管理器里点了允许/拒绝 → 下次重探 su。 */
    static synchronized void resetSu() { suProbed = false; suErr = null; }

    /** null = su 可用；"denied" = su 存在但拒绝；否则为失败原因。结果缓存到 resetSu()。 */
    static synchronized String suError() {
        if (!suProbed) {
            try {
                String[] r = su("id -u");
                // su counts as usable only when it exits 0 and prints uid 0.
                suErr = "0".equals(r[0]) && "0".equals(r[1].trim()) ? null : "denied";
            } catch (Throwable t) { suErr = "无 su: " + t.getMessage(); }
            suProbed = true;
        }
        return suErr;
    }

    /** 以 root 执行一条命令：成功（退出码 0）返回 stdout，否则 null。 */
    static String sh(String cmd) {
        try {
            // The adb probe runs again here, so an adb command opens two connections.
            if (adbOk()) {
                try (Dadb d = adb()) {
                    AdbShellResponse r = d.shell(cmd);
                    return r.getExitCode() == 0 ? r.getOutput() : null;
                }
            }
            // When su is denied or missing, returns null without running anything.
            if (suError() != null) return null;
            String[] r = su(cmd);
            return "0".equals(r[0]) ? r[1] : null;
        } catch (Throwable t) { return null; }
    }

    /** 读文件全部字节；文件不存在或无 Root 时返回 null。 */
    static byte[] readFile(String path) {
        String out = sh("base64 " + q(path));
        if (out == null) return null;
        // Output that does not decode as base64 also yields null.
        try { return Base64.decode(out, Base64.DEFAULT); } catch (IllegalArgumentException e) { return null; }
    }

    /** 写文件（任意字节）；成功返回 null，否则返回错误文字。 */
    static String writeFile(String path, byte[] data) {
        // NO_WRAP keeps the data on one line. The base64 alphabet has no quote character, so it
        // can sit inside single quotes as is.
        String b64 = Base64.encodeToString(data, Base64.NO_WRAP);
        return sh("echo '" + b64 + "' | base64 -d > " + q(path)) != null ? null : "写入失败（未获取 Root 或路径不可写）: " + path;
    }

    /**
     * POSIX single-quote escaping; for example it's becomes 'it'\''s'.
     */
    static String q(String s) { return "'" + s.replace("'", "'\\''") + "'"; }

    private static Dadb adb() { return Dadb.create(ADB_HOST, ADB_PORT, null, 1000, 60000); }

    private static boolean adbOk() {
        try (Dadb d = adb()) {
            return "0".equals(d.shell("id -u").getOutput().trim());
        } catch (Throwable t) { return false; }
    }

    /** {退出码, stdout} */
    private static String[] su(String cmd) throws Exception {
        Process p = new ProcessBuilder("su", "-c", cmd).start();
        // stdin is closed so su does not wait for input.
        p.getOutputStream().close();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        // stderr is read after stdout and discarded.
        readAll(p.getErrorStream());
        return new String[]{String.valueOf(p.waitFor()), out};
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return bo.toByteArray();
    }
}
