/*
 * Tests the preatendedor form inside a visible MainForm against a device stub. The tests cover
 * loading the tree and changing its mode, saving from the config and message panes, and uploading
 * and downloading audio through the tree popup. They also cover refusing primary audio longer than
 * 60 s and backing up and restoring through the menu. The helpers open the form, press buttons by
 * their text, send synthetic mouse presses to tree rows, and wait until the properties pane is of
 * a given class. tearDown disposes every window and closes the stub, so the next test finds only
 * its own windows.
 */
package PA;

import Main.MainForm;

import device.DeviceStub;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;
import static testutil.Gui.*;

public class PAFormTest {

    /**
     * Holds the generated WAV, download and backup files; JUnit deletes the folder after each
     * test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    DeviceStub stub;
    MainForm f;
    PAForm pa;

    @After
    public void tearDown() {
        // Disposing every window keeps later find and waitWindow calls from matching leftovers of
        // this test.
        onEdt(() -> { for (Window w : Window.getWindows()) w.dispose(); return null; });
        if (stub != null) stub.close();
    }

    void open() throws Exception {
        stub = startDevice(null);
        // A shown, sized frame lays out the tree, so getRowBounds returns real positions for the
        // mouse presses.
        f = onEdt(() -> { MainForm m = new MainForm(false); m.setSize(900, 650); m.setVisible(true); return m; });
        pa = find(f, PAForm.class, p -> true);
        // Selects the tab that holds the PA form.
        onEdt(() -> { find(f, JTabbedPane.class, t -> t.indexOfComponent(pa) >= 0).setSelectedComponent(pa); return null; });
    }

    void press(String text) {
        // Finds the button on the event thread and clicks it later, so a dialog it opens does not
        // block the test.
        AbstractButton b = onEdt(() -> find(pa, AbstractButton.class, x -> text.equals(x.getText())));
        later(b::doClick);
    }

    void refresh() {
        press("Refrescar");
        // Waits for both the first refresh and the main frame being visible again.
        waitFor(() -> pa.hasRefreshedOnce && f.isVisible(), 20000);
    }

    void edit() {
        press("Editar");
        waitFor(pa::isEditing, 20000);
    }

    /** Mouse press on a tree row: button 1 opens its pane, button 3 its popup. */
    void mouse(int row, int button) {
        waitFor(f::isVisible, 20000);
        later(() -> {
            // Presses 5 px inside the row's left edge at its vertical middle; the popup flag is
            // set only for button 3.
            Rectangle r = pa.tree.getRowBounds(row);
            pa.tree.dispatchEvent(new MouseEvent(pa.tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    button == 1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK,
                    r.x + 5, r.y + r.height / 2, 1, button == 3, button == 1 ? MouseEvent.BUTTON1 : MouseEvent.BUTTON3));
        });
    }

    TableModel table(Class<?> pane) {
        // Waits until the properties pane is of the given class, then returns the model of its
        // first table.
        waitFor(() -> pane.isInstance(pa.props), 20000);
        return onEdt(() -> find(pa.props, JTable.class, t -> true).getModel());
    }

    /**
     * Unsigned little-endian 16-bit value at offset o; bytes 0x59, 0x01 give 0x159 = 345.
     */
    static int u16(byte[] b, int o) { return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8; }

