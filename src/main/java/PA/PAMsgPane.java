/*
 * Edits one message entry, PAI.messages[num_pat][num_msg], as a twelve-row property table: row 0
 * is the hab_discado_interno flag, row 1 the default action, and rows 2 to 11 map to accion[0] to
 * accion[9]. When a new action is picked, onTableChanged writes the code to the model, then
 * editParam and askForActionParam prompt for its parameter; the old code is restored if that
 * prompt is cancelled. A right click on column 1 offers the same parameter prompt without changing
 * the action. refreshItem copies model values back into the rows, using getAccion to build labels
 * that include the parameter, and each change ends with PAI.MsgChanged.
 */
package PA;

import UI.JPropItem;
import UI.JPropTable;

import VMail.PATActions;
import VMail.VMail_2;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.TableModelEvent;

public class PAMsgPane extends JPropTable {

	private PAInterface PAI;
	private int num_msg;
	private int num_pat;
	private PAForm parentF;

	/**
	 * Size of every action option list; option i is labelled PATActions.asString(i), so a row's
	 * value index equals the stored action code.
	 */
	private final int lastItem = PATActions.numActions;

	public PAMsgPane(String descr, PAForm _parent, PAInterface pai, int pat, int msg) {
		super(descr);
		parentF = _parent;
		PAI = pai;
		num_msg = msg;
		num_pat = pat;
		addItems();
	}


	@Override
	protected void onTableClick(MouseEvent e, final int row, final int col) {
		abstract class myListener implements ActionListener {};

		final PAMsgPane thisPane = this;
		int accion;
		int param;

		// Only a right click (BUTTON3) in the value column opens the menu; the row is selected
		// first so it stays highlighted while the menu shows.
		if (e.getButton() == MouseEvent.BUTTON3 && col == 1){
			lista.setRowSelectionInterval(row, row);

			// Row 0 is the on/off flag and carries no parameter.
			if (row == 0)
				return;

			// Rows from 2 on are offset by two into the accion and accion_param arrays, so row 2
			// reads index 0.
			if (row == 1) {
				accion = PAI.messages[num_pat][num_msg].accion_defecto;
				param = PAI.messages[num_pat][num_msg].accion_defecto_param;
			} else {
				accion = PAI.messages[num_pat][num_msg].accion[row - 2];
				param = PAI.messages[num_pat][num_msg].accion_param[row - 2];
			}

			/* actions without a parameter have nothing to edit */
			switch (accion) {
			case PATActions.None:
			case PATActions.CheckVoiceMail:
			case PATActions.HangUp:
				return;
			}

			JPopupMenu popup = new JPopupMenu("Hola");
			popup.setInvoker(this);
			popup.setLocation(e.getXOnScreen(), e.getYOnScreen());

			// The listener captures the final row, so the menu item edits the row that was clicked
			// rather than whatever is selected later.
			myListener listener = new myListener() {


				public void actionPerformed(ActionEvent e) {
					if (e.getActionCommand().equals("Edit")) {
						editParam(row);
					} else if (e.getActionCommand().equals("Descargar audio...")) {

					}
				}
			};

			JMenuItem item;

			popup.add(item = new JMenuItem("Editar valor..."));
			item.setActionCommand("Edit");
			item.setBackground(Color.white);
			item.setHorizontalTextPosition(JMenuItem.LEFT);
			item.addActionListener(listener);

			popup.setVisible(true);
		}
	}

	/**
	 * Builds a row label from the action name plus its parameter. For PlayMsg the parameter is a
	 * combined index: values below PAT_NUM_MSG_PRI are primary messages and the rest are
	 * secondary, both shown counting from 1, so a param equal to PAT_NUM_MSG_PRI reads as
	 * Secundario 1.
	 */
	private String getAccion(int accion, int param) {
		String s;

		s = PATActions.asString(accion);

		switch (accion) {
		case PATActions.CallFlex:
		case PATActions.CallGrupo:
		case PATActions.ForceLeaveMsg:
			s += " " + param;
			break;

		case PATActions.PlayMsg:
			if (param < VMail_2.PAT_NUM_MSG_PRI) {
				s += " Primario ";
			} else {
				s += " Secundario ";
				param -= VMail_2.PAT_NUM_MSG_PRI;
			}
			s += param + 1;
			break;
		}

		return s;
	}

