/*
 * Tests three parts of the app: the start flow from MainActivity through VPN consent to
 * MainVpnService, which here cannot build its tunnel and stops itself; the DNS filtering in
 * MainVpnService.qname and answer, fed hand-built IPv4/UDP packets from query and checked with the
 * one's-complement helper sum; and the overlay window that btnFloat toggles. The activity's views,
 * the float window and the copied log are all compared against MainVpnService's static status and
 * logs.
 */
package cn.belvivia.sc33ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    @Test public void startAsksConsentThenServiceReportsTunnelFailureAndCopyLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties lp = new LinkProperties();
        lp.addDnsServer(InetAddress.getByName("127.0.0.1"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.btnToggle).performClick();
        // The toggle first asks for the system VPN consent screen for a result, and feeding
        // RESULT_OK back is what makes the activity start the service.
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(consent, Activity.RESULT_OK, null);
        Intent si = shadowOf(app).getNextStartedService();
        assertEquals(MainVpnService.class.getName(), si.getComponent().getClassName());

        ServiceController<MainVpnService> sc = Robolectric.buildService(MainVpnService.class, si).create().startCommand(0, 1);
        assertNotNull(shadowOf(sc.get()).getLastForegroundNotification());
        // No real tunnel exists here, so the expected end is the service stopping itself with a
        // status naming the missing tunnel; waitFor runs the main looper meanwhile.
        assertTrue(StandIns.waitFor(() -> shadowOf(sc.get()).isStoppedBySelf() && MainVpnService.status().contains("隧道未建立")));
        // One more simulated second lets the activity refresh its status text and button label
        // from the stopped service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainVpnService.status(), ((TextView) a.findViewById(R.id.tvStatus)).getText().toString());
        assertFalse(MainVpnService.isRunning());
        assertEquals("启动服务", ((Button) a.findViewById(R.id.btnToggle)).getText().toString());

        a.findViewById(R.id.btnCopyLog).performClick();
        String clip = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text begins with the status line, then has a tunnel.log section that includes
        // the service's newest log entry.
        assertTrue(clip, clip.startsWith("status = 启动失败：VPN 隧道未建立") && clip.contains("---- tunnel.log ----")
                && clip.contains(MainVpnService.logs().get(MainVpnService.logs().size() - 1)));
    }

    @Test public void dnsQueriesBlockedForwardedOrDropped() throws Exception {
        Set<String> hosts = MainVpnService.hosts(RuntimeEnvironment.getApplication());
        // The mixed-case subdomain checks that matching ignores case and covers subdomains of a
        // listed host.
        for (String host : new String[]{"doubleclick.net", "Ad.DoubleClick.net"}) {
            byte[] q = query(0x1234, host);
            byte[] r = MainVpnService.answer(q, MainVpnService.qname(q, q.length), hosts);
            assertNotNull(host, r);
            // Complementing the one's-complement sum over a header whose checksum is valid gives
            // 0.
            assertEquals(0, ~sum(r, 0, 20, 0) & 0xFFFF);              // IP checksum
            // The UDP sum starts from the pseudo-header: the addresses at bytes 12–19, protocol 17
            // and the UDP length, which is the packet less its 20-byte IP header.
            assertEquals(0, ~sum(r, 20, r.length - 20, sum(r, 12, 8, 17 + r.length - 20)) & 0xFFFF); // UDP
            assertArrayEquals(Arrays.copyOfRange(q, 12, 16), Arrays.copyOfRange(r, 16, 20));   // back to sender
            assertArrayEquals(Arrays.copyOfRange(q, 20, 22), Arrays.copyOfRange(r, 22, 24));
            assertEquals(0x12, r[28]); assertEquals(0x34, r[29]);     // id
            // RCODE is the low nibble of the second flag byte; the top bit of byte 30, checked
            // next, is QR, marking a response.
            assertEquals(3, r[31] & 0x0F);                            // NXDOMAIN
            assertEquals(0x80, r[30] & 0x80);
            // The DNS header spans bytes 28–39, so byte 40 onward is the question, echoed
            // unchanged; equal lengths mean no answer record is added.
            assertArrayEquals(Arrays.copyOfRange(q, 40, q.length), Arrays.copyOfRange(r, 40, r.length)); // question
            assertEquals(q.length, r.length);
        }
        byte[] q = query(7, "example.org");
        assertEquals("example.org", MainVpnService.qname(q, q.length));
        // A null answer leaves the query to be forwarded upstream.
        assertNull(MainVpnService.answer(q, MainVpnService.qname(q, q.length), hosts));  // forwarded
        byte[] look = query(7, "notdoubleclick.net");
        // The blocked name is a plain suffix of notdoubleclick.net, so matching has to stop at a
        // label boundary.
        assertNull(MainVpnService.answer(look, MainVpnService.qname(look, look.length), hosts));  // not a subdomain
        byte[] cut = Arrays.copyOf(q, q.length - 3);
        // Drops three QTYPE/QCLASS bytes and shrinks the IP total length (low byte only, 57 to 54)
        // and UDP length (37 to 34) to match, so only the question is short.
        cut[3] = (byte) cut.length; cut[25] -= 3;
        assertNull(MainVpnService.qname(cut, cut.length));            // truncated question
        // Protocol 6 is TCP.
        q[9] = 6;
        assertNull(MainVpnService.qname(q, q.length));                // not UDP
    }

    @Test public void floatWindowNeedsPermissionThenShowsAndHides() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button b = a.findViewById(R.id.btnFloat);
        b.performClick();
        // Without overlay permission the click only toasts a request and opens the overlay
        // settings screen.
        assertEquals("请授予「显示在其他应用上层」权限", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(FloatWindow.showing());

        ShadowSettings.setCanDrawOverlays(true);
        b.performClick();
        ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        // The newest view added to the window manager is taken to be the float window.
        TextView tv = (TextView) wm.getViews().get(wm.getViews().size() - 1);
        assertEquals(MainVpnService.status(), tv.getText().toString());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) tv.getLayoutParams()).type);
        assertEquals("隐藏浮窗", b.getText().toString());
        b.performClick();
        assertFalse(FloatWindow.showing());
        assertFalse(wm.getViews().contains(tv));
    }

    /** IPv4/UDP 10.33.0.2:40000 → 10.33.0.53:53, one A question. */
    private static byte[] query(int id, String host) {
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        // DNS header: the id big-endian, flags 0x0100 (recursion desired), QDCOUNT 1, then zero
        // answer, authority and additional counts.
        d.write(id >> 8); d.write(id); d.write(1); d.write(0); d.write(0); d.write(1);
        d.write(new byte[6], 0, 6);
        // Labels are written length-prefixed by char count, so names must be ASCII; the 0 below
        // ends the name, then QTYPE 1 (A) and QCLASS 1 (IN).
        for (String l : host.split("\\.")) { d.write(l.length()); d.write(l.getBytes(), 0, l.length()); }
        d.write(new byte[]{0, 0, 1, 0, 1}, 0, 5);
        byte[] dns = d.toByteArray(), p = new byte[28 + dns.length];
        // 0x45 is IPv4 with a 20-byte header; TTL 64, protocol 17 (UDP), header checksum left at
        // 0.
        p[0] = 0x45; p[2] = (byte) (p.length >> 8); p[3] = (byte) p.length; p[8] = 64; p[9] = 17;
        System.arraycopy(new byte[]{10, 33, 0, 2, 10, 33, 0, 53, (byte) 0x9C, 0x40, 0, 53}, 0, p, 12, 12);
        // For example.org the DNS part is 29 bytes, giving UDP length 37 and a 57-byte packet; the
        // UDP checksum stays 0.
        p[24] = (byte) ((8 + dns.length) >> 8); p[25] = (byte) (8 + dns.length);
        System.arraycopy(dns, 0, p, 28, dns.length);
        return p;
    }

    /**
     * Adds b[off..off+len) as big-endian 16-bit words onto s, padding an odd last byte with 0,
     * then folds carries, e.g. 0x1FFFE becomes 0xFFFE + 1 = 0xFFFF; the folded result can be
     * passed back as s to continue, as the UDP check does after its pseudo-header.
     */
    private static int sum(byte[] b, int off, int len, int s) {
        for (int i = 0; i < len; i += 2) s += (b[off + i] & 0xFF) << 8 | (i + 1 < len ? b[off + i + 1] & 0xFF : 0);
        while (s >> 16 != 0) s = (s & 0xFFFF) + (s >> 16);
        return s;
    }
}
