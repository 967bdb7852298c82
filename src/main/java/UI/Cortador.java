/*
 * Static confirmation helpers for device-wide actions. One asks before stopping all voice-mail
 * ports, and the other offers a restart after configuration changes. Each shows a dialog and calls
 * VMail_2. Any failure is reported in an error dialog. setMainForm must be called before a
 * confirmed restart, because that path leaves the main form's edit mode.
 */
package UI;

import Main.MainForm;

import VMail.VMail_2;

import javax.swing.JOptionPane;

public class Cortador {

	private static MainForm mainForm;


	public static void setMainForm(MainForm mf) {
		mainForm = mf;
	}

	/**
	 * Returns true only when the user confirms and stopping every port succeeds. A declined dialog
	 * or a communication error gives false.
	 */
	public static boolean PreguntarCortar() 
	{
		if (Util.ConfirmWarningDialog("Para proseguir es necesario cortar todas las comunicaciones del NVM-4E, está seguro que desea continuar?\n" +
				"Las llamadas en curso serán terminadas. El NVM-4E no recibirá nuevas llamadas hasta ser reiniciado.", "Cuidado") == false) 
		{
			return false;
		}

		try {
			VMail_2.stopAllPorts();
		} 
		catch (Exception e) 
		{
			MsgErr("Error durante la comunicación.");
			return false;
		}

		return true;
	}

	/**
	 * Returns false only when the restart call fails. Declining the restart also returns true, so
	 * callers cannot tell "declined" from "restarted".
	 */
	public static boolean PreguntarReiniciar() 
	{
		if(JOptionPane.showConfirmDialog(null, 
				"Para que los cambios de configuración tengan efecto debe reiniciar el NVM-4E." +
						" Desea hacerlo ahora?", "Reiniciar NVM-4E?", 
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION ) 
		{


			try {
				VMail_2.resetCPU();
				MsgInfo("El Nexo Voice Mail se está reiniciando.");
				mainForm.exitEditMode();
			}
			catch (Exception e)
			{
				MsgErr("Error reiniciando Nexo Voice Mail: " + e.getMessage());
				return false;
			}

		}

		return true;
	}


	private static void MsgErr(String err)
	{
		JOptionPane.showMessageDialog(null, err, "Error", JOptionPane.ERROR_MESSAGE);
	}

	private static void MsgInfo(String err)
	{
		JOptionPane.showMessageDialog(null, err, "Información", JOptionPane.INFORMATION_MESSAGE);
	}

}
