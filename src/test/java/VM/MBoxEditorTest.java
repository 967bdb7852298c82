/*
 * Tests the mailbox editor table in VMPanel against a device stub, using the VMPanelTest helpers
 * to create mailbox slot 6, refresh, enter edit mode and select the mailbox. Values picked in the
 * table change the slot's flag byte and password bytes only in edit mode. A password is required
 * before internal access can be activated. The table rows and buttons show whole on either side of
 * the split. Leaving edit mode without a restart leaves the configuration and the CPU as they
 * were.
 */
package VM;

import device.DeviceStub;

import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Test;

import static VM.VMPanelTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testutil.Gui.*;

public class MBoxEditorTest {

    DeviceStub stub;

    @After
    public void stop() {
        // cleanUp from VMPanelTest takes care of the stub after every test.
        cleanUp(stub);
    }

    /** The table of the MBoxEditor the right pane shows now. */
    static TableModel table(VMPanel p) {
        // Finds the editor inside the right pane first, then its table.
        return onEdt(() -> find(find(p.rightPane, MBoxEditor.class, x -> true), JTable.class, x -> true).getModel());
    }

    /** Picks a value in a row as the table's combo editor does. */
    static void pick(TableModel t, String value, int row) {
        later(() -> t.setValueAt(value, row, 1));
        // settle runs before the caller reads the device state.
        settle();
    }

    int flags() {
        // Flag byte 4 of mailbox slot 6, read as an unsigned value.
        return stub.getMBoxConfig(6)[4] & 0xff;
    }

    @Test
    public void valuesPickedInTheTableReachTheDeviceOnlyInEditMode() throws Exception {
        stub = startDevice(null);
        // Slot 6 holds mailbox 600 with flags 0x03.
        mbox(stub, 6, 600, 0x03);
        VMPanel p = refreshed();
        enterEditMode(stub);
        select(p, 600);
        TableModel t = table(p);
        // its rows show whole above the split divider, the buttons whole below it
        JTable list = onEdt(() -> find(p.rightPane, JTable.class, x -> true));
        JButton borrar = onEdt(() -> find(p.rightPane, JButton.class, b -> b.getText().startsWith("Borrar todos")));
        // The table is 4 rows high and fully visible, and the button has a size and is fully
        // visible.
        waitFor(() -> list.getVisibleRect().height == list.getHeight() && list.getHeight() == 4 * list.getRowHeight()
                && borrar.getVisibleRect().height == borrar.getHeight() && borrar.getHeight() > 0, 10000);

        pick(t, "Deshabilitada", 0);
        // Deshabilitada clears bit 0x01: 0x03 becomes 0x02.
        assertEquals(0x02, flags());

        pick(t, "Activado", 2);   // internal access needs a password first
        assertTrue(shown().contains("Debe asignar una contraseña para activar esta función."));
        // Queues a five-digit entry, a non-digit entry and then the valid 123456, each followed by
        // OK; the first two cause the two error messages checked below.
        answer("12345", OK, "12a456", OK, "123456");
        pick(t, "Asignada", 1);
        // Assigning the password takes the flags from 0x02 to 0x12.
        assertEquals(0x12, flags());
        // The six digits are stored one per byte at offsets 8 to 13.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, Arrays.copyOfRange(stub.getMBoxConfig(6), 8, 14));
        assertTrue(shown().contains("La contraseña debe contener 6 dígitos."));
        assertTrue(shown().contains("La contraseña sólo puede contener dígitos entre 0 y 9."));

        pick(t, "Activado", 3);
        // Activating row 3 adds bit 0x04: 0x12 | 0x04 = 0x16.
        assertEquals(0x16, flags());

        answer(JOptionPane.NO_OPTION);   // leave edit mode without restarting
        click("Modo edición");
        settle();
        assertFalse(onEdt(() -> p.isEditing()));
        byte[] before = stub.getMBoxConfig(6);
        TableModel ro = table(p);
        // Outside edit mode, the table ignores the new value, the config bytes stay the same and
        // the CPU is not reset.
        onEdt(() -> {
            ro.setValueAt("Habilitada", 0, 1);
            return null;
        });
        assertEquals("Deshabilitada", onEdt(() -> ro.getValueAt(0, 1)));
        assertArrayEquals(before, stub.getMBoxConfig(6));
        synchronized (stub) {
            assertEquals(0, stub.resetCpuCount);
        }
    }
}
