// Stands for the emulator's adbd: the ADB protocol on 127.0.0.1:5555 with no authentication, its shell
// running as this user (root in the tests). OPEN "shell,v2,raw:<cmd>" runs the command with sh and sends
// its stdout, stderr and exit code back as shell-v2 packets. Run from the project root: java stubs/Adbd.java
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public class Adbd {
    static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;

    public static void main(String[] a) throws Exception {
        ServerSocket ss = new ServerSocket(5555, 50, InetAddress.getByName("127.0.0.1"));
        while (true) {
            Socket s = ss.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    /** One connection: messages in, a shell per OPEN. */
    static void serve(Socket s) {
        Map<Integer, Semaphore> acks = new ConcurrentHashMap<>();
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            for (int next = 1; ; ) {
                byte[] h = new byte[24];
                in.readFully(h);
                ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
                int cmd = b.getInt(), arg0 = b.getInt(), arg1 = b.getInt();
                byte[] data = new byte[b.getInt()];
                in.readFully(data);
                if (cmd == CNXN) send(out, CNXN, 0x01000001, 256 * 1024, "device::features=shell_v2,cmd".getBytes(StandardCharsets.UTF_8));
                else if (cmd == OPEN) {
                    String svc = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                    int local = next++;
                    if (!svc.startsWith("shell,v2,raw:")) { send(out, CLSE, 0, arg0, new byte[0]); continue; }
                    Semaphore ack = new Semaphore(0);
                    acks.put(local, ack);
                    send(out, OKAY, local, arg0, new byte[0]);
                    new Thread(() -> shell(out, local, arg0, ack, svc.substring(13))).start();
                } else if (cmd == OKAY) { Semaphore ack = acks.get(arg1); if (ack != null) ack.release(); }
                else if (cmd == WRTE) send(out, OKAY, arg1, arg0, new byte[0]);   // stdin is not used
                else if (cmd == CLSE) acks.remove(arg1);
            }
        } catch (IOException e) { /* the client went away */ }
    }

    /** Runs cmd; each WRTE waits for the client's OKAY of the one before. */
    static void shell(OutputStream out, int local, int remote, Semaphore ack, String cmd) {
        try {
            Process p = new ProcessBuilder("sh", "-c", cmd).start();
            p.getOutputStream().close();
            Thread err = new Thread(() -> pump(out, local, remote, ack, p.getErrorStream(), 2));
            err.start();
            pump(out, local, remote, ack, p.getInputStream(), 1);
            err.join();
            packet(out, local, remote, ack, 3, new byte[]{(byte) p.waitFor()}, 1);
            send(out, CLSE, local, remote, new byte[0]);
        } catch (Exception e) { /* the connection is gone */ }
    }

    static void pump(OutputStream out, int local, int remote, Semaphore ack, InputStream in, int id) {
        try {
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) packet(out, local, remote, ack, id, buf, n);
        } catch (Exception e) { /* closed */ }
    }

    /** A shell-v2 packet: id, length (LE), payload, in one WRTE. */
    static void packet(OutputStream out, int local, int remote, Semaphore ack, int id, byte[] data, int n) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(5 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) id).putInt(n).put(data, 0, n);
        synchronized (ack) {
            send(out, WRTE, local, remote, b.array());
            ack.acquire();
        }
    }

    static void send(OutputStream out, int cmd, int arg0, int arg1, byte[] data) throws IOException {
        int sum = 0;
        for (byte x : data) sum += x & 0xFF;
        ByteBuffer b = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~cmd).put(data);
        synchronized (out) { out.write(b.array()); out.flush(); }
    }
}
