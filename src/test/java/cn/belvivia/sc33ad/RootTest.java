package cn.belvivia.sc33ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RootTest {
    private static final File DENY = new File("/data/adb/su_deny");   // what a root manager's refusal sets for stubs/bin/su
    private Process adbd;

    @After public void tearDown() throws Exception {
        // Root.resetSu comes after the marker is gone, so the next su attempt is made with su
        // allowed again.
        DENY.delete();
        Root.resetSu();
        if (adbd != null) { adbd.destroy(); adbd.waitFor(); }
    }

    @Test public void acquireRootShowsSuThenTheDenial() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((LinearLayout) a.findViewById(R.id.mainTabBar)).getChildAt(1).performClick();
        TextView title = a.findViewById(R.id.tvSec2Title), patch = a.findViewById(R.id.tvPatch);
        a.findViewById(R.id.btnRoot).performClick();
        // The toast, the section title and the patch label must all report the grant before the
        // wait ends.
        assertTrue(StandIns.waitFor(() -> "Root 已获取（su 授权）".equals(ShadowToast.getTextOfLatestToast())
                && title.getText().toString().contains("su 已授权") && patch.getText().toString().contains("Root: su已授权")));

        DENY.getParentFile().mkdirs();
        DENY.createNewFile();
        // With the marker present, a second click must turn the patch label back to 未获取.
        a.findViewById(R.id.btnRoot).performClick();
        assertTrue(StandIns.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("su 请求被拒")
                && patch.getText().toString().contains("Root: 未获取")));
    }

    @Test public void filesRoundTripThroughSuAndAdb() throws Exception {
        byte[] all = new byte[256];
        // All 256 byte values are used, so any text-mode or encoding change to the data would
        // show.
        for (int i = 0; i < all.length; i++) all[i] = (byte) i;
        File f = File.createTempFile("root", ".bin");
        try {
            // writeFile returns null on success, and readFile returns null for a missing path.
            assertNull(Root.writeFile(f.getPath(), all));
            assertArrayEquals(all, Root.readFile(f.getPath()));
            assertNull(Root.readFile(f.getPath() + ".missing"));
            // su refused: only the emulator's adbd can read it now
            DENY.getParentFile().mkdirs();
            DENY.createNewFile();
            // Resetting makes Root try su afresh and meet the refusal instead of reusing the
            // earlier grant.
            Root.resetSu();
            adbd = StandIns.java("Adbd.java");
            // The read is attempted only once Root reports that adb has become its channel.
            assertTrue(StandIns.waitFor(() -> "adb".equals(Root.channel())));
            assertArrayEquals(all, Root.readFile(f.getPath()));
        } finally { f.delete(); }
    }
}
