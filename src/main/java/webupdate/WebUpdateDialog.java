/*
 * Checks the update server in the background as soon as the dialog is built, then offers to
 * download a newer installer. A SwingWorker runs buscarVersion off the event thread, which sets
 * ultima and fileName; its done method shows them on the event thread. A non-null fileName means a
 * newer version was found and enables Descargar, whose handler asks for a destination and streams
 * the installer there in a second worker.
 */
package webupdate;

import UI.Util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * Busca en el servidor de actualizaciones (getWebUpgradeBase()/version.txt: primera línea la
 * última versión "mayor.menor", segunda el nombre de su instalador) y descarga el instalador
 * cuando la versión es más nueva que la instalada.
 */
public class WebUpdateDialog extends JDialog {

    /**
     * In milliseconds; used for both the connect and the read timeout.
     */
    static final int TIMEOUT = 10000;

    AppUpdate app;
    String fileName = null;
    String ultima = "-";
    JLabel labelInstalada = new JLabel();
    JLabel labelUltima = new JLabel("-");
    JLabel labelEstado = new JLabel("Buscando actualizaciones...");
    JButton butDescargar = new JButton("Descargar");

    public WebUpdateDialog(Frame parent, boolean modal, AppUpdate _app) {
        super(parent, modal);
        app = _app;
        setTitle("Actualizar Software");
        int v = app.getIntVersion();
        // Two-digit minor part: 305 shows as "3.05", 1207 as "12.07".
        labelInstalada.setText(v / 100 + "." + String.format("%1$02d", v % 100));

        JPanel info = new JPanel(new GridLayout(0, 2, 10, 5));
        info.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        info.add(new JLabel("Versión instalada:"));
        info.add(labelInstalada);
        info.add(new JLabel("Última versión:"));
        info.add(labelUltima);

        JButton butCerrar = new JButton("Cerrar");
        butCerrar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        butDescargar.setEnabled(false);
        butDescargar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                descargar();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(butDescargar);
        buttons.add(butCerrar);

        labelEstado.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        add(info, BorderLayout.NORTH);
        add(labelEstado, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        setSize(480, 200);

        // Started in the constructor, before the dialog is shown; done runs on the event thread
        // after doInBackground ends, whether it succeeded or threw.
        new SwingWorker<String, Void>() {
            protected String doInBackground() throws Exception {
                return buscarVersion();
            }

            protected void done() {
                labelUltima.setText(ultima);
                // fileName is set only when a newer version exists, so the button stays off for
                // up-to-date or failed checks.
                butDescargar.setEnabled(fileName != null);
                try {
                    labelEstado.setText(get());
                } catch (Exception e) {
                    // get wraps the worker's exception in an ExecutionException, so getCause holds
                    // the one thrown by buscarVersion.
                    labelEstado.setText("No se pudo consultar el servidor de actualizaciones: " + e.getCause().getMessage());
                }
            }
        }.execute();
    }

    private URLConnection open(String name) throws Exception {
        // The base has no trailing slash, so the file name is joined with one.
        URLConnection c = new URL(app.getWebUpgradeBase() + "/" + name).openConnection();
        c.setConnectTimeout(TIMEOUT);
        c.setReadTimeout(TIMEOUT);
        return c;
    }

    /** Lee version.txt y devuelve el texto de estado; fileName queda con el instalador si es más nuevo. */
    String buscarVersion() throws Exception {
        String version, file;
        BufferedReader in = new BufferedReader(new InputStreamReader(open("version.txt").getInputStream(), "UTF-8"));
        try {
            version = in.readLine();
            file = in.readLine();
        } finally {
            in.close();
        }
        // A missing first line gives zero parts, which the next check rejects.
        String[] parts = version == null ? new String[0] : version.trim().split("\\.");
        // Needs exactly two dot-separated parts and a non-blank second line: "3.5" passes, "3" and
        // "3.5.1" fail.
        if (parts.length != 2 || file == null || file.trim().isEmpty())
            throw new Exception("version.txt no válido");
        // Non-numeric parts throw NumberFormatException, which reaches the status label through
        // done.
        int nueva = app.getIntVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        // Set only after parsing succeeds, so a bad file leaves the label at "-".
        ultima = version.trim();
        // An equal or older version leaves fileName null.
        if (nueva <= app.getIntVersion())
            return "El programa está actualizado.";
        fileName = file.trim();
        return "Hay una nueva versión disponible: " + fileName;
    }

    void descargar() {
        int dot = fileName.lastIndexOf('.');
        // The extension is taken after the last dot: "setup.exe" gives "exe"; a name without a dot
        // gives "".
        String ext = dot < 0 ? "" : fileName.substring(dot + 1);
        final String destino = Util.saveFileDialog(".", ext, "Instalador " + fileName);
        if (destino == null)
            return;
        // Disabled during the download and re-enabled only if it fails.
        butDescargar.setEnabled(false);
        labelEstado.setText("Descargando " + fileName + "...");
        new SwingWorker<String, Void>() {
            protected String doInBackground() throws Exception {
                InputStream in = open(fileName).getInputStream();
                OutputStream out = new FileOutputStream(destino);
                try {
                    // Copies the whole response body to the chosen file.
                    in.transferTo(out);
                } finally {
                    in.close();
                    out.close();
                }
                return "La nueva versión se ha descargado en " + destino;
            }

            protected void done() {
                try {
                    labelEstado.setText(get());
                } catch (Exception e) {
                    labelEstado.setText("Error descargando: " + e.getCause().getMessage());
                    butDescargar.setEnabled(true);
                }
            }
        }.execute();
    }
}
