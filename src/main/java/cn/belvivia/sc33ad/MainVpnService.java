/*
 * Runs a DNS-only VPN. onStartCommand goes foreground and, once per service instance, starts a
 * thread running loop. loop reads the system DNS server, establishes a tunnel whose only route is
 * the fake DNS address, then reads IPv4 packets from it. qname parses each packet as a DNS query.
 * Names on the ad-host list, or under a listed parent domain, get an NXDOMAIN from answer; the
 * rest go to a cached pool where forward relays them over a protected UDP socket and writes back a
 * packet built by reply. Static fields let the UI read status and logs without binding, and
 * onDestroy clears alive to end the loop.
 */
package cn.belvivia.sc33ad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 免广告：只接管 DNS 的 VPN。广告域名（assets/adhosts.txt，含子域）回 NXDOMAIN，其余转发给系统 DNS。 */
public class MainVpnService extends VpnService {
    private static final String TUN_ADDR = "10.33.0.1", TUN_DNS = "10.33.0.53";
    /**
     * Holds the last 50 lines; reads and writes go through static synchronized methods, so the
     * class lock guards it.
     */
    private static final LinkedList<String> LOG = new LinkedList<>();
    private static volatile boolean running;
    private static volatile String state = "未启动";
    /**
     * Only the loop thread increments these during a run; the UI reads them through status().
     */
    private static volatile int queries, blocked;
    private static volatile File tunnelLog;

    private volatile boolean alive;
    private ParcelFileDescriptor tun;
    private ExecutorService fwd;

    static boolean isRunning() { return running; }

    static String status() { return running ? "运行中 · 查询 " + queries + " · 拦截 " + blocked : state; }

    /**
     * Returns a copy so callers can iterate without holding the class lock.
     */
    static synchronized List<String> logs() { return new ArrayList<>(LOG); }

    /**
     * Gives the last 30 lines of tunnel.log; any failure, including no log file yet, gives an
     * empty string.
     */
    static String tunnelLogTail() {
        try {
            List<String> l = Files.readAllLines(tunnelLog.toPath(), StandardCharsets.UTF_8);
            return String.join("\n", l.subList(Math.max(0, l.size() - 30), l.size()));
        } catch (Throwable t) { return ""; }
    }

