package cn.belvivia.sc33ad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the stand-ins of stubs/ for tests, and waits on the main looper. */
final class StandIns {
    static final String GAME = "com.survive33.game";
    static final File APK = new File("/data/app/" + GAME + "/base.apk");
    static final File FILES = new File("/data/data/" + GAME + "/files");

    /** The game installed (any zip as base.apk) and running: its status file appears. */
    static Process game() throws Exception {
        installApk(new byte[]{'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        Process p = java("Game.java", GAME);
        File st = new File(FILES, "sc33_daily.json");
        if (!waitFor(() -> st.length() > 0)) throw new IllegalStateException("game stand-in did not start");
        return p;
    }

    static void installApk(byte[] zip) throws Exception {
        APK.getParentFile().mkdirs();
        Files.write(APK.toPath(), zip);
    }

    /** The relay on 443 serving dir (game.example and updates.example through stubs/hosts). */
    static Process relay(File dir) throws Exception {
        Process p = java("Relay.java", dir.getPath(), System.getProperty("javax.net.ssl.trustStore"));
        if (!waitFor(() -> { try (Socket s = new Socket("127.0.0.1", 443)) { return true; } catch (Exception e) { return false; } }))
            throw new IllegalStateException("relay stand-in did not start");
        return p;
    }

    static Process java(String stub, String... args) throws Exception {
        String[] cmd = new String[args.length + 2];
        cmd[0] = System.getProperty("java.home") + "/bin/java"; cmd[1] = "stubs/" + stub;
        System.arraycopy(args, 0, cmd, 2, args.length);
        return new ProcessBuilder(cmd).inheritIO().start();
    }

    /** Removes the game and everything the tests left for it. */
    static void cleanGame(Process... ps) throws Exception {
        for (Process p : ps) if (p != null) { p.destroy(); p.waitFor(); }
        new ProcessBuilder("rm", "-rf", APK.getParent(), FILES.getParent()).start().waitFor();
    }

    /** Runs the main looper, its clock moving with real time, until ok, up to 20 s. */
    static boolean waitFor(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (ok.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return false;
    }
}
