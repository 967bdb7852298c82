/*
 * Tests ConnPanel connection attempts against a device stub, reading and rewriting the properties
 * file that ConnPanel keeps its settings in. One test connects over Ethernet and checks that the
 * password is stored encrypted. It then makes the attempt fail through a wrong stored password and
 * through a port with no listener. Another test pings over USB with no unit attached and expects
 * the USB advice message. tryConnectFails lets each failure case be checked with one assertion.
 */
package Main;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JTabbedPane;

import org.junit.Test;

import static org.junit.Assert.*;
import static testutil.Gui.*;

public class ConnPanelTest {

    /**
     * Loads the file at ConnPanel.configFileName as it is on disk now; it throws if the file does
     * not exist yet.
     */
    static Properties config() throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(ConnPanel.configFileName)) {
            p.load(in);
        }
        return p;
    }

    /**
     * Rewrites the whole file with one key changed, so the next ConnPanel reads the new value.
     */
    static void setConfig(String key, String value) throws Exception {
        Properties p = config();
        p.setProperty(key, value);
        try (FileOutputStream out = new FileOutputStream(ConnPanel.configFileName)) {
            p.store(out, null);
        }
    }

    /**
     * Passes only when tryConnect returns false and exactly one new message was shown, starting
     * with the connection failure text.
     */
    static boolean tryConnectFails() {
        int shown = messages.size();
        assertFalse(onEdt(() -> new ConnPanel().tryConnect()));
        return messages.size() == shown + 1
                && messages.get(shown).startsWith("No se pudo conectar con el ");
    }

    @Test
    public void ethernetConnectsAndKeepsThePasswordEncrypted() throws Exception {
        startDevice(null);
        int shown = messages.size();
        // A successful connection shows no message, as the last assertion of this block checks.
        assertTrue(onEdt(() -> new ConnPanel().tryConnect()));
        assertEquals("ETH", config().getProperty("connType"));
        assertEquals(PassCrypt.encrypt("nexovm"), config().getProperty("hostPass"));
        assertNotEquals("nexovm", config().getProperty("hostPass"));
        assertEquals(shown, messages.size());

        // the stored password is decrypted into the field: a wrong one is refused by the device
        setConfig("hostPass", PassCrypt.encrypt("wrong"));
        assertTrue(tryConnectFails());

        // Binding to port 0 takes a free port; closing it leaves a port number with no listener
        // behind it.
        ServerSocket s = new ServerSocket(0);
        s.close();
        startDevice(null);
        setConfig("hostPort", String.valueOf(s.getLocalPort()));
        assertTrue(tryConnectFails());
    }

    /**
     * Debian's jar loads "usbJava64" on amd64, but the package installs /usr/lib/libusbJava.so: the
     * library is placed where the jar's loader also looks, the working directory, as a user would.
     */
    @Test
    public void usbPingWithoutUnitShowsTheUsbMessage() throws Exception {
        Path lib = Paths.get(System.getProperty("user.dir"), System.mapLibraryName("usbJava64"));
        Files.deleteIfExists(lib);
        // The library is a symbolic link to the installed file under the name the loader searches
        // for.
        Files.createSymbolicLink(lib, Paths.get("/usr/lib/libusbJava.so"));
        try {
            startDevice(null);
            ConnPanel p = onEdt(ConnPanel::new);
            int shown = messages.size();
            JTabbedPane tabs = find(p, JTabbedPane.class, t -> true);
            // Tab 1 is the USB tab, as isUSBConnection confirms next.
            onEdt(() -> { tabs.setSelectedIndex(1); return null; });
            assertTrue(p.isUSBConnection());
            JButton ping = find(tabs.getComponentAt(1), JButton.class, b -> "Ping".equals(b.getText()));
            // later, because Ping shows a modal message that would block the test thread.
            later(ping::doClick);
            waitMessage("Intente desconectar y conectar el cable USB nuevamente");
            // Exactly one message, the USB advice, is shown by the ping.
            assertEquals(shown + 1, messages.size());
            assertEquals("USB", config().getProperty("connType"));
        } finally {
            Files.deleteIfExists(lib);
            Files.deleteIfExists(Paths.get(ConnPanel.configFileName));  // other windows would start on USB
        }
    }
}
