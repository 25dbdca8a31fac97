// Stands for the relay server (game.example) and the update server (updates.example): HTTPS on 443.
// GET /sc33ad/<file> serves <dir>/<file>; PUT stores it (the PC collector's push of status.json);
// POST /sc33ad/cmd appends the command as a line to <dir>/cmds, where the collector pulls it from.
// Run from the project root: java stubs/Relay.java <dir> <keystore>   (keystore password changeit)
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Relay {
    public static void main(String[] a) throws Exception {
        Path dir = Path.of(a[0]);
        char[] pw = "changeit".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(a[1]), pw), pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/sc33ad/", x -> {
            String name = x.getRequestURI().getPath().substring("/sc33ad/".length());
            Path f = dir.resolve(name);
            byte[] out = null;
            int code = 200;
            try {
                String m = x.getRequestMethod();
                if (m.equals("GET")) { if (Files.isRegularFile(f)) out = Files.readAllBytes(f); else code = 404; }
                else if (m.equals("PUT")) Files.write(f, x.getRequestBody().readAllBytes());
                else if (m.equals("POST") && name.equals("cmd"))
                    Files.writeString(dir.resolve("cmds"), new String(x.getRequestBody().readAllBytes(), "UTF-8").trim() + "\n",
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                else code = 405;
            } catch (IOException e) { code = 500; }
            x.sendResponseHeaders(code, out == null ? -1 : out.length);
            if (out != null) x.getResponseBody().write(out);
            x.close();
        });
        s.start();
    }
}
