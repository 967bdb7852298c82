/*
 * Drives MainForm menus against a device stub. Error reports are fetched, saved as HTML and
 * erased. The erase menus are refused over Ethernet, while the VMail_2 reset calls erase the
 * device directly. The hold-on audio and the unit's clock are reached through the advanced menu.
 * Exiting in edit mode restarts the unit, and a security manager turns System.exit into a recorded
 * status so the test can check it. pick and pickReport click items on the event thread without
 * waiting, so the test can answer the dialogs they open.
 */
package Main;

import VMail.VMail_2;

import device.DeviceStub;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTextPane;
import javax.swing.text.Document;

import org.junit.Test;

import static Main.MainFormTest.menuItem;
import static org.junit.Assert.*;
import static testutil.Gui.*;

public class MainMenuTest {

    static MainForm form() {
        // Built with true, the form has the advanced items such as Obtener fecha y hora, which
        // later tests pick.
        return onEdt(() -> new MainForm(true));
    }

    static void pick(MainForm f, String menu, String item) {
        // later, so a modal dialog opened by the item does not block the test thread.
        later(() -> menuItem(f, menu, item).doClick());
    }

    /** The item sits in the Reporte de errores submenu, not directly in Avanzadas. */
    static void pickReport(MainForm f, String item) {
        later(() -> {
            // The Reporte de errores entry is itself a JMenu, so the cast holds; each of its items
            // whose text matches is clicked.
            javax.swing.JMenu rep = (javax.swing.JMenu) menuItem(f, "Avanzadas", "Reporte de errores");
            for (int i = 0; i < rep.getItemCount(); i++)
                if (item.equals(rep.getItem(i).getText()))
                    rep.getItem(i).doClick();
        });
    }

    @Test
    public void errorReportsAreShownSavedAndDeleted() throws Exception {
        // Three report slots, with slot 1 left empty, plus a serial number and a version string.
        DeviceStub stub = startDevice("reports.slots=3\nreport.0=Fallo de audio en puerto 2\n"
                + "report.2=Watchdog reinicio\nserial=4711\nversion=NVM-4E 3.21\n");
        MainForm f = form();
        pickReport(f, "Obtener reporte de errores");
        ReportPanel rp = waitWindow(ReportPanel.class);
        String shown = onEdt(() -> {
            Document d = find(rp, JTextPane.class, t -> true).getDocument();
            return d.getText(0, d.getLength());
        });
        assertTrue(shown, shown.contains("Fallo de audio en puerto 2") && shown.contains("Watchdog reinicio"));
        // The serial 4711 is shown as VM404711.
        assertTrue(shown, shown.contains("Versión NVM-4E 3.21") && shown.contains("Serie: VM404711"));

        File dir = Files.createTempDirectory("rep").toFile();
        // The next file chooser returns this path; the saved file gets the .html extension, as the
        // read below expects.
        chooseFile(new File(dir, "reporte"));
        click("Guardar reporte en archivo");
        waitMessage("El archivo se ha guardado correctamente.");
        String html = new String(Files.readAllBytes(new File(dir, "reporte.html").toPath()), "UTF-8");
        assertTrue(html, html.startsWith("<html>") && html.contains("Slot 0 -----</p><div") && html.contains("Serie: <b>VM404711"));
        // The empty slot 1 writes no section at all.
        assertTrue(html, html.contains("Slot 2 -----") && html.contains("Watchdog reinicio") && !html.contains("Slot 1"));
        click("Cerrar");
        waitFor(() -> window(ReportPanel.class) == null, 5000);

        pickReport(f, "Eliminar reportes guardados en el dispositivo");
        waitMessage("Se ha borrado el historial de reportes de error.");
        // Every slot is null after the erase.
        assertArrayEquals(new String[3], stub.getReports());
    }

