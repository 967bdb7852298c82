/*
 * Shows a borderless window with the application's version string above a logo image, centred on
 * the screen. It is used two ways: a timed startup splash that blocks the calling thread and then
 * hides itself, or an about box that stays open until the user presses the mouse on the logo. The
 * constructor's flag picks between the two. It decides only whether the mouse listener is
 * attached.
 */
package Splash;

import app.App;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

public class Splash_2 extends JWindow implements MouseListener
{		
	/*
	 * Implementation of mouse clicks.
	 */
	
	public void mousePressed(MouseEvent ev) {
		setVisible(false);
	}
	public void mouseExited(MouseEvent event) {	}
	public void mouseReleased(MouseEvent event) {}
	public void mouseClicked(MouseEvent event) {}
	public void mouseEntered(MouseEvent event) {}

		
	/*
     * Returns an ImageIcon, or null if the path was invalid.
     */
	
    protected ImageIcon createImageIcon(String path,
                                               String description) {
        // Resolves the name relative to this class's package on the classpath, so
        // "logo_nexo_color.gif" must sit beside this class in the Splash package.
        URL imgURL = getClass().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

   
    /*
	 * Show splash screen on program startup
	 */
	
	public static void showSplashScreen(){
		Splash_2 splash = new Splash_2(true); 
		splash.toFront();
	    splash.setAlwaysOnTop(true);
	    splash.setVisible(true);	
	    // Blocks the calling thread for 1300 ms while the splash is visible; an interruption just
	    // ends the wait early.
	    try { Thread.sleep(1300); } catch (Exception e) {}	    
	    splash.setVisible(false);	    
	    splash.setAlwaysOnTop(false);	
	}
	
	public static void showAboutBox(){
		// Not hidden here: the window stays up until mousePressed fires on the logo.
		Splash_2 splash = new Splash_2(false);
		splash.setAlwaysOnTop(true);
		splash.setVisible(true);
	}
		
	public Splash_2(boolean isSplash)
	{
		String nombre_app = App.getVersionString();


		setLayout(new BorderLayout());
		JPanel panel = new JPanel();
			
		panel.setLayout(new BorderLayout());
		
		Icon icon  = createImageIcon("logo_nexo_color.gif", "Splash");
		
		// In about-box mode the listener goes on the image label, so only presses inside the logo
		// close the window.
		JLabel img=new JLabel(icon, SwingConstants.CENTER);
		if(!isSplash)
			img.addMouseListener(this);
		img.setBackground(Color.white);
		setBackground(Color.white);
		
		panel.add(img, BorderLayout.CENTER);
		panel.setBackground(Color.white);
		
		JLabel nombre = new JLabel(nombre_app, SwingConstants.CENTER);
		
		Font font = nombre.getFont();
		nombre.setFont(new Font(font.getFontName(), Font.BOLD, 16));
		
		nombre.setBackground(new Color(240,240,240));
		nombre.setBorder(BorderFactory.createEtchedBorder());
		nombre.setOpaque(true);
		panel.add(nombre, BorderLayout.NORTH);
		panel.setBorder(BorderFactory.createEtchedBorder());
		
		// Leaves an 80-pixel margin in each direction around the logo for the title label and
		// borders.
		setSize(icon.getIconWidth() + 80, icon.getIconHeight()  + 80);
		
		
		getContentPane().setBackground(Color.white);

		Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the window on the screen, e.g. a 1920x1080 screen and a 480x380 window give
		// (720, 350).
		setLocation((ss.width - getWidth())/2, (ss.height - getHeight())/2);
		
		add(panel, BorderLayout.CENTER);
		
		
		doLayout();
	}
}
