package VM;

import device.DeviceStub;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.After;
import org.junit.Test;

import static VM.VMPanelTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Gui.*;

public class VMBackupTest {

    DeviceStub stub;

    @After
    public void stop() {
        cleanUp(stub);
    }

    /** Clicks the item of the main window's "Copia de respaldo" menu, then waits for the window to show again. */
    static void backupMenu(JFrame f, String item) {
        // This runs through later because the menu item opens modal dialogs, and waiting on the
        // event thread would block the test.
        later(() -> {
            JMenuBar bar = f.getJMenuBar();
            for (int i = 0; i < bar.getMenuCount(); i++) {
                JMenu m = bar.getMenu(i);
                // Only the "Copia de respaldo" menu's items are scanned, and null entries are
                // skipped before their text is read.
                for (int j = 0; m.getText().equals("Copia de respaldo") && j < m.getItemCount(); j++)
                    if (m.getItem(j) != null && item.equals(m.getItem(j).getText()))
                        m.getItem(j).doClick();
            }
        });
    }

    @Test
    public void backupThenRestoreBringsBackMailboxesAndLimits() throws Exception {
        stub = startDevice(null);
        mbox(stub, 0, 200, 0xE3);   // custom name, greeting and busy audio: not restored
        mbox(stub, 1, 300, 0x1F);
        synchronized (stub) {
            // Byte 8 gets a non-default value, so the restore has to bring back more than the
            // extension and flags.
            stub.mbox[1][8] = 7;
        }
        VMPanel p = refreshed();
        JFrame f = (JFrame) p.parent;
        File file = new File(Files.createTempDirectory("vm").toFile(), "datos.vmbackup");

        chooseFile(file);
        backupMenu(f, "Respaldar datos Correo de Voz");
        waitMessage("Se ha guardado la copia de respaldo exitosamente.");
        waitFor(f::isShowing, 20000);
        assertTrue(file.length() > 0);

        byte[] box1 = stub.getMBoxConfig(1);
        synchronized (stub) {
            java.util.Arrays.fill(stub.mbox[1], (byte) 0);
            stub.maxCasillas = 12;
            stub.maxMsgPorCasilla = 10;
        }
        chooseFile(file);
        backupMenu(f, "Recuperar datos Correo de Voz");
        waitMessage(" se está reiniciando.");
        assertTrue(shown().contains("Se han recuperado los datos de la copia de respaldo exitosamente."));
        assertArrayEquals(new int[] {24, 20, 937}, stub.getVMLimits());
        assertArrayEquals(box1, stub.getMBoxConfig(1));
        // Of the original 0xE3 flags, only the low bits 0x03 come back.
        assertEquals(0x03, stub.getMBoxConfig(0)[4]);
        synchronized (stub) {
            assertEquals(1, stub.stopAllCount);
            assertEquals(1, stub.resetCpuCount);
        }
        waitFor(f::isShowing, 20000);
    }
}
