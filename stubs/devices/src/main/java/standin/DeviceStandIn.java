// Stand-in for a telescope's devices as the program (CFM) reaches them, in one of two modes:
//  network: a WiFi module of type AMW007 on 127.0.0.1 - TCP 3000 text commands ("version",
//           "ota -b <v>"), TCP 2000 carrying AUX and Plus frames to its AUX bus, a UDP
//           announcement "ZentriOS AMW007 <v> " to port 55555 every 2 s (paused while an OTA
//           update runs) - with a NexStar+ hand controller (AUX 0x0D) and a mount (AUX 0x10,
//           model 0x16 Evolution) on the bus; the module's pass-through engine at AUX 0x00 acks
//           the bridge baud command 0x51.
//  serial:  a NexStar+ hand controller running its boot loader, connected directly through one
//           end of a socat pty pair; it answers Plus boot-loader requests itself and runs the
//           pass-through engine (02 08 starts it, TCEL baud 20 00 00 + rate acked, rate 0 ends
//           it) to the bus behind it, which holds the mount only.
// Device state is global and kept across connections; it prints each step.
// Usage: standin.DeviceStandIn network|serial <path> [--wifi 2.1.3] [--hc-app 5.30.4200]
//        [--hc-boot 3.1.0] [--mount-app 7.11.5123] [--mount-boot 3.1.0] [--mount-model 0x16]
//        [--ota-seconds 20] [--host 127.0.0.1]
package standin;

