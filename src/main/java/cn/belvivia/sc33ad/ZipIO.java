/*
 * Reads ZIP archives through their central directory and writes new archives one entry at a time.
 * Reader scans the file tail for the end record, walks the central directory into Entry objects,
 * and seeks back to each local header to find where the entry's data begins. ZipWriter streams
 * each local header and its data to one FileOutputStream, counting bytes in a shared offset and
 * keeping a Cd row per entry; close then appends the central directory and end record. copyRaw
 * links the two, so compressed bytes from an existing archive go into a new one without being
 * inflated and deflated again.
 */
package cn.belvivia.sc33ad;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * 拷贝式 ZIP 工具：
 *  - Reader：解析中央目录，提供 entry 列表
 *  - Writer：逐 entry 流式写入；支持"原样拷贝已压缩数据"
 */
public final class ZipIO {

    /* ===================== 读 ===================== */

    public static final class Entry {
        /**
         * Values come from the central directory record, not the local header; every numeric field
         * is read as an unsigned 32- or 16-bit value, so it is never negative.
         */
        public String name;
        public int method;        // 0=Stored,8=Deflate
        public long crc;
        public long compressedSize;
        public long uncompressedSize;
        public long localOffset;  // 本地文件头起始偏移
    }

    public static final class Reader implements Closeable {
        /**
         * Filled once by parse in the constructor, in central directory order.
         */
        public final List<Entry> entries = new ArrayList<>();
        private final RandomAccessFile raf;

        public Reader(String path) throws IOException {
            raf = new RandomAccessFile(path, "r");
            // If parsing fails, the file handle is closed before the error is rethrown, so a
            // failed constructor leaves nothing open.
            try { parse(); } catch (IOException | RuntimeException e) { raf.close(); throw e; }
        }

        private void parse() throws IOException {
            long len = raf.length();
            // 找 EOCD（搜索尾部最多 66000 字节）
            byte[] tail = new byte[66000];
            // 66000 covers the 22-byte end record plus the largest possible 65535-byte comment.
            // For a 1,000,000-byte file the scan reads bytes 934000 onward; for a 100-byte file it
            // reads all 100 from offset 0.
            long tailStart = Math.max(0L, len - 66000);
            raf.seek(tailStart);
            int n = raf.read(tail, 0, (int) (len - tailStart));
            int eocdOff = -1;
            // Starts at n-22, the last position where a whole end record fits, and walks backward
            // so the signature nearest the end of the file wins.
            for (int i = n - 22; i >= 0; i--) {
                if (u32(tail, i) == 0x06054b50) { eocdOff = i; break; }
            }
            if (eocdOff < 0) throw new IOException("ZIP: EOCD \u672a\u627e\u5230");
            // Skipping 10 bytes (signature, two disk numbers, this-disk count) lands on the total
            // entry count.
            raf.seek(tailStart + eocdOff + 10);
            int total = readU16(raf);
            raf.skipBytes(4); // 中央目录大小
            long cdOffset = readU32(raf);
            // Each pass of the loop below must consume exactly one record so the next read starts
            // on the next signature.
            raf.seek(cdOffset);
            for (int i = 0; i < total; i++) {
                int sig = (int) readU32(raf);
                if (sig != 0x02014b50) throw new IOException("ZIP: CD \u7b7e\u540d\u9519\u8bef");
                raf.skipBytes(6); // ver made/required, flags
                Entry e = new Entry();
                e.method = readU16(raf);
                raf.skipBytes(4); // time,date
                e.crc = readU32(raf);
                e.compressedSize = readU32(raf);
                e.uncompressedSize = readU32(raf);
                int nameLen = readU16(raf);
                int extraLen = readU16(raf);
                int commentLen = readU16(raf);
                raf.skipBytes(8); // disk,iattr,eattr
                e.localOffset = readU32(raf);
                byte[] nameBytes = new byte[nameLen];
                raf.readFully(nameBytes);
                // Names are decoded as UTF-8 whatever the flag bits say.
                e.name = new String(nameBytes, "UTF-8");
                raf.skipBytes(extraLen + commentLen);
                entries.add(e);
            }
        }

