/*
 * Stand-in for the NG agent, the VPN client that AvConnect starts: not the real client. It opens
 * no tunnel; it logs its command line, refuses an empty -t credential, and serves the control port
 * that LinuxNGJImpl joins: the connect message, then `stat` and `rip` answered from its own state,
 * each answer ending with the prompt.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Agent {
    static final File RUN_DIR = new File("/var/run/Renrivio");
    static final String PROMPT = "CONNECT CMD>";

    static String server = "";
    static String confDir = ".";
    static int mode = 0;

    public static void main(String[] args) throws Exception {
        log("AvConnect " + String.join(" ", args));
        String credential = "";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-t") && i + 1 < args.length) {
                credential = args[++i];
            } else if (args[i].startsWith("--avconf-dir=")) {
                confDir = args[i].substring("--avconf-dir=".length());
            } else if (args[i].equals("--use-proxy")) {
                mode = 1;
            } else if (args[i].startsWith("--pac-proxy=")) {
                mode = 2;
            }
        }
        server = args.length > 0 ? args[args.length - 1] : "";
        if (credential.isEmpty()) {
            log("authentication failed: no credential given with -t");
            System.exit(1);
        }
        ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        write("AvConnect.pid", String.valueOf(ProcessHandle.current().pid()));
        write("AvConnect.sock", String.valueOf(listener.getLocalPort()));
        log("control port " + listener.getLocalPort());
        while (true) {
            final Socket client = listener.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    /** One control connection: the connect message, then an answer and the prompt a command. */
    static void serve(Socket client) {
        long connectedAt = System.currentTimeMillis();
        long bytesIn = 0;
        long bytesOut = 0;
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String reply = "VPN connection established to " + server + "\n" + PROMPT;
            StringBuilder line = new StringBuilder();
            while (true) {
                byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                out.write(data);
                out.flush();
                bytesOut += data.length;
                line.setLength(0);
                int c;
                while ((c = in.read()) != -1 && c != '\n') {
                    bytesIn++;
                    line.append((char) c);
                }
                if (c == -1) {
                    return;
                }
                bytesIn++;
                String command = line.toString().trim();
                if (command.equals("stat")) {
                    reply = s.getLocalAddress().getHostAddress() + "####" + mode + "####" + server + "####"
                            + (System.currentTimeMillis() - connectedAt) / 1000 + "####" + bytesIn + "####"
                            + bytesOut + "\n" + PROMPT;
                } else if (command.equals("rip")) {
                    File pac = new File(confDir, ".AvConnect.pac");
                    reply = (pac.exists() ? pac.getPath() : "none") + "\n" + PROMPT;
                } else {
                    reply = "unknown command: " + command + "\n" + PROMPT;
                }
            }
        } catch (IOException e) {
            log("control connection closed: " + e);
        }
    }

    static void write(String name, String text) throws IOException {
        try (FileWriter w = new FileWriter(new File(RUN_DIR, name))) {
            w.write(text);
        }
    }

    static synchronized void log(String text) {
        try (FileWriter w = new FileWriter(new File(RUN_DIR, "AvConnect.log"), true)) {
            w.write(text + "\n");
        } catch (IOException e) {
            System.err.println(text);
        }
    }
}