	private void MsgErr(String err) {
		JOptionPane.showMessageDialog(null, err, "Error", 
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Returns true only when a connection is made and the voicemail reports a mailbox for that
	 * extension. Otherwise it returns false, showing a message except when tryConnect itself
	 * fails; any exception is reported as a connection failure.
	 */
	private boolean checkFlexible(int flex) {
		if (!parentF.connPanel.tryConnect())
			return false;

		try {
			if (VMail_2.isMBoxConfigured(flex))
				return true;
			MsgErr("No se ha asignado casilla alguna para el flexible " + flex
					+ " \n" +
					"Para poder continuar debe primero crear una casilla para" +
					" dicho interno en el Correo de Voz.");
			return false;

		}
		catch (Exception e) {
			MsgErr("No se pudo conectar con el NVM-4E.");
			return false;
		}
	}


	/**
	 * Returns the chosen parameter, 0 for actions that take none, or -1 when the dialog is
	 * cancelled, and callers treat any negative result as a cancel. currentValue seeds the prompt,
	 * with 0 replaced by a default in the numeric cases.
	 */
	private int askForActionParam(int action, int currentValue) {
		int param = 0;
		int res = -1;
		String ins;

		switch (action) {
		case PATActions.None:
		case PATActions.CheckVoiceMail:
		case PATActions.HangUp:
			res = 0;
			break;

		case PATActions.CallFlex:
			if (currentValue == 0)
				currentValue = 100;
			// res is below zero at the top of each pass, and text that fails to parse leaves it
			// there, so the loop repeats until a value from 100 to 899 is entered or the dialog is
			// cancelled.
			while (res < 0) {
				ins = JOptionPane.showInputDialog("Ingrese número flexible a llamar",
						String.valueOf(currentValue));
				if (ins == null)
					return -1;
				try {
					res = Integer.valueOf(ins);
				}
				catch (Exception e) {
					MsgErr("Número no válido");
				}

				if (res < 100 || res > 899) {
					MsgErr("El número de interno debe ser un número entre 100 y 900.");
					res = -1;
				}
			}
			break;

		case PATActions.CallGrupo:
			if (currentValue == 0)
				currentValue = 1;
			
			while (res < 0) {
				ins = JOptionPane.showInputDialog("Ingrese número de grupo a llamar",
						String.valueOf(currentValue));

				if (ins == null) {
					/* we cancelled */
					return -1;
				}

				try {
					res = Integer.valueOf(ins);
				}
				catch (Exception e) {
					MsgErr("Número no válido");
				}
				// Only the upper bound is checked here; a negative number leaves res below zero,
				// so the loop asks again without an error message.
				if (res > 9) {
					MsgErr("El número de grupo debe ser un número entre 0 y 9.");
					res = -1;
				}
			}
			break;

		case PATActions.PlayMsg:
			// Options list the primary messages first and then the secondary ones, so an option's
			// position is the same combined index that getAccion decodes.
			String[] values = new String[22];
			int i;

			for (i = 0; i < VMail_2.PAT_NUM_MSG_PRI; i++) {
				values[i] = "Mensaje Primario " + (i + 1);
			}
			for (i = 0; i < VMail_2.PAT_NUM_MSG_SEC; i++) {
				values[VMail_2.PAT_NUM_MSG_PRI + i] = "Mensaje Secundario " + (i + 1);
			}

			// values[currentValue] would throw for an index past the array, so the preselection
			// falls back to the first message.
			if (currentValue >= values.length)
				currentValue = 0;

			Object o = JOptionPane.showInputDialog(null,
					"Mensaje a reproducir",
					"Mensaje",
					JOptionPane.INFORMATION_MESSAGE,
					null, values, values[currentValue]);

			if (o == null)
				return -1;

			ins = (String) o;

			// The result is found by matching the chosen string back against the options; if
			// nothing matches, res stays at -1.
			for (i = 0; i < values.length; i++) {
				if (ins.equals(values[i])) {
					res = i;
					return res;
				}
			}
			break;

		case PATActions.ForceLeaveMsg:
			if (currentValue == 0)
				currentValue = 100;
			
			while (res < 0) {
				ins = JOptionPane.showInputDialog("Ingrese número flexible donde se dejará el mensaje",
						String.valueOf(currentValue));

				if (ins == null) {
					/* we cancelled */
					return -1;
				}

				try {
					res = Integer.valueOf(ins);
				}
				catch (Exception e) {
					MsgErr("Número no válido");
				}

				// Only an extension within the range is passed to checkFlexible, which must also
				// find a mailbox for it before the value is accepted.
				if (res < 100 || res > 899) {
					MsgErr("El número de interno debe ser un número entre 100 y 900.");
					res = -1;
				}
				else if (!checkFlexible(res))
					res = -1;
			} 
			break;
		}
		return res;
	}

	/**
	 * Prompts for the parameter of the row's current action and stores it, returning false for row
	 * 0 or on cancel with the model untouched. For actions without a parameter the prompt returns
	 * 0 at once, so the stored parameter is reset to 0 and true is returned.
	 */
	private boolean editParam(int row) {
		int accion;
		int param;

		/* discado interno - nothing to edit... */
		if (row == 0)
			return false;

		if (row == 1) {
			accion = PAI.messages[num_pat][num_msg].accion_defecto;
			param = PAI.messages[num_pat][num_msg].accion_defecto_param;
		} else {
			accion = PAI.messages[num_pat][num_msg].accion[row - 2];
			param = PAI.messages[num_pat][num_msg].accion_param[row - 2];		
		}

		int val = askForActionParam(accion, param);

		/* user cancelled... */
		if (val < 0) {
			return false;
		}

		if (row == 1) {
			PAI.messages[num_pat][num_msg].accion_defecto_param = val;
		} else {
			PAI.messages[num_pat][num_msg].accion_param[row-2] = val;
		}

		// Rebuilds the row label so the new parameter shows before the table is repainted.
		this.refreshItem(row, items);
		this.updateTableItems();

		return true;
	}

	/**
	 * Runs after the user picks a value in a row; the model is written before editParam so the
	 * parameter prompt matches the newly chosen action.
	 */
	@Override
	public void onTableChanged(TableModelEvent e) {
		int row = e.getFirstRow();

		int val;
		int oldVal;

		val = items[row].getValueIndex();

		if (row == 0) {
			// Option 1 is Habilitado, so any nonzero index enables the flag.
			if (val != 0)
				PAI.messages[num_pat][num_msg].hab_discado_interno = true;
			else
				PAI.messages[num_pat][num_msg].hab_discado_interno = false;
		} else if (row == 1) {
			oldVal = PAI.messages[num_pat][num_msg].accion_defecto;
			PAI.messages[num_pat][num_msg].accion_defecto = val;

			// On cancel the previous action code is restored and the row is reloaded from the
			// model, undoing the user's selection.
			if (!editParam(row)) {
				PAI.messages[num_pat][num_msg].accion_defecto = oldVal;
				this.refreshItem(row, items);
				this.updateTableItems();
			}

			// When the row ends up as None, its options are rebuilt from plain action names and
			// index 0 is selected.
			if (PAI.messages[num_pat][num_msg].accion_defecto == PATActions.None)
				updateDefaultActionItem(row, true);
		} else {
			oldVal = PAI.messages[num_pat][num_msg].accion[row - 2];
			PAI.messages[num_pat][num_msg].accion[row - 2] = val;

			if (!editParam(row)) {
				PAI.messages[num_pat][num_msg].accion[row - 2] = oldVal;
				this.refreshItem(row, items);
				this.updateTableItems();
			}

			if (PAI.messages[num_pat][num_msg].accion[row - 2] == PATActions.None)
				updateDefaultActionItem(row, true);
		}

		// Called on every change, including a cancelled one that restored the old value.
		PAI.MsgChanged(num_pat, num_msg);
	}


	/**
	 * Row 0 shows index 1 when the flag is set. Action rows select the stored action code and pass
	 * that code, with its getAccion label, to setOptionValue so the parameter is visible.
	 */
	public void refreshItem(int item, JPropItem[] items) {
		if (item == 0) {
			if (PAI.messages[num_pat][num_msg].hab_discado_interno) {
				items[0].setValueIndex(1);
			} else {
				items[0].setValueIndex(0);
			}
		} else if (item == 1) {
			items[1].setValueIndex(PAI.messages[num_pat][num_msg].accion_defecto);
			items[1].setOptionValue(
					PAI.messages[num_pat][num_msg].accion_defecto,
					getAccion(PAI.messages[num_pat][num_msg].accion_defecto,
							PAI.messages[num_pat][num_msg].accion_defecto_param
							));
		} else {
			int accion = PAI.messages[num_pat][num_msg].accion[item - 2]; 
			items[item].setValueIndex(accion);
			items[item].setOptionValue(accion, 
					getAccion(accion,
							PAI.messages[num_pat][num_msg].accion_param[item - 2])
			);
		}
	}

	public void refreshData(JPropItem[] items) {
		for (int i = 0; i < items.length; i++) {
			refreshItem(i, items);
		}
		this.updateTableItems();
	}

	/**
	 * Replaces the row's option list with freshly built plain action names, selects index 0, and
	 * redraws the table only when forceUpdate is true.
	 */
	private void updateDefaultActionItem(int row, boolean forceUpdate) {

		String[] accion_tipo = new String[lastItem];

		for (int i = 0; i < accion_tipo.length; i++) {
			accion_tipo[i] = PATActions.asString(i);
		}

		JPropItem items[] = this.getItems();

		items[row].setOptions(accion_tipo);
		items[row].setValueIndex(0);
		items[row].setDoDefaultOnClick();

		if (forceUpdate) {
			updateTableItems();
		}
	}

	private void addItems() {

		// Twelve rows: the flag, the default action and ten numbered actions 0 to 9, matching the
		// row-minus-two offset used elsewhere.
		JPropItem items[] = new JPropItem[12];
		String accion_tipo[] = new String[lastItem];
		int i;
		
		for (i = 0; i < accion_tipo.length; i++) {
			accion_tipo[i] = PATActions.asString(i);
		}

		items[0] = new JPropItem("DISA por discado directo", true,
				new String[] {"Deshabilitado", "Habilitado"}
		);
		items[0].setValueIndex(0);

		items[1] = new JPropItem("Acción por defecto", true, accion_tipo);
		items[1].setValueIndex(0);
		items[1].setDoDefaultOnClick();

		for (i = 0; i < 10; i++) {
			// Each numbered row gets its own copy of the names array instead of sharing row 1's
			// array.
			items[2 + i] = new JPropItem("Acción " + i, true, accion_tipo.clone());
			items[2 + i].setValueIndex(0);
			items[2 + i].setDoDefaultOnClick();
		}

		setItems(items);
		// Rows are created at index 0 and then filled from the current model values.
		refreshData(this.items);
	}
}
