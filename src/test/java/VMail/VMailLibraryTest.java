/*
 * Calls VMail_2's static methods directly against a DeviceStub over a loopback Ethernet link, with
 * no window involved. Each test writes the stub's starting state to a properties file and
 * connects. It then checks both the stub's recorded state and what VMail_2 reads back. The last
 * test instead swaps VMailCommUSB.dev for a fake device to exercise the USB read loop on its own.
 */
package VMail;

import device.DeviceStub;

import java.io.File;
import java.io.FileWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

import ch.ntb.usb.Device;
import ch.ntb.usb.USBTimeoutException;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/** VMail_2's calls used on their own over Ethernet, as the README shows. */
public class VMailLibraryTest {

    DeviceStub stub;

    /**
     * The stub is started on port 0, and the connection uses whatever port getPort then reports.
     */
    DeviceStub start(String state) throws Exception {
        File f = File.createTempFile("device", ".properties");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) {
            w.write(state);
        }
        stub = DeviceStub.start(0, f.getPath());
        connect("nexovm");
        return stub;
    }

    /**
     * The order matters: the socket is opened, installed as VMail_2's interface, and only then
     * authenticated over it.
     */
    void connect(String password) throws Exception {
        VMailCommEth eth = new VMailCommEth("127.0.0.1", stub.getPort());
        eth.Connect();
        VMail_2.setCommInterface(eth);
        VMail_2.doAuth(password);
    }

    /**
     * The cast holds for dotted IPv4 literals, which this test alone passes in.
     */
    static Inet4Address ip(String s) throws Exception {
        return (Inet4Address) InetAddress.getByName(s);
    }

    @After
    public void stop() {
        if (stub != null)
            stub.close();
    }

    @Test
    public void networkSettingsAndPassword() throws Exception {
        start("");
        VMail_2.setIPConfig(ip("10.1.2.3"), ip("255.255.0.0"), ip("10.1.0.254"));
        assertArrayEquals(new String[] {"10.1.2.3", "255.255.0.0", "10.1.0.254"}, stub.getIpConfig());
        assertArrayEquals(new Inet4Address[] {ip("10.1.2.3"), ip("255.255.0.0"), ip("10.1.0.254")}, VMail_2.getIPConfig());
        VMail_2.enableEthernet(false);
        assertFalse(stub.isEthernetEnabled());
        assertFalse(VMail_2.isEthernetEnabled());
        VMail_2.enableEthernet(true);

        VMail_2.changeAuth("clave9");
        assertEquals("clave9", stub.getPassword());
        // With the password changed, authenticating a new connection with the old one throws
        // "Contraseña no válida".
        try {
            connect("nexovm");
            fail("old password accepted");
        } catch (Exception e) {
            assertEquals("Contraseña no válida", e.getMessage());
        }
        VMail_2.doAuth("clave9");
        assertTrue(VMail_2.isEthernetEnabled());   // refused before auth
    }

    @Test
    public void fxoGainsAreClampedAndReadBack() throws Exception {
        start("");
        // Out-of-range gains are clamped: 40 becomes maxGain and -40 becomes minGain.
        FXOGains g = new FXOGains();
        g.IntRx = -3;
        g.IntTx = 7;
        g.ExtRx = 40;     // above maxGain
        g.ExtTx = -40;    // below minGain
        VMail_2.setFXOGains(g);
        FXOGains r = VMail_2.getFXOGains();
        assertArrayEquals(new int[] {-3, 7, FXOGains.maxGain, FXOGains.minGain}, new int[] {r.IntRx, r.IntTx, r.ExtRx, r.ExtTx});
        // The stub keeps the four gains at bytes 0, 1, 4 and 5, with zeros between them.
        assertArrayEquals(new byte[] {-3, 7, 0, 0, 12, -15, 0, 0}, stub.getGains());
    }

    @Test
    public void dateTimeSetIsReadBack() throws Exception {
        start("");
        // Calendar months count from zero, so 10 is the eleventh month.
        Date d = new GregorianCalendar(2029, 10, 3, 22, 15, 30).getTime();
        VMail_2.setDateTime(d);
        // The device clock keeps running between set and get, so up to 5 s of forward drift is
        // allowed, but none backwards.
        long diff = VMail_2.getDateTime().getTime() - d.getTime();
        assertTrue("diff " + diff, diff >= 0 && diff < 5000);
    }

    @Test
    public void licences() throws Exception {
        start("license.mailboxes=60\nlicense.seconds=72000\n");
        assertEquals(4, VMail_2.getMaxLicenses());
        try {
            // An arbitrary key is rejected with "Licencia no válida".
            VMail_2.addLicense(0x12345678L);
            fail("licence accepted");
        } catch (Exception e) {
            assertEquals("Licencia no válida", e.getMessage());
        }
        // Slot 0 holds no licence, so its description is null, and deleting it does not throw.
        assertNull(VMail_2.getLicenseDescription(0));
        VMail_2.deleteLicense(0);
        LicenseVMLimits l = VMail_2.getLicenseVMLimits();
        assertEquals(60, l.MaxCasillas);
        assertEquals(72000, l.MaxTiempoAudioSeg);
    }

    @Test
    public void portAndMessageInfo() throws Exception {
        start("slot.1.total=3\nslot.7.total=4\n");
        // Port 2 is put in the leaving-message state on mailbox 105, so number, status text and
        // mailbox can all be checked.
        stub.setPort(2, PortInfo.STATUS_LEAVINGMSG, 105);
        PortInfo[] p = VMail_2.getPortInfo();
        assertEquals(2, p[2].numPort);
        assertEquals("Dejando mensaje", p[2].getStatus());
        assertEquals(105, p[2].onMBox);
        VMail_2.stopAllPorts();
        for (PortInfo pi : VMail_2.getPortInfo())
            assertEquals(PortInfo.STATUS_STOPPED, pi.status);
        MsgsInfo mi = VMail_2.getMsgInfo();
        // Capacity is 24 * 20 = 480 messages, and 3 + 4 = 7 are used.
        assertEquals(24 * 20, mi.totalMsgs);
        assertEquals(7, mi.usedMsgs);
    }

    @Test
    public void serviceCalls() throws Exception {
        start("cpvd=9\n");
        VMail_2.serviceAnswerPort(3);
        synchronized (stub) {
            assertEquals(3, stub.lastAnsweredPort);
        }
        try {
            // MAX_PORTS is the first index past the valid ports, so it is refused with "Puerto
            // fuera de rango".
            VMail_2.serviceAnswerPort(VMail_2.MAX_PORTS);
            fail("port out of range sent");
        } catch (Exception e) {
            assertEquals("Puerto fuera de rango", e.getMessage());
        }
        assertEquals(9, VMail_2.serviceGetCPVD());
    }

    @Test
    public void paMessagesImageArrivesWhole() throws Exception {
        start("");
        // Three flash sectors of bytes from a fixed seed give a repeatable image that spans sector
        // boundaries.
        byte[] img = new byte[3 * VMail_2.FLASH_SECTOR_SIZE];
        new Random(7).nextBytes(img);
        File f = File.createTempFile("paimage", ".img");
        f.deleteOnExit();
        Files.write(f.toPath(), img);
        VMail_2.writePAMsgs(f.getPath());
        assertArrayEquals(img, stub.getPAImage());
    }

    @Test
    public void resetsEraseWhatEachOneShould() throws Exception {
        start("slot.4.total=6\n");
        synchronized (stub) {
            // A PA config is planted so the flash erase can be seen to remove it.
            stub.paConfigs.put(1, new byte[DeviceStub.PA_CFG_SIZE]);
        }
        VMail_2.stopAllPorts();
        VMail_2.resetAllFlash();   // command 3, not resetCPU's 4
        synchronized (stub) {
            assertEquals(1, stub.eraseAllFlashCount);
            assertEquals(0, stub.resetCpuCount);
            assertEquals(0, stub.totalMsgs[4]);
            assertTrue(stub.paConfigs.isEmpty());
            assertEquals(PortInfo.STATUS_STOPPED, stub.portStatus[0]);
        }
        VMail_2.resetCPU();
        assertEquals(PortInfo.STATUS_HUP, stub.getPortStatuses()[0]);
        // The password is changed first, so the factory reset's return to DEFAULT_PASSWORD is
        // observable.
        VMail_2.changeAuth("otra");
        VMail_2.factoryReset();
        synchronized (stub) {
            assertEquals(1, stub.resetCpuCount);
            assertEquals(1, stub.factoryResetCount);
            assertEquals(DeviceStub.DEFAULT_PASSWORD, stub.password);
        }
        // After the resets, a ping on the same connection must still complete without throwing.
        VMail_2.ping();
    }

    @Test
    public void newEthernetConnectionClosesThePreviousOne() throws Exception {
        start("");
        VMailCommEth first = new VMailCommEth("127.0.0.1", stub.getPort());
        first.Connect();
        VMailCommEth second = new VMailCommEth("127.0.0.1", stub.getPort());
        second.Connect();
        assertTrue(first.socket.isClosed());
        assertFalse(second.socket.isClosed());
    }

    /** A short packet, a full one, then a timeout: the 74 bytes arrive in order with no gap. */
    @Test
    public void usbReadKeepsShortPacketsInOrder() throws Exception {
        // A 10-byte short packet, then a 64-byte full one; after that every read times out.
        int[] sizes = {10, 64};
        VMailCommUSB.dev = new Device((short) 0, (short) 0) {
            // v numbers each byte written from 1 upward, so byte k of the stream holds k.
            int n = 0, v = 0;
            @Override
            public int readBulk(int ep, byte[] b, int len, int timeout, boolean reopen) throws ch.ntb.usb.USBException {
                if (n == sizes.length)
                    throw new USBTimeoutException("timeout");
                for (int i = 0; i < sizes[n]; i++)
                    b[i] = (byte) ++v;
                return sizes[n++];
            }
        };
        byte[] buf = new byte[200];
        assertEquals(74, new VMailCommUSB().readBytes(buf, 192, 2, 100));
        for (int i = 0; i < 74; i++)
            assertEquals((byte) (i + 1), buf[i + 2]);
        // buf[76] is just past the 74 bytes written from index 2; it stays zero, so nothing was
        // written beyond them.
        assertEquals(0, buf[76]);
    }
}