import version.PlusVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceStandIn {

    /** Where the stand-in prints its steps. */
    interface Log {
        void say(String s);
    }

    static final Log OUT = s -> {
        synchronized (System.out) {
            System.out.println(LocalTime.now() + "  " + s);
        }
    };

    private final List<BusDevice> bus;
    private final boolean pte;          // the WiFi module's pass-through engine at AUX address 0
    private BusDevice bootTarget;       // the bus device whose boot loader takes Plus frames
    private volatile String wifiVersion;
    private volatile boolean otaRunning;

    private DeviceStandIn(List<BusDevice> bus, boolean pte, String wifiVersion) {
        this.bus = bus;
        this.pte = pte;
        this.wifiVersion = wifiVersion;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || !(args[0].equals("network") || args[0].equals("serial") && args.length > 1)) {
            System.err.println("usage: DeviceStandIn network|serial <pty path> [--wifi 2.1.3] [--hc-app 5.30.4200]"
                    + " [--hc-boot 3.1.0] [--mount-app 7.11.5123] [--mount-boot 3.1.0] [--mount-model 0x16]"
                    + " [--ota-seconds 20] [--host 127.0.0.1]");
            System.exit(2);
        }
        boolean network = args[0].equals("network");
        Map<String, String> options = new HashMap<>(Map.of("wifi", "2.1.3", "hc-app", "5.30.4200", "hc-boot", "3.1.0",
                "mount-app", "7.11.5123", "mount-boot", "3.1.0", "mount-model", "0x16", "ota-seconds", "20",
                "host", "127.0.0.1"));
        for (int i = network ? 1 : 2; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--") || !options.containsKey(args[i].substring(2)))
                throw new IllegalArgumentException("unknown option " + args[i]);
            options.put(args[i].substring(2), args[i + 1]);
        }
        BusDevice hc = new BusDevice("HC 0x0D", 0x0D, 5, 0x11, version(options.get("hc-app")),
                version(options.get("hc-boot")), !network, OUT);
        // text database info: byte 3 is the installed language (0x01 English, an alphabet language)
        hc.write(0x120000, new byte[]{'T', 'X', 'T', 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, 16);
        BusDevice mount = new BusDevice("mount 0x10", 0x10, Integer.decode(options.get("mount-model")), 0x10,
                version(options.get("mount-app")), version(options.get("mount-boot")), false, OUT);
        OUT.say(String.format("HC 0x0D: app %s, boot %s, flash, GEM, English", BusDevice.v(hc.app),
                BusDevice.v(hc.boot)));
        OUT.say(String.format("mount 0x10: model 0x%02X, app %s, boot %s", mount.model, BusDevice.v(mount.app),
                BusDevice.v(mount.boot)));
        if (network) {
            DeviceStandIn s = new DeviceStandIn(List.of(hc, mount), true, options.get("wifi"));
            OUT.say("WiFi module AMW007 " + s.wifiVersion);
            s.runNetwork(InetAddress.getByName(options.get("host")), Integer.parseInt(options.get("ota-seconds")));
        } else {
            new DeviceStandIn(List.of(mount), false, null).runSerial(Path.of(args[1]), hc);
        }
    }

    private static int version(String s) {
        String[] p = s.split("\\.");
        return new PlusVersion(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])).asInt();
    }

    // ---------------------------------------------------------------- the AUX bus

    /** Puts a frame on the bus; returns the reply frame or null (silence). */
    synchronized byte[] onBus(Frame f) {
        if (f.aux) {
            if (f.dst == 0 && pte) {
                if (f.type != 0x51) return null;
                int baud = f.params.length >= 4 ? java.nio.ByteBuffer.wrap(f.params).getInt() : -1;
                OUT.say("pass-through engine: bridge baud " + baud + ": acknowledged");
                return Frame.aux(0x00, f.src, 0x51);
            }
            for (BusDevice d : bus) {
                if (d.address != f.dst) continue;
                byte[] reply = d.aux(f);
                if (d.inBoot) bootTarget = d;
                return reply;
            }
            OUT.say(String.format("AUX address 0x%02X is not played: silence", f.dst));
            return null;
        }
        if (bootTarget == null || !bootTarget.inBoot) {
            bootTarget = bus.stream().filter(d -> d.inBoot).findFirst().orElse(null);
        }
        if (bootTarget == null) {
            OUT.say("no boot loader on the bus takes " + f + ": silence");
            return null;
        }
        return bootTarget.plus(f);
    }

    // ---------------------------------------------------------------- network mode

    private void runNetwork(InetAddress host, int otaSeconds) throws IOException {
        ServerSocket data = listen(host, 2000);
        ServerSocket command = listen(host, 3000);
        OUT.say("listening on " + host.getHostAddress() + " TCP 2000 (data) and 3000 (commands)");
        thread("accept-2000", () -> accept(data, this::dataConnection));
        thread("accept-3000", () -> accept(command, c -> commandConnection(c, otaSeconds)));
        try (DatagramSocket udp = new DatagramSocket()) {
            while (true) {
                if (!otaRunning) {
                    byte[] b = ("ZentriOS AMW007 " + wifiVersion + " ").getBytes(StandardCharsets.US_ASCII);
                    udp.send(new DatagramPacket(b, b.length, host, 55555));
                }
                sleep(2000);
            }
        }
    }

    private static ServerSocket listen(InetAddress host, int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(host, port), 50);
        return server;
    }

    interface Handler {
        void run(Socket s) throws IOException;
    }

    private static void accept(ServerSocket server, Handler handler) {
        while (true) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                thread("conn", () -> {
                    String who = "[" + server.getLocalPort() + "] ";
                    OUT.say(who + "connection from " + s.getRemoteSocketAddress());
                    try (s) {
                        handler.run(s);
                    } catch (IOException e) {
                        OUT.say(who + e);
                    }
                    OUT.say(who + "connection closed by the program");
                });
            } catch (IOException e) {
                OUT.say("accept: " + e);
                sleep(1000);
            }
        }
    }

    /** TCP 2000: frames to and from the AUX bus; never echoes, never speaks first. */
    private void dataConnection(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        Frame.Reader reader = new Frame.Reader();
        Log log = m -> OUT.say("[2000] " + m);
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) >= 0; ) {
            for (Frame f : reader.feed(b, n, log)) {
                log.say("received " + f);
                byte[] reply = onBus(f);
                if (reply != null) send(out, reply, log);
            }
        }
        reader.flush(log);
    }

    /** TCP 3000: the module's text commands. */
    private void commandConnection(Socket s, int otaSeconds) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) >= 0; ) {
            if (c != '\r' && c != '\n') {
                line.append((char) c);
                continue;
            }
            String cmd = line.toString().trim();
            line.setLength(0);
            if (cmd.isEmpty()) continue;
            Matcher ota = Pattern.compile("ota -b (\\d+(\\.\\d+){1,3})").matcher(cmd);
            if (cmd.equals("version")) {
                String reply = "AMW007 " + wifiVersion + " ZentriOS\r\n";
                OUT.say("[3000] command \"version\": answers " + reply.trim());
                synchronized (out) {
                    out.write(reply.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            } else if (ota.matches() && !otaRunning) {
                String target = ota.group(1);
                otaRunning = true;
                OUT.say("[3000] command \"" + cmd + "\": OTA update to " + target + " starts, announcement"
                        + " paused for " + otaSeconds + " s (no reply)");
                thread("ota", () -> {
                    sleep(otaSeconds * 1000L);
                    wifiVersion = target;
                    OUT.say("WiFi module AMW007 now at version " + target + ", announces \"ZentriOS AMW007 "
                            + target + " \" on UDP 55555");
                    otaRunning = false;
                });
            } else {
                OUT.say("[3000] command \"" + cmd + "\": ignored");
            }
        }
    }

    // ---------------------------------------------------------------- serial mode

    private boolean passThrough;

    private void runSerial(Path path, BusDevice hc) {
        while (true) {
            if (!Files.exists(path)) {
                OUT.say(path + " does not exist (start socat first); waiting");
                while (!Files.exists(path)) sleep(1000);
            }
            try (RandomAccessFile port = new RandomAccessFile(path.toFile(), "rw")) {
                OUT.say("serial: HC on " + path.toRealPath() + ", its boot loader is running");
                Frame.Reader reader = new Frame.Reader();
                Log log = m -> OUT.say("[serial] " + m);
                OutputStream out = new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        port.write(b);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        port.write(b, off, len);
                    }
                };
                byte[] b = new byte[8192];
                for (int n; (n = port.read(b)) >= 0; ) {
                    for (Frame f : reader.feed(b, n, log)) {
                        log.say("received " + f);
                        byte[] reply = onSerial(f, hc);
                        if (reply != null) send(out, reply, log);
                    }
                }
                OUT.say("serial: end of input on " + path);
            } catch (IOException e) {
                OUT.say("serial: " + e);
            }
            sleep(1000);
        }
    }

    /** The directly connected HC: its own boot loader, or its pass-through engine to the bus. */
    private byte[] onSerial(Frame f, BusDevice hc) {
        if (!f.aux && f.type == 0x20 && f.params.length >= 6) {
            int rate = Frame.le(f.params, 2, 4);
            if (rate == 0) {
                OUT.say("HC pass-through engine: baud 0: acknowledged, pass-through " + (passThrough ? "ends" : "was off"));
                passThrough = false;
            } else {
                OUT.say("HC pass-through engine: baud " + rate + ": acknowledged");
            }
            return Frame.plus((byte) 0x06);
        }
        if (passThrough) {
            OUT.say("HC passes on to the bus: " + f);
            return onBus(f);
        }
        if (f.aux) {
            OUT.say("HC boot loader does not take AUX frames: ignored");
            return null;
        }
        if (f.type == 0x02 && f.params.length >= 5 && f.params[0] == 0x08) {
            passThrough = true;
            OUT.say("HC pass-through start at " + Frame.le(f.params, 1, 4) + " baud: acknowledged, frames go to"
                    + " the bus from now on");
            return Frame.plus((byte) 0x06);
        }
        return hc.plus(f);
    }

    // ---------------------------------------------------------------- helpers

    private static void send(OutputStream out, byte[] reply, Log log) throws IOException {
        synchronized (out) {
            out.write(reply);  // one frame per write
            out.flush();
        }
        log.say("sent " + Frame.hex(reply));
        sleep(5);
    }

    private static void thread(String name, Runnable r) {
        new Thread(r, name).start();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
