/*
 * Checks that choosing the USB tab without the native library shows a message and switches back to
 * the Ethernet tab. The panel then still connects over Ethernet and saves ETH as the connection
 * type.
 */
package Main;

import javax.swing.JTabbedPane;

import org.junit.Test;

import static org.junit.Assert.*;
import static testutil.Gui.*;

/** Debian's libusb jar finds no native library under the name it loads on amd64 (usbJava64). */
public class UsbNoLibraryTest {

    @Test
    public void choosingUsbWithoutTheLibrarySaysSoAndReturnsToEthernet() throws Exception {
        startDevice(null);
        ConnPanel p = onEdt(ConnPanel::new);
        JTabbedPane tabs = find(p, JTabbedPane.class, t -> true);
        // later, because the tab change shows a modal message that is awaited next.
        later(() -> tabs.setSelectedIndex(1));
        waitMessage("No se encontró la librería dinámica libusbJava");
        waitFor(() -> tabs.getSelectedIndex() == 0, 5000);
        assertFalse(p.isUSBConnection());
        assertTrue(onEdt(p::tryConnect));
        assertEquals("ETH", ConnPanelTest.config().getProperty("connType"));
    }
}