    @Test
    public void refreshLoadsTheTreeAndCambiarSwitchesToIvr() throws Exception {
        open();
        synchronized (stub) {
            for (int p = 0; p < 4; p++) {
                // Four configs whose byte 1 equals p, read back below as habilitacion p.
                byte[] c = new byte[36];
                c[1] = (byte) p;
                stub.paConfigs.put(p, c);
            }
            // Header for preatendedor 3, message 21: byte 0 is read as duracion 3, byte 2 = 1 as
            // valido, and the description starts at byte 40.
            byte[] h = new byte[72];
            h[0] = 3; h[2] = 1;
            System.arraycopy("saludo".getBytes(), 0, h, 40, 6);
            stub.paHeaders.put(DeviceStub.paKey(3, 21), h);
        }
        refresh();
        // The listener count is kept to check that the reload after the mode change adds no second
        // handler.
        int listeners = onEdt(() -> pa.tree.getMouseListeners().length);
        assertEquals("Multi Empresa", pa.lblModoPreat.getText());
        assertEquals(4, pa.rootNode.getChildCount());
        for (int p = 0; p < 4; p++) {
            // Each preatendedor node has 22 children.
            assertEquals(22, pa.rootNode.getChildAt(p).getChildCount());
            assertEquals(p, PAInterface.pat_configs[p].habilitacion);
        }
        VMail.PATMessage m = PAInterface.messages[3][21];
        assertTrue(m.valido);
        assertEquals(3, m.duracion);
        assertEquals("saludo", m.descripcion);

        edit();
        press("Cambiar");
        CambiarModo dlg = waitWindow(CambiarModo.class);
        // Index 1 of the mode combo leads to IVR mode, shown as Normal with a single preatendedor
        // node.
        onEdt(() -> { find(dlg, JComboBox.class, c -> true).setSelectedIndex(1); return null; });
        click("Aceptar");
        waitFor(() -> stub.isIvrMode() && "Normal".equals(pa.lblModoPreat.getText())
                && pa.rootNode.getChildCount() == 1 && f.isVisible(), 20000);
        assertEquals(22, pa.rootNode.getChildAt(0).getChildCount());
        waitMessage("Si continúa se borrará toda la información correspondiente al preatendedor.");
        waitFor(() -> pa.hasRefreshedOnce, 20000);   // the reloaded tree keeps one mouse handler
        assertEquals(listeners, (int) onEdt(() -> pa.tree.getMouseListeners().length));
    }

    @Test
    public void configPaneSavesItsValuesOnlyInEditMode() throws Exception {
        open();
        refresh();
        mouse(1, 1);
        TableModel t = table(PAConfigPane.class);
        // Outside edit mode, the table keeps Deshabilitado and nothing reaches the device.
        onEdt(() -> { t.setValueAt("Siempre", 0, 1); return null; });
        assertEquals("Deshabilitado", onEdt(() -> t.getValueAt(0, 1)));
        assertNull(stub.getPAConfig(0));

        edit();
        TableModel e = table(PAConfigPane.class);
        later(() -> e.setValueAt("Siempre", 0, 1));
        // In edit mode, Siempre is stored as byte 1 = 3.
        waitFor(() -> stub.getPAConfig(0) != null && stub.getPAConfig(0)[1] == 3, 20000);

        assertEquals("Casilla de grupo 1", onEdt(() -> e.getValueAt(15, 0)));
        // Queues 345 for the flexible-number prompt; it is stored little-endian at bytes 16 and
        // 17.
        answer("345");
        later(() -> e.setValueAt("Asignar Flexible", 15, 1));
        waitFor(() -> u16(stub.getPAConfig(0), 16) == 345, 20000);
        assertEquals("Flexible 345", onEdt(() -> e.getValueAt(15, 1)));
        // Assigning the group leaves byte 1 as it was.
        assertEquals(3, stub.getPAConfig(0)[1]);
    }