        public Entry find(String name) {
            // Linear search; with duplicate names the first one in directory order is returned,
            // and null when none matches.
            for (Entry e : entries) if (e.name.equals(name)) return e;
            return null;
        }

        private long dataStart(Entry e) throws IOException {
            // Offset 26 in the local header is its name length. The extra length is read here
            // because it can differ from the central one. Example: header at 100, name 9 bytes,
            // extra 0, so data starts at 139.
            raf.seek(e.localOffset + 26);
            int nameLen = readU16(raf);
            int extraLen = readU16(raf);
            return e.localOffset + 30 + nameLen + extraLen;
        }

        /** 把 entry 的"原始压缩数据"流式拷贝到 writer.rawEntry，不做解压。 */
        public void copyRaw(Entry src, ZipWriter.RawEntry dst) throws IOException {
            // Copies exactly compressedSize bytes and throws EOFException if the file ends sooner;
            // the destination's own end() checks that the count matches its declared size.
            long pos = dataStart(src);
            raf.seek(pos);
            byte[] buf = new byte[65536];
            long remaining = src.compressedSize;
            while (remaining > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, remaining));
                if (n <= 0) throw new EOFException("ZIP: \u6570\u636e\u4e0d\u8db3 " + src.name);
                dst.write(buf, 0, n);
                remaining -= n;
            }
        }

        /** 解压 entry 到字节数组。 */
        public byte[] readUncompressed(Entry e) throws IOException {
            raf.seek(dataStart(e));
            // The whole compressed entry is held in memory.
            byte[] comp = new byte[(int) e.compressedSize];
            raf.readFully(comp);
            InputStream in;
            if (e.method == 0) in = new ByteArrayInputStream(comp);
            else if (e.method == 8) {
                // nowrap=true expects raw deflate data with no zlib header, which is how ZIP
                // stores method 8.
                Inflater inf = new Inflater(true);
                inf.setInput(comp);
                // 用流式循环解压
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                try {
                    while (!inf.finished()) {
                        int n = inf.inflate(buf);
                        // No output while more input is needed means the data ended before its
                        // final block; without this check the loop would spin forever.
                        if (n == 0 && inf.needsInput())
                            throw new IOException("ZIP: inflate \u4e2d\u65ad " + e.name);
                        bos.write(buf, 0, n);
                    }
                } catch (DataFormatException ex) {
                    throw new IOException("ZIP: inflate \u5931\u8d25 " + e.name, ex);
                } finally {
                    // Frees the Inflater's native memory on both success and failure.
                    inf.end();
                }
                in = new ByteArrayInputStream(bos.toByteArray());
            } else throw new IOException("ZIP: \u4e0d\u652f\u6301\u7684\u538b\u7f29\u65b9\u6cd5 " + e.method + " " + e.name);
            // 读满 exact uncompressed size（流可能在填满前返回少量）
            int want = (int) e.uncompressedSize;
            // A result shorter than uncompressedSize throws below.
            byte[] out = new byte[want];
            int off = 0;
            while (off < want) {
                int n = in.read(out, off, want - off);
                if (n < 0) break;
                off += n;
            }
            if (off != want) throw new IOException("ZIP: \u89e3\u538b\u957f\u5ea6\u4e0d\u7b26 " + e.name);
            return out;
        }

        @Override
        public void close() throws IOException { raf.close(); }
    }

    /* ===================== 写 ===================== */

    public static final class ZipWriter implements Closeable {
        private final FileOutputStream out;
        private final List<Cd> central = new ArrayList<>();
        /**
         * Byte count written so far; it becomes each entry's local header offset and, in close,
         * the central directory start.
         */
        private long offset = 0;

        public ZipWriter(String path) throws IOException {
            this.out = new FileOutputStream(path);
        }

        /**
         * Creating an entry writes nothing. Every entry shares this writer's stream and offset, so
         * one entry must be finished with end() before the next one writes.
         */
        public RawEntry entry(String name, int method, long crc, long csize, long usize) {
            return new RawEntry(name, method, crc, csize, usize);
        }

        public void writeStored(String name, byte[] data) throws IOException {
            // The CRC is taken over the uncompressed bytes, as the header fields require.
            CRC32 crc = new CRC32(); crc.update(data);
            RawEntry e = entry(name, 0, crc.getValue(), data.length, data.length);
            // Padding makes stored data begin on a 4-byte boundary.
            e.align(4);
            e.write(data, 0, data.length);
            e.end();
        }

        public void writeDeflated(String name, byte[] data) throws IOException {
            CRC32 crc = new CRC32(); crc.update(data);
            // Level 6 with nowrap=true gives raw deflate, matching the Inflater(true) used on
            // read.
            Deflater d = new Deflater(6, true);
            d.setInput(data); d.finish();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            while (!d.finished()) bos.write(buf, 0, d.deflate(buf));
            d.end();
            byte[] comp = bos.toByteArray();
            // The declared compressed size is the real deflated length, so end() passes.
            RawEntry e = entry(name, 8, crc.getValue(), comp.length, data.length);
            e.write(comp, 0, comp.length);
            e.end();
        }

        public final class RawEntry {
            private final String name;
            private final int method;
            private final long crc, csize, usize;
            /**
             * Guards against writing a second header; align, write and end all go through it.
             */
            private boolean headerWritten;
            /**
             * Counts data bytes written, which end() compares with csize.
             */
            private long sizeSoFar;
            private Cd cd;

            RawEntry(String name, int method, long crc, long csize, long usize) {
                this.name = name; this.method = method;
                this.crc = crc; this.csize = csize; this.usize = usize;
            }

            /** 对 Stored entry 对齐：在 30 字节头 + name 之后填入 extra，使数据区起始为 align 倍数。 */
            public void align(int a) throws IOException {
                // Only stored entries are padded; any other method just gets its header with an
                // empty extra field.
                if (method != 0 || a <= 1) { ensureHeader(); return; }
                long hdrSize = 30 + name.getBytes("UTF-8").length;
                long dataStart = offset + hdrSize;
                // Example: offset 0, name "a.txt" (5 bytes) gives dataStart 35; with a=4, 35%4=3,
                // so pad=1.
                int pad = (int) ((a - (dataStart % a)) % a);
                if (pad == 0) {
                    ensureHeader();
                } else {
                    // An extra field needs 4 bytes for its ID and length, so a pad of 1 to 3 grows
                    // by a. That keeps the same remainder: in the example pad becomes 5 and the
                    // data starts at 30+5+5=40.
                    if (pad < 4) pad += a;
                    byte[] extra = new byte[pad];
                    extra[0] = 0x35; extra[1] = (byte) 0xD9;  // 自定义 ID 0xD935
                    // The field's length counts only the payload after its 4-byte header, written
                    // little-endian.
                    int payload = pad - 4;
                    extra[2] = (byte) (payload & 0xFF);
                    extra[3] = (byte) ((payload >> 8) & 0xFF);
                    writeHeader(extra);
                }
            }

            private void ensureHeader() throws IOException {
                if (!headerWritten) writeHeader(new byte[0]);
            }

            private void writeHeader(byte[] extra) throws IOException {
                // Because of this check, align must be called before the first write.
                if (headerWritten) throw new IllegalStateException("header \u5df2\u5199: " + name);
                byte[] nameBytes = name.getBytes("UTF-8");
                ByteArrayOutputStream h = new ByteArrayOutputStream(30 + nameBytes.length + extra.length);
                w32(h, 0x04034b50);
                w16(h, 20);             // ver
                w16(h, 0x0000);         // flags：不带 data descriptor
                w16(h, method);
                w16(h, 0); w16(h, 0x21); // time/date =1980-01-01
                // Sizes and CRC go into the header up front because no data descriptor follows, so
                // csize must be known before any data.
                w32(h, crc);
                w32(h, csize);
                w32(h, usize);
                w16(h, nameBytes.length);
                w16(h, extra.length);
                h.write(nameBytes); h.write(extra);
                out.write(h.toByteArray());
                Cd c = new Cd();
                c.name = name; c.method = method; c.crc = crc;
                // offset still points at the header start here.
                c.csize = csize; c.usize = usize; c.localOffset = offset;
                central.add(c);
                cd = c;
                // Moves offset past the header so the data bytes that follow are counted from the
                // right place.
                offset += 30 + nameBytes.length + extra.length;
                headerWritten = true;
            }

            public void write(byte[] data, int off, int len) throws IOException {
                ensureHeader();
                out.write(data, off, len);
                offset += len;
                sizeSoFar += len;
            }

            public void end() throws IOException {
                ensureHeader();
                // The header already declared csize, so a different byte count throws. Calling
                // end() alone on an empty entry still writes its header.
                if (sizeSoFar != csize) throw new IOException(
                        "entry \u5927\u5c0f\u4e0d\u7b26 " + name + " " + sizeSoFar + "!=" + csize);
            }
        }

        @Override
        public void close() throws IOException {
            try {
                // Captured before any central record is written, because the end record must point
                // here.
                long cdStart = offset;
                long cdSize = 0;
                for (Cd c : central) {
                    byte[] nameBytes = c.name.getBytes("UTF-8");
                    ByteArrayOutputStream e = new ByteArrayOutputStream(46 + nameBytes.length);
                    w32(e, 0x02014b50);
                    w16(e, 20);                         // ver made
                    w16(e, 20);                         // ver needed
                    w16(e, 0);                          // flags
                    w16(e, c.method);
                    w16(e, 0); w16(e, 0x21);
                    w32(e, c.crc);
                    w32(e, c.csize);
                    w32(e, c.usize);
                    w16(e, nameBytes.length);
                    // The central extra length is always 0, even when the local header has
                    // alignment padding; Reader.dataStart reads the local length, so it still
                    // finds the data.
                    w16(e, 0);                          // extra
                    w16(e, 0);                          // comment
                    w16(e, 0);                          // disk
                    w16(e, 0);
                    w32(e, 0);                          // ext attr
                    w32(e, c.localOffset);
                    e.write(nameBytes);
                    byte[] b = e.toByteArray();
                    out.write(b);
                    cdSize += b.length;
                }
                ByteArrayOutputStream eocd = new ByteArrayOutputStream(22);
                w32(eocd, 0x06054b50);
                w16(eocd, 0); w16(eocd, 0);
                // w16 keeps only the low 16 bits of the entry count.
                w16(eocd, central.size());
                w16(eocd, central.size());
                w32(eocd, cdSize);
                w32(eocd, cdStart);
                // The comment length is 0, so the end record is the last 22 bytes, where Reader's
                // backward scan finds it first.
                w16(eocd, 0);
                out.write(eocd.toByteArray());
            } finally {
                // The file is closed even if writing the directory fails.
                out.close();
            }
        }

        private static final class Cd {
            /**
             * Keeps each entry's header values until close writes the central directory.
             */
            String name; int method; long crc, csize, usize, localOffset;
        }
    }

    /* ===================== 基础 IO ===================== */

    private static int u32(byte[] b, int p) {
        // Assembles four bytes little-endian into a signed int; matching against a constant below
        // 2^31 works without masking.
        return (b[p] & 0xff) | ((b[p + 1] & 0xff) << 8)
                | ((b[p + 2] & 0xff) << 16) | ((b[p + 3] & 0xff) << 24);
    }
    // ZIP 字段为小端序
    private static int readU16(RandomAccessFile f) throws IOException { return Short.reverseBytes(f.readShort()) & 0xFFFF; }
    /**
     * RandomAccessFile reads big-endian, so the bytes are reversed and then masked to an unsigned
     * value.
     */
    private static long readU32(RandomAccessFile f) throws IOException { return Integer.reverseBytes(f.readInt()) & 0xFFFFFFFFL; }
    /**
     * Writes the low byte first, which is little-endian.
     */
    private static void w16(ByteArrayOutputStream b, int v) { b.write(v & 0xFF); b.write((v >> 8) & 0xFF); }
    /**
     * Takes a long so unsigned 32-bit values such as CRCs at or above 2^31 can be passed without a
     * sign problem.
     */
    private static void w32(ByteArrayOutputStream b, long v) {
        b.write((int) (v & 0xFF));
        b.write((int) ((v >> 8) & 0xFF));
        b.write((int) ((v >> 16) & 0xFF));
        b.write((int) ((v >> 24) & 0xFF));
    }
}
