/*
 * Property table that edits one PA's config, PAI.pat_configs[num_pat], as 24 rows. onTableChanged
 * copies edits into the config and then calls PAI.PATChanged. refreshItem and refreshData copy the
 * config back into the row values. The config must exist before the pane is built, because the
 * constructor already reads it.
 */
package PA;

import UI.JPropItem;
import UI.JPropTable;

import VMail.VMail_2;

import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;

public class PAConfigPane extends JPropTable {

    private PAInterface PAI;
    private int num_pat;
    

    private void MsgErr(String err) {
        JOptionPane.showMessageDialog(null,
                err,
                "Error",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Prompts until a number from 100 to 899 is entered and returns it, or returns -1 if the
     * dialog is cancelled. A stored 0 means unassigned, so the prompt starts from 100. Text that
     * fails to parse leaves res at -1, so the range message also shows before asking again.
     */
    private int askForFlex(int currentValue) {
        int param = 0;
        int res = -1;
        if(currentValue==0){
            currentValue = 100;
        }
        while (res < 0) {
            String ins = JOptionPane.showInputDialog("Ingrese el número flexible donde se dejarán los mensajes",String.valueOf(currentValue));
            if (ins == null) {//cancelo dialogo
                return -1;
            }
            try {
                res = Integer.valueOf(ins);

            } catch (Exception e) {
                MsgErr("Número no válido");
            }

            if (res < 100 || res > 899) {
                MsgErr("El número de interno debe ser un número entre 100 y 900.");
                res = -1;
                continue;
            }

        }


        return res;
    }

    @Override
    public void onTableChanged(TableModelEvent e) {
        int row = e.getFirstRow();
        // items is the row array kept by the parent table; for rows 0 to 2 the chosen option's
        // position is stored as is.
        int valueIndex = items[row].getValueIndex();
        
        if (row == 0) {// habilitacion
            PAI.pat_configs[num_pat].habilitacion = valueIndex;
        } else if (row == 1) {//mensaje en diurno
            PAI.pat_configs[num_pat].num_slot_diurno = valueIndex;

        } else if (row == 2) {//mensaje en nocturno
            PAI.pat_configs[num_pat].num_slot_nocturno = valueIndex;

        } else if (row < 15) {//lineas 1 a 12
            // Option 1 is "Activada", so rows 3 to 14 map to LU_activada[0] through
            // LU_activada[11].
            if (valueIndex == 1) {
                PAI.pat_configs[num_pat].LU_activada[row - 3] = true;
            } else {
                PAI.pat_configs[num_pat].LU_activada[row - 3] = false;
            }

        } else {//pedir numero flexible, grupo 0 al 8
            // Group rows 15 to 23 map to destinoGrupo[0] to destinoGrupo[8]. For example, row 17
            // gives 17 - 3 - 12 = 2, which is "Casilla de grupo 3".
            int grupo = row - 3 - 12;
            if (valueIndex == 0) {
                PAI.pat_configs[num_pat].destinoGrupo[grupo] = 0;// no asignado
                items[row].setOptionValue(1,"Asignar Flexible");
            }else{

                // Cancelling the prompt clears the group to 0, the same as picking "No asignada".
                int res = askForFlex(PAI.pat_configs[num_pat].destinoGrupo[grupo]);
                if (res<0){
                    PAI.pat_configs[num_pat].destinoGrupo[grupo] = 0;
                }else{
                    PAI.pat_configs[num_pat].destinoGrupo[grupo] = res;
                }
            }
            // Only group rows are redrawn, because their option 1 label carries the chosen number
            // and a cancelled prompt must fall back to option 0.
            refreshItem(row,items);
            setItems(items);
        }
        // Reached for every row, so the owner hears of each edit.
        PAI.PATChanged(num_pat);
    }

    public PAConfigPane(String descr, PAInterface pai, int pa) {
        super(descr);
        // num_pat and PAI must be set before addItems, which reads the config through refreshData.
        num_pat = pa;
        PAI = pai;
        addItems();



    }

    /**
     * A destinoGrupo of 0 shows as unassigned; any other value becomes option 1's label, so 250
     * shows as "Flexible 250".
     */
    public void refreshItem(int item, JPropItem[] items) {
        if (item == 0) {
            items[0].setValueIndex(PAI.pat_configs[num_pat].habilitacion);

        } else if (item == 1) {
            items[1].setValueIndex(PAI.pat_configs[num_pat].num_slot_diurno);

        } else if (item == 2) {
            items[2].setValueIndex(PAI.pat_configs[num_pat].num_slot_nocturno);

        } else if (item < 15) {
            if (PAI.pat_configs[num_pat].LU_activada[item - 3]) {
                items[item].setValueIndex(1);
            } else {
                items[item].setValueIndex(0);
            }

        } else {
            int grupo = item - 3 - 12;
            if (PAI.pat_configs[num_pat].destinoGrupo[grupo] == 0) {
                items[item].setOptionValue(1,"Asignar Flexible");
                items[item].setValueIndex(0);
            }else{
                items[item].setOptionValue(1,"Flexible "+PAI.pat_configs[num_pat].destinoGrupo[grupo]);
                items[item].setValueIndex(1);
            }
        }
    }

    public void refreshData(JPropItem[] items) {
        // refrescar items segun modelo de datos en PAI
        // fila 0 es habilitacion
        // fila 1 es mensaje diurno
        // fila 2 es mensaje nocturno
        // filas 3-14 LU desactivada o activada (0-1)
        // filas 15-23 grupo asignado
        int i = 0;
        for (i = 0; i < items.length; i++) {
            refreshItem(i, items);
        }
        setItems(items);
    }

    private void addItems() {
        JPropItem items[];

        // Los mensajes primarios parten del 1
        String str_slots[] = new String[22];
        int j;
        // Primary names fill the first PAT_NUM_MSG_PRI slots and secondary names follow, so
        // together they must fit the 22 entries. A slot's position is the value stored in
        // num_slot_diurno or num_slot_nocturno.
        for (j = 0; j < VMail_2.PAT_NUM_MSG_PRI; j++) {
            str_slots[j] = "Mensaje Primario " + (j + 1);
        }
        for (j = 0; j < VMail_2.PAT_NUM_MSG_SEC; j++) {
            str_slots[VMail_2.PAT_NUM_MSG_PRI + j] = "Mensaje Secundario " + (j + 1);
        }

        items = new JPropItem[24];
        items[0] = new JPropItem("Habilitación",
                true,
                new String[]{"Deshabilitado", "Diurno", "Nocturno", "Siempre"});

        items[1] = new JPropItem("Mensaje en Diurno",
                true,
                str_slots);
        items[2] = new JPropItem("Mensaje en Nocturno",
                true,
                str_slots);
        items[0].setValueIndex(0);
        items[1].setValueIndex(0);
        items[2].setValueIndex(0);
        int i = 0;
        for (i = 0; i < 12; i++) {
            items[3 + i] = new JPropItem("LU " + (i + 1),
                    true,
                    new String[]{"Desactivada", "Activada"});
            items[3 + i].setValueIndex(0);
        }
        for (i = 0; i < 9; i++) {
            items[15 + i] = new JPropItem("Casilla de grupo " + (i + 1),
                    true,
                    new String[]{"No asignada", "Asignar Flexible"});
            items[15 + i].setValueIndex(0);
            items[15+i].setDoDefaultOnClick();

        }

        // The zero indices set above are replaced here by the values in the stored config.
        refreshData(items);
        setItems(items);
    }
}