    @Test
    public void eraseMenusAreRefusedOverEthernetWhileTheCallsThemselvesErase() throws Exception {
        // Slot 3 starts with 5 messages, so the VM erase can be seen when the count drops to 0.
        DeviceStub stub = startDevice("slot.3.total=5\n");
        synchronized (stub) {
            // One preatendedor config is stored, so the PA erase can be seen when the map empties.
            stub.paConfigs.put(0, new byte[DeviceStub.PA_CFG_SIZE]);
        }
        MainForm f = form();
        int shown = messages.size();
        pick(f, "Avanzadas", "Borrar configuración de Correo de Voz");
        // Waiting for each message in turn keeps the two refusals in a known order.
        waitFor(() -> messages.size() == shown + 1, 10000);
        pick(f, "Avanzadas", "Borrar configuración de Preatendedor");
        waitFor(() -> messages.size() == shown + 2, 10000);
        assertEquals("Esta operación sólo es válida mediante la conexión USB.", messages.get(shown));
        assertEquals("Esta operación sólo es válida mediante la conexión USB.", messages.get(shown + 1));
        synchronized (stub) {
            // Neither erase ran and the message total is untouched.
            assertEquals(0, stub.eraseVmCount + stub.erasePaCount);
            assertEquals(5, stub.totalMsgs[3]);
        }

        // Connects first; resetVMail then clears only the message totals, resetPreat clears the PA
        // configs, and each erase counter ends at 1.
        assertTrue(onEdt(f.connPanel::tryConnect));
        VMail_2.resetVMail();
        synchronized (stub) {
            assertEquals(0, stub.totalMsgs[3]);
            assertFalse(stub.paConfigs.isEmpty());
        }
        VMail_2.resetPreat();
        synchronized (stub) {
            assertTrue(stub.paConfigs.isEmpty());
            assertEquals(1, stub.eraseVmCount);
            assertEquals(1, stub.erasePaCount);
        }
    }

    @Test
    public void advancedModeSetsHoldOnAudioAndShowsTheUnitsClock() throws Exception {
        DeviceStub stub = startDevice(null);
        MainForm f = form();
        // Queues the answer 2 for the next dialog, which the stub then reports as the hold-on
        // audio.
        answer(2);
        pick(f, "Avanzadas", "Cambiar audio de espera (Hold On)");
        // Matches the message exactly as the application spells it.
        waitMessage("Operación competada.");
        assertEquals(2, stub.getHoldOnAudio());

        // GregorianCalendar months start at 0, so 4 is May.
        Date known = new GregorianCalendar(2031, 4, 17, 9, 41, 0).getTime();
        VMail_2.setDateTime(known);
        pick(f, "Avanzadas", "Obtener fecha y hora");
        String msg = waitMessage("Fecha en NVM-4E");
        String prefix = known.toString().substring(0, 18);   // "Sat May 17 09:41:0"
        // The message ends with the year in bold.
        assertTrue(msg, msg.contains(prefix) && msg.endsWith("2031</b>"));
    }

    @Test
    public void exitInEditModeRestartsTheUnitThenExits() throws Exception {
        DeviceStub stub = startDevice(null);
        MainForm f = form();
        // Edit mode makes Salir warn and restart the unit before exiting.
        onEdt(() -> { f.vmPanel.setModoEdicion(true); return null; });
        AtomicInteger exitStatus = new AtomicInteger(-1);
        // This manager permits every check but turns System.exit into an exception after recording
        // its status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus.set(status);
                throw new SecurityException("exit intercepted");
            }
        });
        try {
            pick(f, "Archivo", "Salir");
            waitFor(() -> exitStatus.get() >= 0, 20000);
        } finally {
            // Removed in finally, so later code can exit normally even when the wait fails.
            System.setSecurityManager(null);
        }
        assertEquals(0, exitStatus.get());
        // The second-to-last message warns about edit mode, the last one announces the restart,
        // and the CPU is reset exactly once.
        assertTrue(messages.get(messages.size() - 2).startsWith("El NVM-4E se encuentra en modo de edición"));
        assertEquals("El NVM-4E se está reiniciando.", messages.get(messages.size() - 1));
        synchronized (stub) {
            assertEquals(1, stub.resetCpuCount);
        }
    }
}
