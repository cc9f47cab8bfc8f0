// Stand-in for one telescope device with a Plus boot loader (a NexStar+ hand controller or a
// mount's motor controller): its AUX application answers (version, model, boot start) and its
// boot loader (version, boot info, serialization, block info, read, program, erase, data packets,
// execute, reset). State: versions, boot mode, serialization, sparse flash memory (erased = FF),
// the running read/program operation and the last reply (resent on the program's 08 00 n).
// After a completed programming the written data is searched for the sample packages' markers
// "APP_VERSION=x.y.z;" and "BOOT_VERSION=x.y.z;"; the device adopts them on reset (09) (the boot
// version already on execute, 02 07), and prints its new versions. It prints the name each package
// carries; after APP_AAM or APP_GEM its app info (0x8000, byte 13) reads as that application.
package standin;

import version.PlusVersion;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BusDevice {

    static final int INFO_BLOCK = 0x8000;  // 32 bytes: byte 10 flash/ROM, 12 platform, 13 model
    private static final Pattern MARKER = Pattern.compile("(APP|BOOT)_VERSION=(\\d+)\\.(\\d+)\\.(\\d+);");
    private static final Pattern NAME = Pattern.compile("sample package (\\S+)");
    private static final String[] VARIANTS = {"AAM", "GEM"};  // app info byte 13: 4 AAM, 5 GEM

    final String name;
    final int address;
    final int model;
    final boolean stayInBoot;  // a directly connected HC: its boot loader answers after a reset too
    private final DeviceStandIn.Log log;
    int app, boot;             // packed versions major<<24 | minor<<16 | build
    boolean inBoot;
    private boolean serialized;
    private final Map<Integer, byte[]> pages = new HashMap<>();
    private int progStart, progLength, received, nextPacket;
    private boolean programming;
    private int readAddress, readLength = -1;
    private int pendingApp, pendingBoot, pendingVariant;
    private byte[] lastReply;

    BusDevice(String name, int address, int model, int platform, int app, int boot, boolean stayInBoot,
              DeviceStandIn.Log log) {
        this.name = name;
        this.address = address;
        this.model = model;
        this.app = app;
        this.boot = boot;
        this.stayInBoot = stayInBoot;
        this.inBoot = stayInBoot;
        this.log = log;
        byte[] info = new byte[32];
        info[10] = 0x01;  // flash, not ROM (0x14)
        info[12] = (byte) platform;
        info[13] = (byte) model;
        write(INFO_BLOCK, info, 0, info.length);
    }

    // ---------------------------------------------------------------- AUX application

    /** Reply frame to an AUX frame addressed to this device, or null. */
    byte[] aux(Frame f) {
        if (f.type == 0x8A) {
            say(inBoot ? "boot start (0x8A) again: stays in its boot loader"
                    : "boot start (0x8A): enters its boot loader, speaks Plus frames now");
            inBoot = true;
            serialized = false;
            return null;
        }
        if (inBoot) {
            say("is in its boot loader: AUX command " + String.format("%02X", f.type) + " not answered");
            return null;
        }
        switch (f.type) {
            case 0xFE:
                say("AUX get version: answers " + v(app));
                return Frame.aux(address, f.src, 0xFE, ByteBuffer.allocate(4).putInt(app).array());
            case 0x05:
                say(String.format("AUX get model: answers 0x%02X", model));
                return Frame.aux(address, f.src, 0x05, (byte) model);
            case 0xEF:
                say("AUX set hard switch " + Frame.hex(f.params) + ": acknowledged");
                return Frame.aux(address, f.src, 0xEF);
            default:
                say(String.format("AUX command %02X not played: no answer", f.type));
                return null;
        }
    }

    // ---------------------------------------------------------------- Plus boot loader

    /** Reply frame to a Plus frame, or null for no reply. */
    byte[] plus(Frame f) {
        byte[] p = f.params;
        switch (f.type) {
            case 0x02:
                return request(p);
            case 0x04: {
                readAddress = Frame.le(p, 0, 4);
                readLength = Frame.le(p, 4, 2);
                say(String.format("read 0x%X, %d bytes: echoes the request", readAddress, readLength));
                return remember(f.bytes.clone());
            }
            case 0x05:
                progStart = Frame.le(p, 0, 4);
                progLength = Frame.le(p, 4, 4);
                programming = true;
                received = 0;
                nextPacket = 0;
                say(String.format("program start at 0x%X, %d bytes: echoes the request", progStart, progLength));
                return remember(f.bytes.clone());
            case 0x06:
                if (p.length < 2) {
                    say("sync (06) from the program: ignored");
                    return null;
                }
                if (!programming) return ignored(f, "erase without program start");
                for (int a = progStart; a < progStart + progLength; a++) put(a, 0xFF);
                received = 0;
                nextPacket = 0;
                say(String.format("erase 0x%X..0x%X: done, asks for packet #0", progStart, progStart + progLength - 1));
                return remember(requestPacket(0));
            case 0x01:
                return data(p);
            case 0x08:
                if (p.length >= 1 && p[0] == 0 && lastReply != null) {
                    say("program asks for a retransmission: resends " + Frame.hex(lastReply));
                    return lastReply;
                }
                return ignored(f, "error report");
            case 0x09:
                reset(p.length > 0 ? p[0] & 0xFF : 0);
                return null;
            default:
                return ignored(f, "unknown type");
        }
    }

    private byte[] request(byte[] p) {
        int code = p.length > 0 ? p[0] & 0xFF : -1;
        switch (code) {
            case 0x01:
                if (readLength < 0) return ignored(null, "request data without a read");
                byte[] out = new byte[readLength + 1];
                out[0] = 0x01;
                for (int k = 0; k < readLength; k++) out[k + 1] = (byte) get(readAddress + k);
                say(String.format("request data: sends %d bytes from 0x%X", readLength, readAddress));
                readLength = -1;
                return remember(Frame.plus(out));
            case 0x02:
                say("request version: answers boot version " + v(boot));
                return remember(Frame.plus(le(0x01, boot, 4)));
            case 0x03:
                say("request block info: min write 8, erase block 0x800, max data 128");
                ByteBuffer bi = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
                bi.put((byte) 0x01).putShort((short) 8).putInt(0x800).putShort((short) 128);
                return remember(Frame.plus(bi.array()));
            case 0x07:
                int exec = p.length >= 5 ? Frame.le(p, 1, 4) : 0;
                say(String.format("execute at 0x%X (code 0x%02X): its boot loader restarts, serialization off",
                        exec, p.length >= 6 ? p[5] & 0xFF : 0));
                serialized = false;
                adopt(false);
                return null;
            case 0x09:
                byte[] info = new byte[33];
                info[0] = 0x01;
                for (int k = 0; k < 32; k++) info[k + 1] = (byte) get(INFO_BLOCK + k);
                say(String.format("request boot info: platform 0x%02X, model 0x%02X", info[13], info[14]));
                return remember(Frame.plus(info));
            case 0x0A:
                serialized = p.length > 1 && p[1] != 0;
                say("serialization " + (serialized ? "on" : "off") + ": acknowledged");
                return remember(Frame.plus((byte) 0x06));
            default:
                return ignored(null, "request " + Frame.hex(p));
        }
    }

    private byte[] data(byte[] p) {
        if (!programming) return ignored(null, "data packet outside a programming");
        int off = 0;
        if (serialized) {
            int number = Frame.le(p, 0, 2);
            if (number != nextPacket) {
                say("data packet #" + number + " is not the expected #" + nextPacket + ": asks again");
                return remember(requestPacket(nextPacket));
            }
            off = 2;
        }
        int count = p.length - off;
        write(progStart + received, p, off, count);
        received += count;
        say(String.format("data packet #%d: %d bytes at 0x%X (%d of %d)", nextPacket, count,
                progStart + received - count, received, progLength));
        nextPacket++;
        if (received < progLength) return remember(requestPacket(nextPacket));
        programming = false;
        findMarkers();
        say("programming complete: acknowledges");
        return remember(Frame.plus((byte) 0x06));
    }

    private void reset(int code) {
        say(String.format("reset (code 0x%02X)", code));
        serialized = false;
        programming = false;
        readLength = -1;
        adopt(true);
        inBoot = stayInBoot;
        say(inBoot ? "restarts into its boot loader" : "runs its application, answers AUX commands again");
    }

    private byte[] requestPacket(int number) {
        return Frame.plus((byte) 0x02, (byte) 0x01, (byte) number, (byte) (number >> 8));
    }

    private void findMarkers() {
        byte[] b = new byte[progLength];
        for (int k = 0; k < progLength; k++) b[k] = (byte) get(progStart + k);
        String text = new String(b, StandardCharsets.ISO_8859_1);
        Matcher n = NAME.matcher(text);
        if (n.find()) {
            say("takes package " + n.group(1));
            int variant = java.util.Arrays.asList(VARIANTS).indexOf(n.group(1).replace("APP_", ""));
            if (variant >= 0) pendingVariant = 4 + variant;
        }
        Matcher m = MARKER.matcher(text);
        while (m.find()) {
            int version = new PlusVersion(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                    Integer.parseInt(m.group(4))).asInt();
            if (m.group(1).equals("APP")) pendingApp = version;
            else pendingBoot = version;
            say("package carries " + m.group(1).toLowerCase() + " version " + v(version) + " (taken on restart)");
        }
    }

    private void adopt(boolean application) {
        if (pendingBoot != 0 && pendingBoot != boot) {
            boot = pendingBoot;
            say("now at boot version " + v(boot));
        }
        pendingBoot = 0;
        if (application && pendingApp != 0) {
            if (pendingApp != app) {
                app = pendingApp;
                say("now at app version " + v(app));
            }
            pendingApp = 0;
        }
        if (application && pendingVariant != 0) {
            if (pendingVariant != get(INFO_BLOCK + 13)) {
                put(INFO_BLOCK + 13, pendingVariant);
                say("now runs the " + VARIANTS[pendingVariant - 4] + " application");
            }
            pendingVariant = 0;
        }
    }

    // ---------------------------------------------------------------- memory and helpers

    int get(int a) {
        byte[] page = pages.get(a >>> 12);
        return page == null ? 0xFF : page[a & 0xFFF] & 0xFF;
    }

    void put(int a, int value) {
        pages.computeIfAbsent(a >>> 12, k -> {
            byte[] page = new byte[4096];
            java.util.Arrays.fill(page, (byte) 0xFF);
            return page;
        })[a & 0xFFF] = (byte) value;
    }

    void write(int a, byte[] b, int from, int len) {
        for (int k = 0; k < len; k++) put(a + k, b[from + k]);
    }

    private byte[] remember(byte[] reply) {
        lastReply = reply;
        return reply;
    }

    private byte[] ignored(Frame f, String why) {
        say("ignored (" + why + ")" + (f == null ? "" : ": " + f));
        return null;
    }

    private static byte[] le(int type, int value, int len) {
        byte[] b = new byte[len + 1];
        b[0] = (byte) type;
        for (int k = 0; k < len; k++) b[k + 1] = (byte) (value >> 8 * k);
        return b;
    }

    static String v(int packed) {
        return new PlusVersion(packed).toString();
    }

    private void say(String s) {
        log.say(name + " " + s);
    }
}
