/*
 * Checks the software-update dialog against an UpdateServerStub that serves files from a temporary
 * folder. The JVM's HTTP proxy properties send the dialog's requests to that stub. Each test
 * writes version.txt (a version line, then an installer file name), opens the dialog and polls its
 * status label. It covers a newer version being downloaded, an equal version, a missing or
 * malformed file, and a dead server.
 */
package webupdate;

import Main.MainForm;

import app.App;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.JMenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import update.UpdateServerStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static testutil.Gui.*;

public class WebUpdateDialogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File served;
    UpdateServerStub server;

    @Before
    public void serve() throws Exception {
        // The answerer must run, because the download asks for its destination through a file
        // chooser fed from the queued files.
        startAnswering();
        served = tmp.newFolder("upg");
        server = UpdateServerStub.start(served, 0);
        // App names the update server's host: the JVM's proxy settings bring it to this machine
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Writes version.txt into the served folder, replacing any earlier contents.
     */
    void version(String text) throws Exception {
        try (FileWriter w = new FileWriter(new File(served, "version.txt"))) {
            w.write(text);
        }
    }

    static boolean status(WebUpdateDialog d, String part) {
        return d.labelEstado.getText().contains(part);
    }

    @Test
    public void newerVersionIsOfferedAndDownloadedWhole() throws Exception {
        version("1.82\r\nsetup-1.82.jar\r\n");
        byte[] installer = new byte[200000];
        new java.util.Random(1).nextBytes(installer);
        Files.write(new File(served, "setup-1.82.jar").toPath(), installer);

        MainForm f = onEdt(() -> new MainForm(false));
        // The item is found in the fourth menu's popup and clicked through later, because the
        // dialog it opens may block.
        later(() -> find(f.getJMenuBar().getMenu(3).getPopupMenu(), JMenuItem.class,
                i -> "Actualizar Software".equals(i.getText())).doClick());
        WebUpdateDialog d = waitWindow(WebUpdateDialog.class);
        waitFor(() -> status(d, "Hay una nueva versión disponible"), 10000);
        waitFor(() -> find(d, JLabel.class, l -> "1.82".equals(l.getText())) != null, 1000);

        File dest = new File(tmp.getRoot(), "bajado");
        chooseFile(dest);
        later(() -> d.butDescargar.doClick());
        // The ".jar" extension is appended to the chosen name, as in the status text checked here.
        waitFor(() -> status(d, "se ha descargado en " + dest.getPath() + ".jar"), 10000);
        assertArrayEquals(installer, Files.readAllBytes(new File(dest.getPath() + ".jar").toPath()));
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        // The version line is built from App's own version, so the dialog must report it is up to
        // date and keep the download button disabled.
        version(App.MajorVersion + "." + App.MinorVersion + "\nsetup.jar\n");
        WebUpdateDialog d = onEdt(() -> new WebUpdateDialog(null, false, new App()));
        waitFor(() -> status(d, "El programa está actualizado."), 10000);
        assertFalse(onEdt(() -> d.butDescargar.isEnabled()));
    }

    @Test
    public void unreachableServerOrBadFileGivesAMessage() throws Exception {
        // No version.txt exists yet, so the query fails and the dialog reports it.
        WebUpdateDialog d = onEdt(() -> new WebUpdateDialog(null, false, new App()));
        waitFor(() -> status(d, "No se pudo consultar el servidor de actualizaciones"), 10000);

        // "nueva" is not a version number, so the file is reported as invalid.
        version("nueva\n");
        WebUpdateDialog bad = onEdt(() -> new WebUpdateDialog(null, false, new App()));
        waitFor(() -> status(bad, "version.txt no válido"), 10000);

        int closed;
        // The socket is opened on a free port and closed at once, leaving a port with no listener
        // for the proxy setting.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(closed));
        WebUpdateDialog dead = onEdt(() -> new WebUpdateDialog(null, false, new App()));
        waitFor(() -> status(dead, "No se pudo consultar el servidor de actualizaciones"), 10000);
        assertFalse(onEdt(() -> dead.butDescargar.isEnabled()));
    }
}