    @Test
    public void msgPaneSavesActionsAndLeaveMessageNeedsAMailbox() throws Exception {
        open();
        refresh();
        edit();
        mouse(2, 1);  // Preatendedor 1, Mensaje Primario 1
        TableModel t = table(PAMsgPane.class);
        assertEquals("Acción 0", onEdt(() -> t.getValueAt(2, 0)));
        later(() -> t.setValueAt("Cortar", 2, 1));
        // Cortar is stored as action code 5 in byte 4 of the header for preatendedor 0, message 0.
        waitFor(() -> stub.getPAHeader(0, 0) != null && stub.getPAHeader(0, 0)[4] == 5, 20000);

        // Queues three replies in turn: the flexible 250, option 0, and null.
        answer("250", 0, null);
        later(() -> t.setValueAt("Dejar mensaje en casilla", 3, 1));
        // No mailbox holds 250 yet, so the choice is refused with advice to create one.
        assertTrue(waitMessage("No se ha asignado casilla alguna para el flexible 250").contains("crear una casilla"));
        // After the prompt has appeared twice and no connection dialog is open, the cell is back
        // at Ninguna and byte 5 stays 0.
        waitFor(() -> messages.stream().filter(x -> x.contains("donde se dejará")).count() == 2
                && window(Main.ConnDialog.class) == null && "Ninguna".equals(t.getValueAt(3, 1)), 20000);
        assertEquals(0, stub.getPAHeader(0, 0)[5]);

        synchronized (stub) {
            // Slot 5 now has 250 in byte 2 and flags 0x03, which satisfies the mailbox lookup on
            // the next try.
            stub.mbox[5][2] = (byte) 250;
            stub.mbox[5][4] = 0x03;
        }
        answer("250");
        later(() -> t.setValueAt("Dejar mensaje en casilla", 3, 1));
        // Action code 6 goes to byte 5 and the flexible 250 to bytes 16 and 17, while byte 4 keeps
        // Cortar's 5.
        waitFor(() -> stub.getPAHeader(0, 0)[5] == 6 && u16(stub.getPAHeader(0, 0), 16) == 250, 20000);
        assertEquals("Dejar mensaje en casilla 250", onEdt(() -> t.getValueAt(3, 1)));
        assertEquals(5, stub.getPAHeader(0, 0)[4]);
    }

