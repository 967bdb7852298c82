/*
 * Static helpers for Swing dialogs: file choosers filtered to one extension, and yes/no
 * confirmations. Each dialog has a null parent, and each returns null or false when the user backs
 * out.
 */
package UI;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Util {

    private static JFileChooser newChooser(String folder, String extension, String description) {
        JFileChooser jfc = new JFileChooser(folder);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The filter limits which files are listed, not the name that can be typed; FILES_ONLY
        // hides directories as choices.
        jfc.setFileFilter(new FileNameExtensionFilter(description, extension));
        return jfc;
    }

    /** Devuelve el archivo elegido, con la extensión agregada si falta, o null si se canceló. */
    public static String saveFileDialog(String folder, String extension, String description) {
        JFileChooser jfc = newChooser(folder, extension, description);
        if (jfc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
            return null;
        String fileName = jfc.getSelectedFile().getAbsolutePath();
        // The check ignores case: choosing "datos" with extension "wav" gives "datos.wav", while
        // "DATOS.WAV" is kept as typed.
        if (!fileName.toLowerCase().endsWith("." + extension.toLowerCase()))
            fileName += "." + extension;
        return fileName;
    }

    /** Devuelve el archivo elegido o null si se canceló. */
    public static String openFileDialog(String folder, String extension, String description) {
        JFileChooser jfc = newChooser(folder, extension, description);
        if (jfc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
            return null;
        File f = jfc.getSelectedFile();
        return f.getAbsolutePath();
    }

    public static boolean ConfirmWarningDialog(String message, String title) {
        // Closing the dialog returns CLOSED_OPTION, so only an explicit Yes gives true.
        return JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
    }

    public static boolean ConfirmQuestionDialog(String message, String title) {
        return JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
    }
}
