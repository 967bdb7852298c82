/*
 * Starts the application through MainForm.main with the advanced flag. It checks the window title,
 * the three tab titles and the visible connection panel. It expects advanced menu items that a
 * MainForm built with false lacks, then opens the about window from the Ayuda menu. menuItem is
 * shared with the other menu tests.
 */
package Main;

import Splash.Splash_2;

import app.App;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testutil.Gui.*;

public class MainFormTest {

    /**
     * Finds the top menu by its text, then the item inside it by its text; returns null when
     * either is absent.
     */
    static JMenuItem menuItem(MainForm f, String menu, String item) {
        for (int i = 0; i < f.menu.getMenuCount(); i++) {
            JMenu m = f.menu.getMenu(i);
            if (m.getText().equals(menu))
                for (int j = 0; j < m.getItemCount(); j++)
                    if (m.getItem(j) != null && item.equals(m.getItem(j).getText()))
                        return m.getItem(j);
        }
        return null;
    }

    @Test
    public void startShowsTheMainWindowAndTheAboutBox() throws Exception {
        MainForm.main(new String[] {"-avanzado"});
        MainForm f = waitWindow(MainForm.class);
        assertEquals(App.getVersionString(), f.getTitle());
        String[] tabs = onEdt(() -> new String[] {f.tabbedPane.getTitleAt(0), f.tabbedPane.getTitleAt(1), f.tabbedPane.getTitleAt(2)});
        assertEquals("Correo de Voz", tabs[0]);
        assertEquals("Preatendedor", tabs[1]);
        assertEquals("General", tabs[2]);
        assertTrue(f.connPanel.isShowing());
        assertNotNull(menuItem(f, "Avanzadas", "Cambiar audio de espera (Hold On)"));
        assertNotNull(menuItem(f, "Avanzadas", "Obtener fecha y hora"));
        // A form built with false has no clock item, unlike the one started with -avanzado.
        assertNull(onEdt(() -> menuItem(new MainForm(false), "Avanzadas", "Obtener fecha y hora")));

        // later, because the click opens a window that the test waits for next.
        later(() -> menuItem(f, "Ayuda", "Información de la aplicación").doClick());
        waitWindow(Splash_2.class);
    }
}
