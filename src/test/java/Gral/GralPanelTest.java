/*
 * Tests the general panel against a device stub that is started from property text, and drive it
 * through the testutil.Gui helpers on the event thread. The first test opens the statistics
 * dialog, resets the counters and refreshes them. The second offers only the limit combinations
 * the license allows and applies one. The third verifies every offered combination after the
 * license shrinks, and expects each refused one to be reported. Each test assigns its own stub,
 * and stop closes it afterwards.
 */
package Gral;

import Main.MainForm;

import device.DeviceStub;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testutil.Gui.*;

public class GralPanelTest {

    /**
     * Assigned by each test before the panel opens; stop closes it after every test.
     */
    DeviceStub stub;

    @After
    public void stop() {
        stub.close();
    }

    static GralPanel panel() {
        // Builds a MainForm on the event thread and returns its first GralPanel; the predicate
        // accepts any panel.
        return onEdt(() -> find(new MainForm(false), GralPanel.class, g -> true));
    }

    static List<Object> items(JComboBox combo) {
        // Copies the combo items on the event thread, so the list is one consistent snapshot while
        // Swing may still be filling the combo.
        return onEdt(() -> {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < combo.getItemCount(); i++)
                l.add(combo.getItemAt(i));
            return l;
        });
    }

    static boolean shows(StatsForm f, String text) {
        // True when some label in f shows exactly this text; the callers run it inside onEdt.
        return find(f, JLabel.class, l -> text.equals(l.getText())) != null;
    }

    @Test
    public void statisticsDialogShowsAndResetsTheCounters() throws Exception {
        // Four distinct counter values, so each one can be found by its own label text.
        stub = startDevice("stats.atendidasPreat=71\nstats.reatendidasPreat=72\nstats.atendidasInternas=73\nstats.mensajesRecibidos=74\n");
        GralPanel p = panel();
        // later queues the call and returns at once, because verEstadisticas opens a dialog that
        // the test must then find.
        later(() -> p.verEstadisticas());
        StatsForm f = waitWindow(StatsForm.class);
        assertTrue(onEdt(() -> shows(f, "71") && shows(f, "72") && shows(f, "73") && shows(f, "74")));

        click("Resetear estadísticas");
        waitMessage("Se han borrado todas las estadísticas");
        // The stub's fields are read under its lock, which guards them against the thread serving
        // the panel.
        synchronized (stub) {
            // A sum of zero shows that all four counters were cleared, not just one.
            assertEquals(0, stub.atendidasPreat + stub.reatendidasPreat + stub.atendidasInternas + stub.mensajesRecibidos);
        }
        click("Refrescar");
        // After the refresh, no label may still show 71 and some label must show 0.
        waitFor(() -> !shows(f, "71") && shows(f, "0"), 10000);
    }

    @Test
    public void offersOnlyLicensedLimitsAndAppliesTheChosenOne() throws Exception {
        stub = startDevice("license.mailboxes=50\nlicense.seconds=36000\n");
        synchronized (stub) {
            // Mailbox slot 3 gets byte 2 set to 200 and flag byte 4 set to 0x03; the last
            // assertion checks that applying limits clears bit 0x02 of that byte.
            stub.mbox[3][2] = (byte) 200;
            stub.mbox[3][4] = 0x03;
        }
        GralPanel p = panel();
        later(() -> p.leerLimites());
        // leerLimites fills the combos asynchronously, so the test waits for the first item.
        waitFor(() -> p.comboCasillas.getItemCount() > 0, 10000);
        assertTrue(onEdt(() -> p.labelActual.getText()).startsWith("24 casillas, 20 mensajes por casilla, 60 segundos"));
        // Mailbox counts above the licensed 50 are not offered.
        assertEquals(List.of(12, 24, 32, 50), items(p.comboCasillas));
        onEdt(() -> { p.comboCasillas.setSelectedItem(24); return null; });
        // 24 x 70 x 30 s and 24 x 100 x 30 s are over the 36000 licensed seconds
        assertEquals(List.of(10, 20, 50), items(p.comboMensajes));

        onEdt(() -> {
            p.comboCasillas.setSelectedItem(12);
            p.comboMensajes.setSelectedItem(10);
            p.comboDuracion.setSelectedItem(60);
            return null;
        });
        later(() -> p.butAplicar.doClick());
        waitMessage("Se han establecido los nuevos límites");
        waitFor(() -> p.labelActual.getText().startsWith("12 casillas, 10 mensajes por casilla, 60 segundos"), 10000);
        assertArrayEquals(new int[] {12, 10, 937}, stub.getVMLimits());
        assertFalse((stub.getMBoxConfig(3)[4] & 0x02) != 0);
    }

    @Test
    public void checkingAllLimitsReportsTheOnesTheDeviceRefuses() throws Exception {
        // The limits are read while 7200 licensed seconds allow 12 x 10 x 60 and 12 x 20 x 30.
        stub = startDevice("license.mailboxes=12\nlicense.seconds=7200\n");
        GralPanel p = panel();
        later(() -> p.leerLimites());
        waitFor(() -> p.comboCasillas.getItemCount() > 0, 10000);
        // Lowering the license after the combos are filled makes the device refuse combinations
        // the panel already offered: 12 x 10 x 60 = 7200 and 12 x 20 x 30 = 7200 exceed 3600,
        // while 12 x 10 x 30 = 3600 passes.
        synchronized (stub) {
            stub.licenseSeconds = 3600;
        }
        later(() -> p.butVerificar.doClick());
        waitMessage("Verificación de configuraciones terminada");
        // messages collects the text of every dialog shown so far.
        String shown = messages.toString();
        assertTrue(shown.contains("Mal para: Max Casillas(12) - Max MsgXCas(10) - Max Dur(60)"));
        assertTrue(shown.contains("Mal para: Max Casillas(12) - Max MsgXCas(20) - Max Dur(30)"));
        assertFalse(shown.contains("Max MsgXCas(10) - Max Dur(30)"));
    }
}
