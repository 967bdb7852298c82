package UI;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**
 * The progress window shown while the program talks to the NVM-4E (backups, audio transfers,
 * message deletion); VMail_2 keeps one in VMail_2.ProgressMonitor.
 */
public class CustomProgressMonitor extends ProgressMonitor {

    public CustomProgressMonitor(Component parent, Object message, String note, int min, int max) {
        super(parent, message, note, min, max);
    }
}
