// Stand-in for the update server's firmware packages: writes small sample .cfm files for the
// program's programmers (header FF FF | CRC16 LE over bytes 4..end, by the project's crc.Crc16 |
// minCFMVersion 0.0.1 | start address | image type | reserve bits | payload). Each payload is text
// naming its package ("sample package APP_AAM ...") and, for an application or boot loader, a
// version marker ("APP_VERSION=x.y.z;" or "BOOT_VERSION=x.y.z;") that the device stand-in adopts
// after programming; the BOOT file carries its exec vector at file offset 532.
// Usage: standin.MakePackages [dir, default stubs/server/updates/CFM] [--hc-boot 3.2.0]
//        [--hc-app 5.31.4400] [--mount-app 7.12.100]
//        standin.MakePackages --wifi <version> <folder>   (writes AMW007_APP_<version>.cfm only)
package standin;

import cfm.constant.PlusConstants;
import cfm.constant.PlusConstants.PackageID;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MakePackages {

    static final String[] FOLDERS = {"Plus", "SS", "SSA", "WiFi", "Evolution", "AdvancedVX", "AstroFi", "CGX",
            "CGXL", "SsInterface", "CgxSensors"};

    public static void main(String[] args) throws IOException {
        if (args.length > 0 && args[0].equals("--wifi")) {
            if (args.length < 3) throw new IllegalArgumentException("usage: --wifi <version> <folder>");
            Path dir = Files.createDirectories(Path.of(args[2]));
            write(dir, "AMW007_APP_" + args[1] + ".cfm", 0, 2, 0, payload("AMW007 " + args[1], 200));
            return;
        }
        Map<String, String> options = new HashMap<>(Map.of("hc-boot", "3.2.0", "hc-app", "5.31.4400",
                "mount-app", "7.12.100"));
        Path root = Path.of("stubs/server/updates/CFM");
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--")) {
                root = Path.of(args[i]);
            } else if (options.containsKey(args[i].substring(2)) && i + 1 < args.length) {
                options.put(args[i].substring(2), args[++i]);
            } else {
                throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        for (String folder : FOLDERS) Files.createDirectories(root.resolve(folder));

        Path plus = root.resolve("Plus");
        String boot = options.get("hc-boot");
        byte[] bootPayload = payload("BOOT " + boot + " BOOT_VERSION=" + boot + ";", 584);
        int bootStart = 0x000000;
        int exec = bootStart + 0x10;
        for (int k = 0; k < 4; k++) bootPayload[532 - 16 + k] = (byte) (exec >> 8 * k);
        write(plus, "BOOT_" + boot + ".cfm", bootStart, 1, 1, bootPayload);
        String app = options.get("hc-app");
        for (PackageID variant : new PackageID[]{PackageID.PLUS_GEM, PackageID.PLUS_AAM}) {
            write(plus, variant.dbName + "_" + app + ".cfm", 0x010000, 2, 0,
                    payload(variant.dbName + " " + app + " APP_VERSION=" + app + ";", 500));
        }
        write(plus, "DB_4_1.0.0.cfm", 0x100000, 4, 0, payload("DB_4 1.0.0", 300));
        write(plus, "DB_5_1.0.0.cfm", 0x110000, 5, 0, payload("DB_5 1.0.0", 300));
        // the packages of both language bundles that the program installs, each at its own address
        Set<PackageID> languages = new LinkedHashSet<>(List.of(PlusConstants.ALPHABET_LANGUAGE_BUNDLE));
        languages.addAll(List.of(PlusConstants.ASIAN_LANGUAGE_BUNDLE));
        int start = 0x120000;
        for (PackageID language : languages) {
            byte[] text = payload(language.dbName + " 1.0.0", language.dbName.startsWith("FONT") ? 260 : 300);
            // text database header: byte 3 is its number (PackageID.dbNumber), which the program reads
            if (language.dbName.startsWith("DB_6")) {
                System.arraycopy(new byte[]{'T', 'X', 'T', (byte) language.dbNumber}, 0, text, 0, 4);
            }
            write(plus, language.dbName + "_1.0.0.cfm", start, 6, 0, text);
            start += 0x10000;
        }
        String mount = options.get("mount-app");
        write(root.resolve("Evolution"), "Evolution_APP_" + mount + ".cfm", 0x004000, 2, 0,
                payload("Evolution_APP " + mount + " APP_VERSION=" + mount + ";", 450));

        for (String folder : FOLDERS) {
            Path dir = root.resolve(folder);
            try (var files = Files.list(dir)) {
                if (files.noneMatch(p -> p.toString().endsWith(".cfm"))) {
                    Files.writeString(dir.resolve("README.txt"), "Placeholder so that this package folder exists"
                            + " on the update server stand-in; no packages here." + (folder.equals("WiFi")
                            ? "\nFor a WiFi update test: java ... standin.MakePackages --wifi 2.1.4 <this folder>\n"
                            : "\n"));
                }
            }
        }
    }

    /** Text, then a filler pattern, to the given size. */
    private static byte[] payload(String text, int size) {
        byte[] b = new byte[size];
        byte[] head = ("CFM sample package " + text + " ").getBytes(StandardCharsets.US_ASCII);
        byte[] fill = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < size; i++) b[i] = i < head.length ? head[i] : fill[i % fill.length];
        return b;
    }

    private static void write(Path dir, String name, int start, int imageType, int reserve, byte[] payload)
            throws IOException {
        byte[] f = new byte[16 + payload.length];
        f[0] = (byte) 0xFF;
        f[1] = (byte) 0xFF;
        putLe(f, 4, 0x00000001, 4);  // minCFMVersion 0.0.1
        putLe(f, 8, start, 4);
        putLe(f, 12, imageType, 2);
        putLe(f, 14, reserve, 2);
        System.arraycopy(payload, 0, f, 16, payload.length);
        short crc = Frame.CRC.computeCrc(f, 4, f.length - 4);
        putLe(f, 2, crc, 2);
        Files.write(dir.resolve(name), f);
        System.out.printf("%s: %d bytes, start 0x%06X, image type %d, CRC 0x%04X%n", dir.resolve(name), f.length,
                start, imageType, crc & 0xFFFF);
    }

    private static void putLe(byte[] b, int offset, int value, int len) {
        for (int k = 0; k < len; k++) b[offset + k] = (byte) (value >> 8 * k);
    }
}