    /** A 100 Hz tone at amplitude 8000, 16-bit. */
    File tone(String name, float rate, int channels, double secs) throws Exception {
        // Frame count: 3 s at 44100 Hz gives 132300 frames.
        int n = (int) (rate * secs);
        // Two bytes per sample per channel, low byte first, matching the signed little-endian
        // AudioFormat below.
        byte[] d = new byte[n * 2 * channels];
        for (int i = 0; i < n; i++) {
            short s = (short) Math.round(8000 * Math.sin(2 * Math.PI * 100 * i / rate));
            for (int c = 0; c < channels; c++) {
                d[(i * channels + c) * 2] = (byte) s;
                d[(i * channels + c) * 2 + 1] = (byte) (s >> 8);
            }
        }
        File file = new File(tmp.getRoot(), name);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(d), new AudioFormat(rate, 16, channels, true, false), n),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }

    @Test
    public void audioUploadedAndDownloadedThroughThePopup() throws Exception {
        open();
        refresh();
        edit();
        // A 44.1 kHz stereo tone, so the upload must convert it to the 8 kHz mono format checked
        // on download.
        chooseFile(tone("tono.wav", 44100, 2, 3));
        mouse(2, 3);
        click("Subir audio...");
        // valido becomes true once the upload has finished and the message was reloaded.
        waitFor(() -> PAInterface.messages[0][0].valido && f.isVisible(), 30000);
        byte[] h = stub.getPAHeader(0, 0);
        assertEquals(1, h[2]);
        assertEquals(47, u16(h, 0));  // 3 s at 8 kHz = 24000 samples, up to 24064 = 47 sectors
        // The file name is stored in the 8 bytes from offset 40, and byte 48 right after it is 0.
        assertEquals("tono.wav", new String(h, 40, 8, "ISO-8859-1"));
        assertEquals(0, h[48]);

        File out = new File(tmp.getRoot(), "bajado.wav");
        chooseFile(out);
        mouse(2, 3);
        click("Descargar audio...");
        waitMessage("El audio se ha descargado sin problemas.");
        AudioInputStream in = AudioSystem.getAudioInputStream(out);
        AudioFormat fmt = in.getFormat();
        assertEquals(8000f, fmt.getSampleRate(), 0);
        assertEquals(1, fmt.getChannels());
        assertEquals(16, fmt.getSampleSizeInBits());
        // 24064 frames = 47 sectors x 512 samples.
        assertEquals(24064, in.getFrameLength());
        byte[] d = in.readAllBytes();
        // Samples spread over the tone are compared with a full-scale 32767 sine at 8 kHz, within
        // 2000, although the tone was written at amplitude 8000.
        for (int i : new int[] {1020, 5060, 12340, 20020, 23060}) {
            int s = (short) ((d[2 * i] & 0xff) | (d[2 * i + 1] << 8));
            assertEquals("sample " + i, 32767 * Math.sin(2 * Math.PI * 100 * i / 8000.0), s, 2000);
        }
        // Sample 24063 lies in the padding past the 24000 real samples and is 0.
        assertEquals(0, (d[2 * 24063] & 0xff) | (d[2 * 24063 + 1] << 8));
    }

    @Test
    public void primaryMessageOverSixtySecondsIsRefused() throws Exception {
        open();
        refresh();
        edit();
        // 60.04 s at 8 kHz mono gives 480320 samples, just over the 60 s limit.
        chooseFile(tone("largo.wav", 8000, 1, 60.04));
        mouse(2, 3);
        click("Subir audio...");
        assertEquals("Error: La máxima duración para mensajes primarios es 60 segundos.",
                waitMessage("La máxima duración"));
        waitFor(f::isVisible, 20000);
        // The refused upload stores no audio on the device.
        assertNull(stub.getPAAudio(0, 0));
    }

    /**
     * Searches the direct items of every top-level menu; returns null when none has this text.
     */
    JMenuItem menuItem(String text) {
        JMenuBar bar = f.getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++)
            for (int j = 0; j < bar.getMenu(i).getItemCount(); j++) {
                JMenuItem it = bar.getMenu(i).getItem(j);
                if (it != null && text.equals(it.getText()))
                    return it;
            }
        return null;
    }

    @Test
    public void backupAndRestoreThroughTheMenu() throws Exception {
        open();
        byte[][] cfg = new byte[4][36];
        byte[] hdr = new byte[72], audio = new byte[1024];
        for (int p = 0; p < 4; p++) {
            // Byte 0 = p, bytes 1 to 3 fixed, and a 1 at byte 4 + p, so each config differs.
            cfg[p][0] = (byte) p; cfg[p][1] = 2; cfg[p][2] = 1; cfg[p][3] = 3; cfg[p][4 + p] = 1;
            cfg[p][16] = (byte) (65 + p); cfg[p][17] = 1;  // destinoGrupo[0] = 321 + p
        }
        hdr[0] = 2; hdr[2] = 1; hdr[4] = 5;
        System.arraycopy("saludo".getBytes(), 0, hdr, 40, 6);
        // The seed 7 makes the random audio the same on every run.
        new java.util.Random(7).nextBytes(audio);
        synchronized (stub) {
            // The stub gets clones, so the expected arrays stay independent of what the stub does
            // with its copies.
            for (int p = 0; p < 4; p++) stub.paConfigs.put(p, cfg[p].clone());
            stub.paHeaders.put(DeviceStub.paKey(2, 3), hdr.clone());
            stub.paAudio.put(DeviceStub.paKey(2, 3), audio.clone());
        }

        File file = new File(tmp.getRoot(), "datos.pabackup");
        chooseFile(file);
        // The menu text is spelled as the application shows it.
        later(() -> menuItem("Respaldar datos Pretendedor").doClick());
        waitMessage("Se ha guardado la copia de respaldo exitosamente.");
        // A file larger than the audio alone shows that the audio was included.
        assertTrue(file.length() > audio.length);

        // Emptying the stub means the restore must write everything back.
        synchronized (stub) {
            stub.paConfigs.clear();
            stub.paHeaders.clear();
            stub.paAudio.clear();
        }
        waitFor(f::isVisible, 20000);
        chooseFile(file);
        later(() -> menuItem("Recuperar datos Pretendedor").doClick());
        // The restore stops everything and restarts the unit once, as the counters below check.
        waitMessage(" se está reiniciando.");
        assertTrue(waitMessage("Se han recuperado los datos").contains("exitosamente"));
        synchronized (stub) {
            assertEquals(1, stub.stopAllCount);
            assertEquals(1, stub.resetCpuCount);
        }
        for (int p = 0; p < 4; p++)
            assertArrayEquals(cfg[p], stub.getPAConfig(p));
        assertArrayEquals(hdr, stub.getPAHeader(2, 3));
        assertArrayEquals(audio, stub.getPAAudio(2, 3));
        // A message that was never stored has byte 2 = 0 after the restore.
        assertEquals(0, stub.getPAHeader(1, 7)[2]);
    }
}
