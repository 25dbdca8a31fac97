package cn.belvivia.sc33ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private Process relay;
    private final File dir = new File("target/relay-update");

    /**
     * Each test starts its own relay on port 443, so the finished test's relay is stopped and
     * reaped here.
     */
    @After public void tearDown() throws Exception { if (relay != null) { relay.destroy(); relay.waitFor(); } }

    private MainActivity checkWith(int versionCode) throws Exception {
        dir.mkdirs();
        // The served versionName is "1." plus the code, so 9 gives "1.9"; the sha256 "00ff" is far
        // too short to equal any SHA-256 digest.
        Files.write(new File(dir, "latest.json").toPath(), ("{\"version\":\"1." + versionCode + "\",\"versionCode\":" + versionCode
                + ",\"apk\":\"sc33ad.apk\",\"sha256\":\"00ff\",\"notes\":\"修复若干问题\"}").getBytes("UTF-8"));
        if (relay == null) relay = StandIns.relay(dir);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cleared after setup so the assertions only see toasts raised by the check itself.
        ShadowToast.reset();
        a.findViewById(R.id.btnCheckUpdate).performClick();
        return a;
    }

    @Test public void newerVersionOffersDownloadAndRefusesBadSha() throws Exception {
        MainActivity a = checkWith(9);
        assertTrue(StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 v1.9", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().contains("修复若干问题"));
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(new DownloadManager.Request(Uri.parse("https://other.example/x")));  // Robolectric counts from 0, the system from 1
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(a.getMainLooper()).idle();
        // The apk name from latest.json is resolved against the updates.example base, giving the
        // full URL compared below.
        DownloadManager.Request req = shadowOf(dm).getRequest(1);
        assertEquals("https://updates.example/sc33ad/sc33ad.apk", shadowOf(req).getUri().toString());

        shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The downloaded file is the two bytes {1, 2}, whose digest is not "00ff", so the
        // completion handler has to reject it with the toast below.
        shadowOf(a.getContentResolver()).registerInputStream(dm.getUriForDownloadedFile(1), new ByteArrayInputStream(new byte[]{1, 2}));
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        shadowOf(a.getMainLooper()).idle();
        assertEquals("更新包校验失败（SHA-256 缺失或不符），已放弃安装", ShadowToast.getTextOfLatestToast());
    }

    @Test public void sameVersionIsLatest() throws Exception {
        checkWith(1);
        // versionCode 1 is not newer, and the expected toast names v1.0 even though the served
        // versionName is "1.1".
        assertTrue(StandIns.waitFor(() -> "已是最新版本 v1.0".equals(ShadowToast.getTextOfLatestToast())));
    }
}
