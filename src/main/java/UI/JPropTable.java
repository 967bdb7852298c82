/*
 * Shows an array of JPropItem as a two-column table whose model reads items directly, so changes
 * to the items appear only after updateTableItems or setItems. Editing column 1 goes through
 * setValueAt, which maps the chosen text back to an option index and, when it differs, stores it
 * and calls onTableChanged. Items can supply their own editor; the rest get a fresh combo for each
 * edit. Subclasses override onTableChanged and onTableClick.
 */
package UI;

import PA.CustomComboBox;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Tabla de propiedades: una fila por JPropItem, con su nombre y su valor actual; el valor se
 * elige en un combo con las opciones del item. Las subclases reaccionan en onTableChanged.
 */
public class JPropTable extends JPanel {

    /**
     * An empty array, not null, so the model answers zero rows before setItems.
     */
    protected JPropItem[] items = new JPropItem[0];
    protected JTable lista;
    private boolean readOnly = false;
    private final PropTableModel model = new PropTableModel();

    class PropTableModel extends AbstractTableModel {
        public int getRowCount() {
            return items.length;
        }

        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int col) {
            return col == 0 ? "Propiedad" : "Valor";
        }

        public Object getValueAt(int row, int col) {
            return col == 0 ? items[row].nombre : items[row].valueStr;
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // Only the value column, only while the table is not read-only, and only for items
            // marked editable.
            return col == 1 && !readOnly && items[row].editable;
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            // Rejects writes once the cell stopped being editable, for example after
            // setReadOnly(true).
            if (!isCellEditable(row, col))
                return;
            JPropItem item = items[row];
            // Linear search by equals: a value outside the options is ignored, and with duplicate
            // options the first match wins.
            for (int i = 0; i < item.options.length; i++) {
                if (item.options[i].equals(value)) {
                    // Choosing the current option again returns without firing onTableChanged.
                    if (i == item.getValueIndex())
                        return;
                    item.setValueIndex(i);
                    fireTableRowsUpdated(row, row);
                    onTableChanged(new TableModelEvent(this, row));
                    return;
                }
            }
        }
    }

    public JPropTable(String descr) {
        super(new BorderLayout());
        JLabel caption = new JLabel(descr);
        caption.setFont(caption.getFont().deriveFont(Font.BOLD));
        caption.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));

        lista = new JTable(model) {
            @Override
            public TableCellEditor getCellEditor(int row, int col) {
                // Column 0 keeps the standard editor; it is never editable anyway.
                if (col != 1)
                    return super.getCellEditor(row, col);
                JPropItem item = items[row];
                if (!item.isDoDefaultOnClick())
                    return item.getCellEditor();
                // combo que vuelve a su primera opción al hacerle click
                CustomComboBox combo = new CustomComboBox(true, item.options);
                for (String option : item.options)
                    combo.addItem(option);
                // A new combo is built for every edit and preselected to the stored index, so
                // editing starts from the current value.
                combo.setSelectedIndex(item.getValueIndex());
                return new DefaultCellEditor(combo);
            }
        };
        lista.setRowHeight(20);
        lista.getTableHeader().setReorderingAllowed(false);
        lista.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int row = lista.rowAtPoint(e.getPoint());
                int col = lista.columnAtPoint(e.getPoint());
                // rowAtPoint and columnAtPoint return -1 outside the cells, such as the empty area
                // below the last row, and those clicks are dropped.
                if (row >= 0 && col >= 0)
                    onTableClick(e, row, col);
            }
        });

        add(caption, BorderLayout.NORTH);
        add(new JScrollPane(lista), BorderLayout.CENTER);
    }

    public void setItems(JPropItem[] newItems) {
        // Keeps the caller's array itself, so later changes to its elements show after
        // updateTableItems.
        items = newItems;
        updateTableItems();
    }

    public JPropItem[] getItems() {
        return items;
    }

    /** Vuelve a dibujar las filas desde los items; no llama a onTableChanged. */
    public void updateTableItems() {
        model.fireTableDataChanged();
    }

    public void setReadOnly(boolean ro) {
        readOnly = ro;
        // Cancelling rather than stopping drops a value still being edited instead of committing
        // it.
        if (ro && lista.isEditing())
            lista.getCellEditor().cancelCellEditing();
    }

    /** Llamado una vez cuando el usuario elige un valor nuevo en la fila e.getFirstRow(). */
    public void onTableChanged(TableModelEvent e) {
    }

    protected void onTableClick(MouseEvent e, int row, int col) {
    }
}
