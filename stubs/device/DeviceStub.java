/*
 * DeviceStub: a stand-in for the NVM-4E voice-mail unit, NOT the real device.
 * It speaks over TCP the protocol that VMail.VMail_2 speaks (through VMailCommEth) and keeps
 * all of the unit's state in memory: nothing is recorded, played, dialled or written to flash,
 * and every licence key is refused. JDK only, one file.
 *
 *   java stubs/device/DeviceStub.java [port] [state.properties]    (port defaults to 8722)
 *   tests: DeviceStub stub = DeviceStub.start(0, propsFileOrNull); stub.getPort(); ... stub.close();
 *
 * Listens on 127.0.0.1 only. Every connection has its own auth state; all connections share one
 * state, guarded by the stub's monitor (read the public fields inside synchronized (stub) {...}
 * or through the getters). The optional properties file sets what no command sets, see KEYS.
 */
package device;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.regex.*;

public class DeviceStub implements Closeable {
    public static final int DEFAULT_PORT = 8722, SLOTS = 256, PORTS = 4, MBOX_SIZE = 16,
            PA_CFG_SIZE = 36, PA_HDR_SIZE = 72, SECTOR = 512, FRAG = 64, MAX_VERSION_LEN = 45;
    public static final int OK = 2, AGAIN = 3, NO = 4;
    public static final String DEFAULT_PASSWORD = "nexovm";
    /** Property keys understood in the optional state file (N = slot / report number). */
    public static final List<String> KEYS = List.of("slot.N.total", "slot.N.unread",
            "stats.atendidasPreat", "stats.reatendidasPreat", "stats.atendidasInternas",
            "stats.mensajesRecibidos", "reports.slots", "report.N", "serial", "version",
            "license.mailboxes", "license.seconds", "cpvd");
    private static final Set<Integer> KNOWN = Set.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 15, 16,
            30, 31, 32, 33, 34, 35, 36, 37, 38, 60, 61, 62, 63, 70, 71, 72, 73, 80, 81, 82, 83, 84, 85,
            86, 87, 100, 110, 111, 112, 120, 121, 122, 125, 140, 141);
    private static final Pattern SLOT_KEY = Pattern.compile("slot\\.(\\d+)\\.(total|unread)");
    private static final Pattern REPORT_KEY = Pattern.compile("report\\.(\\d+)");

    // ---------------- state (guarded by this) ----------------
    /** MBoxConfig bytes per slot (byte 0 is answered as the slot number; all zero = unconfigured). */
    public final byte[][] mbox = new byte[SLOTS][MBOX_SIZE];
    public final int[] totalMsgs = new int[SLOTS], unreadMsgs = new int[SLOTS];
    public int maxCasillas, maxMsgPorCasilla, maxDuracionSect;      // VM limits (34/35)
    public int licenseMailboxes; public long licenseSeconds;         // licence (38)
    public final Map<Integer, byte[]> paConfigs = new HashMap<>();  // key: PA number, 36 bytes
    public final Map<Integer, byte[]> paHeaders = new HashMap<>();  // key: paKey(pa,msg), 72 bytes
    public final Map<Integer, byte[]> paAudio = new HashMap<>();    // key: paKey(pa,msg), raw audio
    public boolean ivrMode;                                          // 85: false multi-company, true IVR
    public byte[] paImage;                                           // last writePAMsgs (5) image, null if none
    public int holdOnAudio;
    public String password;
    public byte[] ip, mask, gateway;
    public boolean ethernetEnabled;
    public byte[] gains = new byte[8];                               // FXOGains layout
    public final int[] portStatus = new int[PORTS], portMbox = new int[PORTS];
    public final long[] portSince = new long[PORTS];                 // System.currentTimeMillis() of last change
    public long clockOffsetSeconds;                                  // device clock = local wall clock + this
    public int serial, cpvd, lastAnsweredPort = -1;
    public String version;
    public String[] reports;                                         // null = empty report slot
    public int atendidasPreat, reatendidasPreat, atendidasInternas, mensajesRecibidos;
    public long statsStart;                                          // local seconds, as command 125
    public boolean statsEnabled;
    /** How many times each of these commands was executed. */
    public int stopAllCount, resetCpuCount, eraseAllFlashCount, factoryResetCount, eraseVmCount, erasePaCount;

    private final Properties props = new Properties();
    private final ServerSocket server;
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<>());

    private DeviceStub(int port, String propsFile) throws IOException {
        if (propsFile != null)
            try (Reader r = Files.newBufferedReader(Paths.get(propsFile), StandardCharsets.UTF_8)) { props.load(r); }
        initState();
        applyDataProps();
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
    }

    public static DeviceStub start(int port, String propsFile) throws IOException {
        DeviceStub s = new DeviceStub(port, propsFile);
        Thread t = new Thread(s::acceptLoop, "DeviceStub-accept-" + s.getPort());
        t.setDaemon(true);
        t.start();
        System.out.println("DeviceStub listening on 127.0.0.1:" + s.getPort());
        return s;
    }

    public int getPort() { return server.getLocalPort(); }

    public void close() {
        try { server.close(); } catch (IOException ignored) { }
        synchronized (clients) {
            for (Socket c : clients) try { c.close(); } catch (IOException ignored) { }
            clients.clear();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        DeviceStub s = start(port, args.length > 1 ? args[1] : null);
        while (!s.server.isClosed()) Thread.sleep(1000);
    }

    // ---------------- getters for tests (copies) ----------------
    public static int paKey(int pa, int msg) { return (pa & 0xff) * 256 + (msg & 0xff); }
    public synchronized byte[] getMBoxConfig(int slot) { byte[] b = mbox[slot].clone(); b[0] = (byte) slot; return b; }
    public synchronized int[] getVMLimits() { return new int[] {maxCasillas, maxMsgPorCasilla, maxDuracionSect}; }
    public synchronized byte[] getPAConfig(int pa) { byte[] b = paConfigs.get(pa & 0xff); return b == null ? null : b.clone(); }
    public synchronized byte[] getPAHeader(int pa, int msg) { byte[] b = paHeaders.get(paKey(pa, msg)); return b == null ? null : b.clone(); }
    public synchronized byte[] getPAAudio(int pa, int msg) { byte[] b = paAudio.get(paKey(pa, msg)); return b == null ? null : b.clone(); }
    public synchronized byte[] getPAImage() { return paImage == null ? null : paImage.clone(); }
    public synchronized boolean isIvrMode() { return ivrMode; }
    public synchronized int getHoldOnAudio() { return holdOnAudio; }
    public synchronized String getPassword() { return password; }
    /** ip, mask, gateway as "a.b.c.d". */
    public synchronized String[] getIpConfig() { return new String[] {dotted(ip), dotted(mask), dotted(gateway)}; }
    public synchronized boolean isEthernetEnabled() { return ethernetEnabled; }
    public synchronized byte[] getGains() { return gains.clone(); }
    public synchronized int[] getPortStatuses() { return portStatus.clone(); }
    public synchronized int getTotalMsgs(int slot) { return totalMsgs[slot]; }
    public synchronized String[] getReports() { return reports.clone(); }
    /** Sets a port's status/mailbox as if the unit had changed it (for tests). */
    public synchronized void setPort(int port, int status, int mailbox) {
        portStatus[port] = status; portMbox[port] = mailbox; portSince[port] = System.currentTimeMillis();
    }

    // ---------------- state helpers ----------------
    /** Initial state = factory state: defaults, then the unit-describing properties. */
    private synchronized void initState() {
        password = DEFAULT_PASSWORD;
        maxCasillas = 24; maxMsgPorCasilla = 20; maxDuracionSect = 937;
        licenseMailboxes = intProp("license.mailboxes", 100);
        licenseSeconds = longProp("license.seconds", 36000);
        eraseVm();
        ivrMode = false;
        erasePa();
        ip = new byte[] {(byte) 192, (byte) 168, 1, 50};
        mask = new byte[] {(byte) 255, (byte) 255, (byte) 255, 0};
        gateway = new byte[] {(byte) 192, (byte) 168, 1, 1};
        ethernetEnabled = true;
        gains = new byte[8];
        setPorts(1);
        Arrays.fill(portMbox, 0);
        clockOffsetSeconds = 0;
        serial = intProp("serial", 123);
        version = props.getProperty("version", "NVM-4E stand-in 1.0");
        reports = new String[intProp("reports.slots", 4)];
        resetStats(true);
        cpvd = intProp("cpvd", 0);
        holdOnAudio = 0;
        lastAnsweredPort = -1;
    }

    /** Message counts, stats counters and report texts: only at start (data a factory reset erases). */
    private synchronized void applyDataProps() {
        for (String k : props.stringPropertyNames()) {
            Matcher m;
            String v = props.getProperty(k);
            if ((m = SLOT_KEY.matcher(k)).matches()) {
                int slot = Integer.parseInt(m.group(1));
                if (slot >= SLOTS) { warn(k); continue; }
                (m.group(2).equals("total") ? totalMsgs : unreadMsgs)[slot] = Integer.parseInt(v.trim());
            } else if ((m = REPORT_KEY.matcher(k)).matches()) {
                int n = Integer.parseInt(m.group(1));
                if (n >= reports.length) { warn(k); continue; }
                reports[n] = v.isEmpty() ? null : v;
            } else if (k.startsWith("stats.")) {
                int n = Integer.parseInt(v.trim());
                switch (k) {
                    case "stats.atendidasPreat" -> atendidasPreat = n;
                    case "stats.reatendidasPreat" -> reatendidasPreat = n;
                    case "stats.atendidasInternas" -> atendidasInternas = n;
                    case "stats.mensajesRecibidos" -> mensajesRecibidos = n;
                    default -> warn(k);
                }
            } else if (!KEYS.contains(k)) warn(k);
        }
    }

    private static void warn(String key) { System.err.println("DeviceStub: ignoring property " + key); }
    private int intProp(String k, int def) { return (int) longProp(k, def); }
    private long longProp(String k, long def) { String v = props.getProperty(k); return v == null ? def : Long.parseLong(v.trim()); }

    private void eraseVm() {
        for (byte[] m : mbox) Arrays.fill(m, (byte) 0);
        Arrays.fill(totalMsgs, 0);
        Arrays.fill(unreadMsgs, 0);
    }

    private void erasePa() { paConfigs.clear(); paHeaders.clear(); paAudio.clear(); paImage = null; }

    private void setPorts(int status) {
        Arrays.fill(portStatus, status);
        Arrays.fill(portSince, System.currentTimeMillis());
    }

    private void resetStats(boolean enable) {
        atendidasPreat = reatendidasPreat = atendidasInternas = mensajesRecibidos = 0;
        statsStart = deviceNow();
        statsEnabled = enable;
    }

    /** Local wall-clock seconds since 1970 (what VMail_2.fromUnixTime expects). */
    static long localNow() { long ms = System.currentTimeMillis(); return (ms + TimeZone.getDefault().getOffset(ms)) / 1000; }
    long deviceNow() { return localNow() + clockOffsetSeconds; }

    private boolean setClock(byte[] p) {
        try {
            LocalDateTime t = LocalDateTime.of(u16(p, 0), p[2], p[6], p[8], p[9], p[10]);
            clockOffsetSeconds = t.toEpochSecond(ZoneOffset.UTC) - localNow();
            return true;
        } catch (DateTimeException e) { return false; }
    }

    private boolean allows(long boxes, long msgs, long sectors) {
        return boxes <= licenseMailboxes && boxes * msgs * sectors * SECTOR / 8000 <= licenseSeconds;
    }

    private long usedMsgs() { long n = 0; for (int t : totalMsgs) n += t; return n; }

    // ---------------- networking ----------------
    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "DeviceStub-conn-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) { /* closed */ }
        }
    }

    private void serve(Socket s) {
        try (s) {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            boolean authed = false;
            byte[] h = new byte[4];
            while (true) {
                in.readFully(h);
                int code = h[1] & 0xff, len = u16(h, 2);
                if ((h[0] & 0xff) != 0xA5 || !KNOWN.contains(code) || (!authed && code != 15 && code != 100)) {
                    send(out, status(NO));
                    continue;
                }
                send(out, status(OK));
                byte[] p = new byte[len];
                in.readFully(p);
                if (code == 15) {
                    boolean ok;
                    synchronized (this) { ok = Arrays.equals(Arrays.copyOf(p, 20), padded(password, 20)); }
                    authed = ok;
                    send(out, status(ok ? OK : NO));
                    continue;
                }
                try {
                    command(code, Arrays.copyOf(p, Math.max(len, 80)), in, out);
                } catch (RuntimeException e) {
                    // a command that fails leaves the connection open, as the unit would
                    System.err.println("DeviceStub: command " + code + " failed: " + e);
                }
            }
        } catch (IOException e) {
            // connection closed or broken: this thread ends
        } finally {
            clients.remove(s);
        }
    }

    /** Commands with several exchanges; their I/O happens outside the lock. p is padded with zeros. */
    private void command(int c, byte[] p, DataInputStream in, OutputStream out) throws IOException {
        switch (c) {
            case 0 -> {
                if (p[0] != 0) { send(out, answer(c, p)); return; }
                byte[][] pk = new byte[PORTS][];
                synchronized (this) {
                    long now = System.currentTimeMillis();
                    for (int i = 0; i < PORTS; i++) {
                        pk[i] = data(16);
                        pk[i][4] = (byte) i;
                        put16(pk[i], 8, portStatus[i]);
                        put16(pk[i], 12, portMbox[i]);
                        put32(pk[i], 16, now - portSince[i]);
                    }
                }
                for (byte[] b : pk) send(out, b);
            }
            case 5 -> {
                byte[] raw = new byte[4];
                in.readFully(raw);                           // raw u32 image size, no header
                long size = u32(raw, 0);
                if (size > (64 << 20)) { send(out, status(NO)); return; }
                send(out, status(OK));
                byte[] img = new byte[(int) (size / SECTOR * SECTOR)];
                for (int off = 0; off < img.length; off += SECTOR) {
                    in.readFully(img, off, SECTOR);          // 8 raw chunks of 64 bytes
                    send(out, status(OK));
                }
                synchronized (this) { paImage = img; }
                send(out, status(OK));
            }
            case 33 -> {
                int slot = p[0] & 0xff, n;
                synchronized (this) { n = totalMsgs[slot]; totalMsgs[slot] = 0; unreadMsgs[slot] = 0; }
                for (int i = 0; i < n; i++) send(out, status(AGAIN));
                send(out, status(OK));
            }
            case 35 -> {
                boolean ok;
                synchronized (this) {
                    ok = allows(u32(p, 0), u32(p, 4), u32(p, 8));
                    if (ok) {
                        eraseVm();
                        maxCasillas = (int) u32(p, 0); maxMsgPorCasilla = (int) u32(p, 4); maxDuracionSect = (int) u32(p, 8);
                    }
                }
                send(out, status(ok ? OK : NO));
                if (ok) send(out, status(OK));
            }
            case 80 -> {
                int pa = p[0] & 0xff, msg = p[1] & 0xff;
                long length = u32(p, 2);
                if (length > (64 << 20)) { send(out, status(NO)); return; }
                send(out, status(OK));
                byte[] audio = new byte[(int) (length / SECTOR * SECTOR)];
                for (int off = 0; off < audio.length; off += FRAG) {
                    in.readFully(audio, off, FRAG);
                    send(out, status(OK));
                }
                synchronized (this) { paAudio.put(paKey(pa, msg), audio); }
                send(out, status(OK));
            }
            case 81 -> {
                int n = u16(p, 2);
                if (n == 0 || n > 4096) { send(out, status(NO)); return; }
                send(out, status(OK));
                byte[] hdr = new byte[n];
                in.readFully(hdr);
                synchronized (this) { paHeaders.put(paKey(p[0], p[1]), Arrays.copyOf(hdr, PA_HDR_SIZE)); }
                send(out, status(OK));
            }
            case 86 -> {
                byte[] audio;
                synchronized (this) { audio = paAudio.getOrDefault(paKey(p[0], p[1]), new byte[0]); }
                int sectors = Math.min(audio.length / SECTOR, 0xffff);
                send(out, new byte[] {(byte) sectors, (byte) (sectors >> 8)});
                for (int off = 0; off < sectors * SECTOR; off += FRAG) {
                    if (in.read() < 0) throw new EOFException();   // the client's go-ahead byte (187)
                    send(out, Arrays.copyOfRange(audio, off, off + FRAG));
                }
            }
            case 110 -> {
                String text;
                synchronized (this) { int n = p[0] & 0xff; text = n < reports.length ? reports[n] : null; }
                byte[] t = text == null ? new byte[0] : text.getBytes(StandardCharsets.ISO_8859_1);
                if (t.length > 0xffff - 4) t = Arrays.copyOf(t, 0xffff - 4);
                byte[] b = data(2);
                put16(b, 4, t.length);
                send(out, b);
                if (t.length == 0) return;
                if (in.read() < 0) throw new EOFException();       // the client's go-ahead byte
                b = data(t.length);
                System.arraycopy(t, 0, b, 4, t.length);
                send(out, b);
            }
            default -> send(out, answer(c, p));
        }
    }

    /** Commands with one answer packet, computed under the lock. p is padded with zeros. */
    private synchronized byte[] answer(int c, byte[] p) {
        int a = p[0] & 0xff;
        byte[] b;
        switch (c) {
            case 0: // messages info
                b = data(8); put32(b, 4, (long) maxCasillas * maxMsgPorCasilla); put32(b, 8, usedMsgs()); return b;
            case 1: return status(setClock(p) ? OK : NO);
            case 125: b = new byte[4]; put32(b, 0, deviceNow()); return b;   // raw, no header
            case 2: stopAllCount++; setPorts(6); break;
            case 3: eraseAllFlashCount++; eraseVm(); erasePa(); break;
            case 4: resetCpuCount++; setPorts(1); break;
            case 6: factoryResetCount++; initState(); break;
            case 7: b = data(4); put32(b, 4, serial); return b;
            case 8: gains = Arrays.copyOf(p, 8); break;
            case 9: b = data(8); System.arraycopy(gains, 0, b, 4, 8); return b;
            case 10: {
                byte[] v = version.getBytes(StandardCharsets.ISO_8859_1);
                v = Arrays.copyOf(v, Math.min(v.length, MAX_VERSION_LEN));
                b = data(v.length); System.arraycopy(v, 0, b, 4, v.length); return b;
            }
            case 11: eraseVmCount++; eraseVm(); break;
            case 12: erasePaCount++; erasePa(); break;
            case 16: password = cString(p, 20); break;
            case 30: b = data(MBOX_SIZE); System.arraycopy(mbox[a], 0, b, 4, MBOX_SIZE); b[4] = (byte) a; return b;
            case 31: mbox[a] = Arrays.copyOf(p, MBOX_SIZE); break;
            case 32: b = data(1); b[4] = (byte) Math.min(totalMsgs[a], 255); return b;
            case 36: b = data(1); b[4] = (byte) Math.min(unreadMsgs[a], 255); return b;
            case 34: b = data(12); put32(b, 4, maxCasillas); put32(b, 8, maxMsgPorCasilla); put32(b, 12, maxDuracionSect); return b;
            case 37: return status(allows(u32(p, 0), u32(p, 4), u32(p, 8)) ? OK : AGAIN);
            case 38: b = data(5); put32(b, 4, licenseSeconds); b[8] = (byte) licenseMailboxes; return b;
            case 60: ip = Arrays.copyOfRange(p, 0, 4); mask = Arrays.copyOfRange(p, 4, 8); gateway = Arrays.copyOfRange(p, 8, 12); break;
            case 61:
                b = data(12); System.arraycopy(ip, 0, b, 4, 4); System.arraycopy(mask, 0, b, 8, 4); System.arraycopy(gateway, 0, b, 12, 4);
                return b;
            case 62: ethernetEnabled = a != 0; break;
            case 63: b = data(1); b[4] = (byte) (ethernetEnabled ? 1 : 0); return b;
            case 70: b = data(1); b[4] = 4; return b;
            case 71: b = data(4); put32(b, 4, 11); return b;   // every licence key is invalid here
            case 72: return data(4);                             // result 0
            case 73: return data(0);                             // no licence installed
            case 82: paConfigs.put(a, Arrays.copyOf(p, PA_CFG_SIZE)); break;
            case 83: {
                byte[] cfg = paConfigs.getOrDefault(a, new byte[PA_CFG_SIZE]);
                b = data(PA_CFG_SIZE); System.arraycopy(cfg, 0, b, 4, PA_CFG_SIZE);
                b[4] = (byte) a;
                b[38] = (byte) (ivrMode ? (b[38] | 1) : (b[38] & ~1));   // PATConfig byte 34
                return b;
            }
            case 84: {
                byte[] hdr = paHeaders.getOrDefault(paKey(p[0], p[1]), new byte[PA_HDR_SIZE]);
                b = data(PA_HDR_SIZE); System.arraycopy(hdr, 0, b, 4, PA_HDR_SIZE); return b;
            }
            case 85: erasePa(); ivrMode = a == 1; break;
            case 87: {
                int ext = u16(p, 0);
                for (byte[] m : mbox) if ((m[4] & 0x02) != 0 && u16(m, 2) == ext) return status(OK);
                return status(NO);
            }
            case 100: break;
            case 111: b = data(1); b[4] = (byte) reports.length; return b;
            case 112: Arrays.fill(reports, null); break;
            case 120: holdOnAudio = a; break;
            case 121:
                b = data(16);
                put32(b, 4, statsStart); put16(b, 8, atendidasPreat); put16(b, 10, reatendidasPreat);
                put16(b, 12, atendidasInternas); put16(b, 14, mensajesRecibidos); b[16] = (byte) (statsEnabled ? 1 : 0);
                return b;
            case 122: resetStats(a != 0); break;
            case 140: lastAnsweredPort = a; break;
            case 141: b = data(1); b[4] = (byte) cpvd; return b;
            default: return status(NO);
        }
        return status(OK);
    }

    // ---------------- bytes ----------------
    /** Each packet goes out in one write (the client reads one packet per read()). */
    private static void send(OutputStream out, byte[] b) throws IOException { out.write(b); out.flush(); }
    static byte[] status(int type) { return new byte[] {(byte) 0xA5, (byte) type, 0, 0}; }
    /** A data packet [0xA5, 2, len lo, len hi] followed by len zero bytes from index 4. */
    static byte[] data(int len) { byte[] b = new byte[4 + len]; b[0] = (byte) 0xA5; b[1] = OK; put16(b, 2, len); return b; }
    static int u16(byte[] b, int o) { return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8; }
    static long u32(byte[] b, int o) { return (u16(b, o) | (long) u16(b, o + 2) << 16) & 0xffffffffL; }
    static void put16(byte[] b, int o, int v) { b[o] = (byte) v; b[o + 1] = (byte) (v >> 8); }
    static void put32(byte[] b, int o, long v) { for (int i = 0; i < 4; i++) b[o + i] = (byte) (v >> (8 * i)); }
    static byte[] padded(String s, int n) { return Arrays.copyOf(s.getBytes(StandardCharsets.ISO_8859_1), n); }
    static String cString(byte[] b, int max) {
        int n = 0;
        while (n < max && b[n] != 0) n++;
        return new String(b, 0, n, StandardCharsets.ISO_8859_1);
    }
    static String dotted(byte[] a) { return (a[0] & 0xff) + "." + (a[1] & 0xff) + "." + (a[2] & 0xff) + "." + (a[3] & 0xff); }
}
