/*
 * Tests GamePatcher's patch and restore buttons on a small APK, and the ZipIO reader and writer
 * rules. The UI test builds a zip with one deflated and one stored entry, then installs it. After
 * patching, the archive must list the original entries plus a payload; after restoring, the bytes
 * must equal the original. zipRules round-trips entries through raw copies, checks stored-data
 * alignment, and expects IOException on a truncated entry and on a file with no zip structure.
 */
package cn.belvivia.sc33ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamePatcherTest {
    private final List<File> temp = new ArrayList<>();

    /**
     * Removes temp zips, the installed game, and the /data/local/tmp/sc33ad directory, so each
     * test starts without leftovers.
     */
    @After public void tearDown() throws Exception {
        for (File f : temp) f.delete();
        StandIns.cleanGame();
        new ProcessBuilder("rm", "-rf", "/data/local/tmp/sc33ad").start().waitFor();
    }

    @Test public void patchThenRestoreThroughTheButtons() throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // classes.dex is 3000 zero bytes, deflated. The STORED entry needs its size and CRC set
        // before writing, as ZipOutputStream requires for stored entries.
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            z.putNextEntry(new ZipEntry("classes.dex")); z.write(new byte[3000]);
            ZipEntry s = new ZipEntry("res/raw/a.txt"); s.setMethod(ZipEntry.STORED);
            byte[] a = "stored".getBytes(); CRC32 c = new CRC32(); c.update(a);
            s.setSize(a.length); s.setCrc(c.getValue());
            z.putNextEntry(s); z.write(a);
        }
        byte[] orig = bo.toByteArray();
        StandIns.installApk(orig);
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((LinearLayout) act.findViewById(R.id.mainTabBar)).getChildAt(1).performClick();
        TextView tv = act.findViewById(R.id.tvPatch);
        assertTrue(StandIns.waitFor(() -> tv.getText().toString().startsWith("游戏修改 · 游戏为原版")
                && act.findViewById(R.id.btnPatch).isEnabled()));

        act.findViewById(R.id.btnPatch).performClick();
        assertTrue(StandIns.waitFor(() -> tv.getText().toString().startsWith("游戏修改 · 已打补丁")));
        try (ZipFile z = new ZipFile(StandIns.APK)) {
            List<String> names = new ArrayList<>();
            // Reading every entry to the end makes java.util.zip verify each one's CRC.
            for (ZipEntry e : Collections.list(z.entries())) { names.add(e.getName()); z.getInputStream(e).readAllBytes(); }
            assertEquals(List.of("classes.dex", "res/raw/a.txt", "assets/sc33_payload.txt"), names);
        }

        act.findViewById(R.id.btnRestore).performClick();
        assertTrue(StandIns.waitFor(() -> tv.getText().toString().startsWith("游戏修改 · 游戏为原版")));
        // Restore must give back the original file byte for byte, not just an equivalent zip.
        assertArrayEquals(orig, Files.readAllBytes(StandIns.APK.toPath()));
    }

    @Test public void zipRules() throws Exception {
        byte[] text = "hello hello hello hello".getBytes();
        String src = file(), dst = file(), bad = file();
        try (ZipIO.ZipWriter w = new ZipIO.ZipWriter(src)) {
            w.writeDeflated("d.txt", text);
            // Name lengths 2 to 5 shift the local header size through every remainder mod 4, so
            // alignment padding is needed in each case.
            for (String n : new String[]{"s1", "s12", "s123", "s1234"}) w.writeStored(n, text);   // every name length mod 4
        }
        try (ZipIO.Reader r = new ZipIO.Reader(src); ZipIO.ZipWriter w = new ZipIO.ZipWriter(dst)) {
            for (ZipIO.Entry e : r.entries) {
                assertArrayEquals(text, r.readUncompressed(e));
                // The raw copy keeps the source's method, CRC and sizes. Stored data is padded to
                // a 4-byte boundary, then the compressed bytes are copied unchanged.
                ZipIO.ZipWriter.RawEntry d = w.entry(e.name, e.method, e.crc, e.compressedSize, e.uncompressedSize);
                if (e.method == 0) d.align(4);
                r.copyRaw(e, d);
                d.end();
            }
        }
        try (ZipIO.Reader r = new ZipIO.Reader(dst); RandomAccessFile f = new RandomAccessFile(dst, "r"); ZipFile z = new ZipFile(dst)) {
            assertEquals(5, r.entries.size());
            for (ZipIO.Entry e : r.entries) {
                assertArrayEquals(text, z.getInputStream(z.getEntry(e.name)).readAllBytes());   // checks the CRC too
                f.seek(e.localOffset + 26);
                // Offset 26 of a local header holds the name length and then the extra-field
                // length, both little-endian, hence reverseBytes. Data starts 30 bytes past the
                // header plus both lengths.
                long start = e.localOffset + 30 + Short.reverseBytes(f.readShort()) + Short.reverseBytes(f.readShort());
                if (e.method == 0) assertEquals(e.name, 0, start % 4);
            }
        }

        try (ZipIO.ZipWriter w = new ZipIO.ZipWriter(bad); ZipIO.Reader r = new ZipIO.Reader(src)) {
            ZipIO.Entry e = r.find("d.txt");
            // The entry claims only 3 compressed bytes; 30 + 5 skips d.txt's local header and its
            // 5-character name, taking no extra field.
            ZipIO.ZipWriter.RawEntry d = w.entry("cut.txt", 8, e.crc, 3, e.uncompressedSize);
            byte[] all = new byte[(int) e.compressedSize];
            try (RandomAccessFile f = new RandomAccessFile(src, "r")) { f.seek(e.localOffset + 30 + 5); f.readFully(all); }
            d.write(all, 0, 3);
            d.end();
        }
        try (ZipIO.Reader r = new ZipIO.Reader(bad)) {
            // Three bytes of deflate data cannot inflate to the full declared size, so reading
            // must fail.
            assertThrows(IOException.class, () -> r.readUncompressed(r.entries.get(0)));
        }
        // 100 zero bytes hold no end-of-central-directory record, so even opening must fail.
        Files.write(new File(bad).toPath(), new byte[100]);
        assertThrows(IOException.class, () -> new ZipIO.Reader(bad));
    }

    private String file() throws IOException {
        // Each temp file is recorded so tearDown deletes it.
        File f = File.createTempFile("zip", ".zip");
        temp.add(f);
        return f.getPath();
    }
}