    private static synchronized void log(String s) {
        LOG.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + s);
        if (LOG.size() > 50) LOG.removeFirst();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder nb;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel("vpn", "免广告", NotificationManager.IMPORTANCE_LOW));
            nb = new Notification.Builder(this, "vpn");
        } else nb = new Notification.Builder(this);
        // startForeground runs on every start command, before any tunnel work.
        startForeground(1, nb.setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("免广告运行中").setOngoing(true).build());
        // fwd is set only once, so later start commands just refresh the notification.
        if (fwd == null) {
            alive = true;
            fwd = Executors.newCachedThreadPool();
            tunnelLog = new File(getFilesDir(), "tunnel.log");
            // Each run starts with an empty tunnel.log.
            tunnelLog.delete();
            new Thread(new Runnable() { public void run() { loop(); } }).start();
        }
        // START_NOT_STICKY: the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    private void loop() {
        try {
            Set<String> hosts = hosts(this);
            // 上游取系统当前网络的 DNS（须在隧道建立前取，之后活动网络就是本 VPN）
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // Only the first DNS server of the active network is used upstream.
            LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
            if (lp == null || lp.getDnsServers().isEmpty()) { fail("启动失败：取不到系统 DNS（无网络？）"); return; }
            InetAddress up = lp.getDnsServers().get(0), dns = InetAddress.getByName(TUN_DNS);
            ParcelFileDescriptor pfd = new Builder().setSession("sc33ad")
                    .addAddress(InetAddress.getByName(TUN_ADDR), 24)
                    .addDnsServer(dns).addRoute(dns, 32).establish();
            if (pfd == null) { fail("启动失败：VPN 隧道未建立（未授权或被其他 VPN 占用）"); return; }
            // Shares the lock with onDestroy. If the service was destroyed while establish ran,
            // the new fd is closed here; otherwise onDestroy will close it.
            synchronized (this) { tun = pfd; if (!alive) { pfd.close(); return; } }
            // Counters restart with each tunnel.
            queries = 0; blocked = 0; running = true;
            log("隧道已建立，上游 DNS " + up.getHostAddress() + "，广告域名 " + hosts.size() + " 个");
            FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
            final FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
            byte[] buf = new byte[32767];
            while (alive) {
                int n = in.read(buf);   // 隧道 fd 默认非阻塞：无包时返回 0
                if (n <= 0) { Thread.sleep(20); continue; }
                final String name = qname(buf, n);
                if (name == null) continue;   // 非 DNS 查询或畸形包：丢弃
                queries++;
                byte[] r = answer(buf, name, hosts);
                if (r != null) {
                    blocked++;
                    // out is shared by this thread and the forward workers; locking on it keeps
                    // each whole packet write from interleaving with another.
                    synchronized (out) { out.write(r); }
                    tlog(name + " 拦截");
                    continue;
                }
                // buf is reused by the next read, so the query is copied before handing it to a
                // worker.
                final byte[] q = Arrays.copyOf(buf, n);
                fwd.execute(new Runnable() { public void run() { forward(q, up, out, name); } });
            }
        } catch (Throwable t) {
            // Closing the fd in onDestroy makes the read throw; because alive is false by then,
            // that is not reported as a failure.
            if (alive) fail("隧道异常：" + t);
        }
    }

    private void forward(byte[] q, InetAddress up, FileOutputStream out, String name) {
        // Offset of the DNS payload: IP header length plus the 8-byte UDP header. For example IHL
        // 5 gives 28, so only the DNS message is sent upstream.
        int off = (q[0] & 15) * 4 + 8;
        try (DatagramSocket s = new DatagramSocket()) {
            // protect() keeps this socket out of the VPN, so the query goes to the real network
            // rather than back into the tunnel.
            protect(s);
            // After 5 seconds without an answer, receive throws and the query is only logged as
            // failed.
            s.setSoTimeout(5000);
            s.send(new DatagramPacket(q, off, q.length - off, up, 53));
            // A reply longer than 4096 bytes is truncated to 4096 by the datagram.
            DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
            s.receive(p);
            byte[] r = reply(q, p.getData(), p.getLength());
            synchronized (out) { out.write(r); }
            tlog(name + " 转发");
        } catch (Throwable t) {
            // Failures during shutdown are not logged.
            if (alive) tlog(name + " 转发失败 " + t.getMessage());
        }
    }

    private void fail(String msg) {
        state = msg;
        log(msg);
        // stopSelf leads to onDestroy, which overwrites state only if a tunnel had come up, so a
        // startup failure message stays visible.
        stopSelf();
    }

    private static synchronized void tlog(String s) {
        // Appends one line per call; static synchronized, so lines from concurrent workers don't
        // mix.
        try (FileWriter w = new FileWriter(tunnelLog, true)) {
            w.write(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + s + "\n");
        } catch (Throwable ignored) {}
    }

    @Override public void onDestroy() {
        alive = false;
        if (fwd != null) fwd.shutdownNow();
        // Pairs with the lock in loop so a tunnel established during shutdown is still closed.
        synchronized (this) { try { if (tun != null) tun.close(); } catch (Throwable ignored) {} }
        // state is overwritten only when a tunnel ran, so a fail() message is kept.
        if (running) { running = false; state = "已停止"; log("服务已停止"); }
        super.onDestroy();
    }

    static Set<String> hosts(Context c) throws Exception {
        Set<String> s = new HashSet<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getAssets().open("adhosts.txt"), StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null; ) {
                // Strips # comments and lowercases; for example "ads.example.com # note" becomes
                // ads.example.com.
                l = l.replaceAll("#.*", "").trim().toLowerCase(Locale.ROOT);
                if (!l.isEmpty()) s.add(l);
            }
        }
        return s;
    }

    // ---- 包处理：IPv4/UDP/DNS ----

    private static int u16(byte[] p, int i) { return (p[i] & 0xFF) << 8 | (p[i + 1] & 0xFF); }

    /** 发往 53 端口的 IPv4/UDP 单问题 DNS 查询 → 小写域名；其他或畸形 → null。 */
    static String qname(byte[] p, int n) {
        // Requires at least 20 bytes, IP version 4, protocol 17 (UDP), and a total-length field
        // equal to the bytes read.
        if (n < 20 || (p[0] & 0xF0) != 0x40 || p[9] != 17 || u16(p, 2) != n) return null;
        // d is the start of the DNS header: IP header length plus 8 UDP bytes.
        int d = (p[0] & 15) * 4 + 8;
        // d ≥ 28 means IHL is at least 5. n ≥ d+17 leaves room for the 12-byte header, one name
        // byte and 4 type/class bytes. The destination port at d-6 must be 53 and the UDP length
        // at d-4 must match. QR must be clear (a query), and QDCOUNT must be 1.
        if (d < 28 || n < d + 17 || u16(p, d - 6) != 53 || u16(p, d - 4) != n - d + 8
                || (p[d + 2] & 0x80) != 0 || u16(p, d + 4) != 1) return null;
        StringBuilder sb = new StringBuilder();
        int i = d + 12;
        // Walks length-prefixed labels until the zero byte.
        for (int len; (len = p[i] & 0xFF) != 0; i += len + 1) {
            // A length over 63 rejects compression pointers and bad lengths. The bound keeps the
            // label, the terminator and the 4 type/class bytes inside n.
            if (len > 63 || i + len + 5 >= n) return null;
            if (sb.length() > 0) sb.append('.');
            // ISO-8859-1 maps each byte to exactly one char.
            sb.append(new String(p, i + 1, len, StandardCharsets.ISO_8859_1));
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    /** 查询 p 的域名 name（qname 所取）是广告域名或其上级域在表中 → NXDOMAIN 回包；要转发 → null。 */
    static byte[] answer(byte[] p, String name, Set<String> hosts) {
        // Strips one leading label per step. For example a.ads.x.com tries a.ads.x.com, ads.x.com,
        // x.com and com, and returns null once a dotless name is not in hosts.
        for (String h = name; !hosts.contains(h); h = h.substring(h.indexOf('.') + 1))
            if (h.indexOf('.') < 0) return null;
        // qlen is the question's wire length: name chars plus 2 (first length byte and final zero)
        // plus 4 for QTYPE/QCLASS. For example ads.x.com has 9 chars, so 11 + 4 = 15.
        int d = (p[0] & 15) * 4 + 8, qlen = (name.isEmpty() ? 1 : name.length() + 2) + 4;
        byte[] dns = new byte[12 + qlen];
        System.arraycopy(p, d, dns, 0, 2);                       // id
        // Sets QR, clears opcode, AA and TC, and copies RD from the query.
        dns[2] = (byte) (0x80 | p[d + 2] & 0x01);                // QR, RD 照抄
        dns[3] = (byte) 0x83;                                    // RA, NXDOMAIN
        dns[5] = 1;                                              // 1 个问题
        // The question section is copied verbatim from the query.
        System.arraycopy(p, d + 12, dns, 12, qlen);
        return reply(p, dns, dns.length);
    }

    /** 查询包 q 的回包：地址端口对调，载荷 dns[0..len)，IP/UDP 校验和。 */
    static byte[] reply(byte[] q, byte[] dns, int len) {
        // The reply always has a 20-byte IP header, so n = 20 + 8 + DNS length, whatever the
        // query's header size was.
        int ihl = (q[0] & 15) * 4, n = 28 + len;
        byte[] r = new byte[n];
        // 0x45 is version 4 with IHL 5; bytes 2–3 are the total length, 0x40 is the don't-fragment
        // flag, TTL is 64 and the protocol is UDP.
        r[0] = 0x45; r[2] = (byte) (n >> 8); r[3] = (byte) n; r[6] = 0x40; r[8] = 64; r[9] = 17;
        // Source and destination addresses are swapped, then the UDP ports, so the reply goes back
        // to the querying app.
        System.arraycopy(q, 16, r, 12, 4);
        System.arraycopy(q, 12, r, 16, 4);
        System.arraycopy(q, ihl + 2, r, 20, 2);
        System.arraycopy(q, ihl, r, 22, 2);
        r[24] = (byte) ((n - 20) >> 8); r[25] = (byte) (n - 20);
        System.arraycopy(dns, 0, r, 28, len);
        // Computed while bytes 10–11 are still zero, as the IPv4 header checksum requires.
        int c = ~sum(r, 0, 20, 0) & 0xFFFF;
        r[10] = (byte) (c >> 8); r[11] = (byte) c;
        // UDP checksum over the pseudo-header (the addresses at 12..20, protocol 17 plus the UDP
        // length), then the UDP header and data.
        c = ~sum(r, 20, n - 20, sum(r, 12, 8, 17 + n - 20)) & 0xFFFF;
        // A computed zero is sent as 0xFFFF, because 0 in UDP means no checksum.
        if (c == 0) c = 0xFFFF;
        r[26] = (byte) (c >> 8); r[27] = (byte) c;
        return r;
    }

    private static int sum(byte[] b, int off, int len, int s) {
        // An odd final byte is padded with zero, and carries are folded back into 16 bits.
        for (int i = 0; i < len; i += 2) s += (b[off + i] & 0xFF) << 8 | (i + 1 < len ? b[off + i + 1] & 0xFF : 0);
        while (s >> 16 != 0) s = (s & 0xFFFF) + (s >> 16);
        return s;
    }
}
