/*
 * Holds the shared helpers and the voice-mail panel tests; the other VM tests import the helpers
 * statically. refreshed builds and shows the main window and waits for its first refresh. listed
 * and select work on the panel's mailbox tree, and settle waits until no dialog is open. Every
 * test seeds the stub's mailbox bytes with mbox before refreshing, and cleanUp must run afterwards
 * because windows and recorded messages would otherwise carry over into the next test.
 */
package VM;

import Main.MainForm;

import device.DeviceStub;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testutil.Gui.*;

public class VMPanelTest {

    /**
     * Queued through answer, an Integer is taken as the option to press rather than as text to
     * type.
     */
    static final Integer OK = JOptionPane.OK_OPTION;
    DeviceStub stub;

    @After
    public void stop() {
        cleanUp(stub);
    }

    /** Closes the stand-in and every window, forgets the panes shown. */
    static void cleanUp(DeviceStub stub) {
        stub.close();
        // Windows are disposed on the event thread; onEdt needs a return value, hence the null.
        onEdt(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
            return null;
        });
        // The answerer thread appends to messages, so clearing it takes the same lock.
        synchronized (messages) {
            messages.clear();
        }
    }

    /** Every option-pane text shown so far. */
    static String shown() {
        synchronized (messages) {
            return messages.toString();
        }
    }

    /** Writes the MBoxConfig bytes of a mailbox (extension ext, byte 4 flags) into the stand-in. */
    static void mbox(DeviceStub stub, int slot, int ext, int flags) {
        // The extension is stored little-endian in bytes 2 and 3: 400 = 0x190 gives 0x90, then
        // 0x01.
        synchronized (stub) {
            stub.mbox[slot][2] = (byte) ext;
            stub.mbox[slot][3] = (byte) (ext >> 8);
            stub.mbox[slot][4] = (byte) flags;
        }
    }

    /** The main window as MainForm.main builds it, showing; its voice-mail tab after "Refrescar". */
    static VMPanel refreshed() {
        // The window is built on the event thread, and find returns the first VMPanel in a
        // depth-first walk of it.
        VMPanel p = onEdt(() -> {
            MainForm f = new MainForm(false);
            f.setSize(900, 650);
            f.setVisible(true);
            return find(f, VMPanel.class, x -> true);
        });
        click("Refrescar");
        // The test polls the panel's flag for up to 20 s and fails the test on timeout.
        waitFor(() -> p.hasRefreshedOnce, 20000);
        return p;
    }

    static List<Integer> listed(VMPanel p) {
        return onEdt(() -> {
            List<Integer> l = new ArrayList<>();
            for (int i = 0; i < p.treeRootNode.getChildCount(); i++)
                l.add(((MBoxNode) p.treeRootNode.getChildAt(i)).getMBoxConfig().ext_tekna);
            return l;
        });
    }

    /**
     * Selects every node whose extension matches; with no match, the selection is left unchanged.
     */
    static void select(VMPanel p, int ext) {
        onEdt(() -> {
            for (int i = 0; i < p.treeRootNode.getChildCount(); i++) {
                MBoxNode n = (MBoxNode) p.treeRootNode.getChildAt(i);
                if (n.getMBoxConfig().ext_tekna == ext)
                    find(p, JTree.class, t -> true).setSelectionPath(new TreePath(n.getPath()));
            }
            return null;
        });
    }

    /** Waits until no dialog shows: the event thread has finished what the last click started. */
    static void settle() {
        // Any showing JDialog keeps this waiting, so a dialog that stays open fails the test after
        // 20 s.
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing())
                    return false;
            return true;
        }, 20000);
    }

    static void enterEditMode(DeviceStub stub) {
        click("Editar");
        settle();
        assertTrue(shown().contains("Las ediciones se harán de forma instantánea"));
        assertArrayEquals(new int[] {6, 6, 6, 6}, stub.getPortStatuses());
    }

    @Test
    public void editModeCreatesAndDeletesMailboxes() throws Exception {
        stub = startDevice("slot.0.total=4\nslot.0.unread=1\n");
        mbox(stub, 0, 200, 0x03);
        mbox(stub, 2, 150, 0x02);
        mbox(stub, 3, 160, 0x01);   // enabled but not configured: not listed
        VMPanel p = refreshed();
        assertEquals(List.of(150, 200), listed(p));

        enterEditMode(stub);
        // Answers in order: 99 and 900 are out of range, 200 is taken, and "x" is not a number.
        // Each error pane is confirmed with OK, then 300 is accepted.
        answer("99", OK, "900", OK, "200", OK, "x", OK, "300");
        click("Nueva casilla");
        settle();
        String shown = shown();
        // Splitting on the text and subtracting one counts its occurrences; this holds because the
        // list's string ends with "]" after the last message.
        assertEquals(2, shown.split("Debe ingresar un número entre 100 y 899").length - 1);
        assertTrue(shown.contains("El número 200 ya tiene una casilla asignada."));
        assertTrue(shown.contains("Por favor ingrese un número de extensión válido."));
        // The new mailbox lands in slot 1, the empty slot between the two occupied ones.
        byte[] cfg = stub.getMBoxConfig(1);
        assertEquals(300, (cfg[2] & 0xff) | (cfg[3] & 0xff) << 8);
        assertEquals(0x03, cfg[4] & 0x03);

        select(p, 200);
        click("Eliminar casilla");
        settle();
        // Deleting clears flag bit 0x02 and drops the 4 messages slot 0 held.
        assertEquals(0, stub.getMBoxConfig(0)[4] & 0x02);
        assertEquals(0, stub.getTotalMsgs(0));
        assertEquals(List.of(150, 300), listed(p));

        // Leaving edit mode restarts the device once and turns the edit toggle off.
        click("Modo edición");
        settle();
        assertTrue(shown().contains(" Voice Mail se está reiniciando."));
        synchronized (stub) {
            assertEquals(1, stub.resetCpuCount);
        }
        assertFalse(onEdt(() -> p.isEditing() || p.butEditar.isSelected()));
    }

    /**
     * Collects every label in the container holding the "Mensajes nuevos" title, so titles come
     * first and then values; every sibling must be a JLabel.
     */
    static List<String> counts(MBoxRightPane r) {
        return onEdt(() -> {
            List<String> l = new ArrayList<>();
            JLabel title = find(r, JLabel.class, x -> "Mensajes nuevos".equals(x.getText()));
            for (java.awt.Component c : title.getParent().getComponents())
                l.add(((JLabel) c).getText());
            return l;
        });
    }

    @Test
    public void rightPaneShowsCountsAndDeletesAllMessages() throws Exception {
        stub = startDevice("slot.4.total=7\nslot.4.unread=2\nslot.5.total=3\n");
        mbox(stub, 4, 400, 0x03);
        mbox(stub, 5, 500, 0x03);
        VMPanel p = refreshed();
        enterEditMode(stub);
        select(p, 400);
        MBoxRightPane r = onEdt(() -> p.rightPane);
        JButton refresh = onEdt(() -> find(r, JButton.class, b -> "Refrescar".equals(b.getText())));
        // The click is made through later because it may open dialogs, and settle then waits for
        // them to close.
        later(refresh::doClick);
        settle();
        // Extension 400 has 2 unread of 7 messages, so 5 are saved.
        assertEquals(List.of("Mensajes nuevos", "Mensajes guardados", "2", "5"), counts(r));

        click("Borrar todos los mensajes");
        waitMessage("Se han borrado todos los mensajes de la casilla 400");
        assertEquals(0, stub.getTotalMsgs(4));
        // Only slot 4 is cleared, while slot 5 keeps its 3 messages.
        assertEquals(3, stub.getTotalMsgs(5));
        waitFor(() -> counts(r).equals(List.of("Mensajes nuevos", "Mensajes guardados", "0", "0")), 20000);
        assertTrue(onEdt(() -> p.parent.isVisible()));
    }
}
