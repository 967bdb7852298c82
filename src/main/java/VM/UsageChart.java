/*
 * Shows per-mailbox message usage as a stacked 3D bar chart and a 3D pie chart side by side, and
 * can export that view to PDF. The constructor builds the toolbar first, then fillDataSets
 * connects through the ConnPanel and queries VMail_2 for the limits, the overall counts and each
 * mailbox's counts, filling both datasets. The charts are created and added to contentPanel only
 * if that step succeeds. The export button renders contentPanel at its current on-screen size
 * through convertToPdf, so the PDF mirrors what is displayed.
 */
package VM;

import Main.ConnPanel;

import UI.Util;

import VMail.MBoxConfig;
import VMail.MsgsInfo;
import VMail.VMLimits;
import VMail.VMail_2;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.io.FileOutputStream;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.ui.RefineryUtilities;

public class UsageChart extends JFrame {

    /**
     * Used only by fillDataSets, which must connect through it before any VMail_2 query.
     */
    ConnPanel connPanel;
    /**
     * Holds both chart panels in a one-row, two-column grid; it is also the component the PDF
     * export paints, so its size at export time sets the page size.
     */
    JPanel contentPanel = new JPanel(); 
    public static final int CHART_BAR=0;
    public static final int CHART_PIE=1;
    JFreeChart chartBar;
    JFreeChart chartPie;
    ChartPanel pBar;
    ChartPanel pPie;
    private JButton jButton1;
    private JToolBar jToolBar1;
    
    public UsageChart( ConnPanel cpanel) {
        
        contentPanel.setLayout(new GridLayout(1, 2));
        contentPanel.setBorder( BorderFactory.createLineBorder( Color.black, 1));
        
        connPanel=cpanel;
        
        // Runs before loading data, so the toolbar exists even when loading fails and the
        // constructor returns early.
        initComponents();
        
        DefaultCategoryDataset catDataset = new DefaultCategoryDataset();
        DefaultPieDataset pieDataset = new DefaultPieDataset();
        // On false an error has already been reported or the connection failed; the charts, their
        // panels, the size and the centering are then all skipped, and the frame holds only the
        // toolbar.
        if (fillDataSets(catDataset, pieDataset)==false)
            return;
        
        chartBar = createBarChart(catDataset);
        chartPie = createPieChart(pieDataset);

        
        // With false, the panel draws the chart directly onto the graphics it is given rather than
        // through an image buffer, so painting into the PDF graphics draws the chart itself.
        pBar = new ChartPanel(chartBar, false);
        pPie = new ChartPanel(chartPie, false);
        
        contentPanel.add(pBar);
        contentPanel.add(pPie);
        contentPanel.setBackground(Color.white);

        
        add(contentPanel);

        setSize( new Dimension(800,400));
 
        RefineryUtilities.centerFrameOnScreen(this);
    }
        
    /**
     * Returns false if the connection fails or any query throws; the datasets may already be
     * partly filled at that point.
     */
    private boolean fillDataSets(DefaultCategoryDataset catDataset, DefaultPieDataset pieDataset)
    {
    
        String serN = "Nuevos";
        String serS = "Guardados";

        
        /* Connect to virtual mail server */
        if (connPanel.tryConnect()==false)
            return false;

        
        MsgsInfo msgsinfo;
        VMLimits vmLimits;
        int accum_total_usados=0;
        
        /* get virtual mail limits */
        try {
            // Both queries share one try block, so a failure in either one produces the same
            // message.
            vmLimits = VMail_2.getVMLimits();
            msgsinfo = VMail_2.getMsgInfo();
        }
        catch (Exception e) {
            MsgErr("Error obteniendo VMLimits.");
            return false;
        }

        
        /* get all mboxes */
        for (int i=0; i<vmLimits.MaxCasillas; i++) {
            int unread=0;
            int total=0;
            MBoxConfig mbcfg;
            try {
                mbcfg = VMail_2.getMBoxconfig(i);
                unread = VMail_2.getMBoxUnreadMsgs(i);
                total = VMail_2.getMBoxTotalMsgs(i);
            }
            catch (Exception e) {
                MsgErr("Error recibiendo casilla " + i);
                return false;
            }
            
            // Unconfigured mailboxes add nothing to either dataset or to the running total.
            if (mbcfg.configurada==true) {
                
                accum_total_usados += total;
                
                // Zero counts are skipped so no empty slice or bar appears; keys come from
                // ext_tekna, and a repeated key replaces the earlier value in both datasets.
                if (total!=0)
                    pieDataset.setValue(String.valueOf(mbcfg.ext_tekna), total);
                // Unread messages go to the serN series and the rest to serS, e.g. 3 unread of 10
                // stacks 3 and 7 in one bar.
                if (unread!=0)
                    catDataset.addValue(unread , serN,  String.valueOf(mbcfg.ext_tekna));
                if (total-unread!=0)
                    catDataset.addValue(total-unread , serS,  String.valueOf(mbcfg.ext_tekna));
            }

        }

        // Capacity across all mailbox slots, e.g. 4 mailboxes of 100 messages gives 400.
        int total_avail = vmLimits.MaxCasillas*vmLimits.MaxMsgPorCasilla;
        
        // Used messages not covered by the configured mailboxes get their own slice, e.g. usedMsgs
        // 150 with 120 counted gives 30; it is added only when positive.
        if (msgsinfo.usedMsgs - accum_total_usados > 0)
            pieDataset.setValue("Aux", msgsinfo.usedMsgs - accum_total_usados );
        
        // Continuing the example, 400 - 150 leaves a 250 slice; it is omitted when nothing is
        // free.
        if (total_avail - msgsinfo.usedMsgs > 0)
            pieDataset.setValue("Libres", total_avail - msgsinfo.usedMsgs );
        
        
        return true;
    }
    
    /**
     * A null parent makes the modal dialog independent of this frame.
     */
    private void MsgErr( String err) {
        JOptionPane.showMessageDialog( null, err, "Error", JOptionPane.ERROR_MESSAGE);
    }
    
    private void MsgInfo( String msg) {
        JOptionPane.showMessageDialog( null, msg, "Información", JOptionPane.INFORMATION_MESSAGE);
    }
    

    private JFreeChart createBarChart(CategoryDataset dataset) {
        // Stacking makes each bar's height equal the mailbox total; the flags enable the legend
        // and tooltips but not URLs.
        JFreeChart chart = ChartFactory.createStackedBarChart3D("Uso de mensajes",
                "Casillas", "Mensajes", dataset, PlotOrientation.VERTICAL, true, true, false);
        chart.setBackgroundPaint(Color.white);
        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        plot.setBackgroundPaint(Color.lightGray);
        plot.setDomainGridlinePaint(Color.white);
        plot.setDomainGridlinesVisible(true);
        plot.setRangeGridlinePaint(Color.white);
        plot.setForegroundAlpha((float) 0.6);
        // This replaces the light gray set above, so the plot background ends up white.
        plot.setBackgroundPaint(Color.white);

        NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
        // Message counts are whole numbers, so the axis shows only integer ticks.
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        // disable bar outlines...
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setDrawBarOutline(false);

        // Series indexes follow the order rows were first added, normally the unread series first;
        // if the first configured mailbox has no unread messages, the saved series becomes index 0
        // and takes the blue.
        renderer.setSeriesPaint(0, new Color(100,100,255));
        renderer.setSeriesPaint(1, new Color(255,100,100));
        return chart;
    }

    
    private JFreeChart createPieChart(PieDataset dataset) {
        // No legend, since pie section labels name each slice; tooltips are on.
        JFreeChart chart = ChartFactory.createPieChart3D("Uso de mensajes", dataset, false, true , false);
        PiePlot plot = (PiePlot) chart.getPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setCircular(true);
        plot.setForegroundAlpha((float) 0.6);
        chart.setBackgroundPaint(Color.white);
        return chart;
    }
    
    /**
     * The page is width by height points; the component paints into a PdfTemplate of the same
     * size, which is stamped at the page origin.
     */
    public static void convertToPdf(Component comp, int width, int height, String filename) throws Exception {
    	Document document = new Document(new Rectangle(width, height));
    	try {
    		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(filename));
    		document.open();
    		PdfContentByte cb = writer.getDirectContent();
    		PdfTemplate tp = cb.createTemplate(width, height);
    		Graphics2D g2d = tp.createGraphics(width, height, new DefaultFontMapper());
    		// paintAll paints child components too, so both chart panels reach the PDF.
    		comp.paintAll(g2d);
    		g2d.dispose();
    		cb.addTemplate(tp, 0, 0);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
                // The stack trace is printed and the exception rethrown, so the caller still shows
                // the error.
                throw e;
    	}
    	document.close();
    }

    /**
     * Same page setup as the component overload, but the chart draws itself into a rectangle
     * covering the whole page.
     */
    public static void convertToPdf(JFreeChart chart, int width, int height, String filename) throws Exception {
    	Document document = new Document(new Rectangle(width, height));
    	try {
    		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(filename));
    		document.open();
    		PdfContentByte cb = writer.getDirectContent();
    		PdfTemplate tp = cb.createTemplate(width, height);
    		Graphics2D g2d = tp.createGraphics(width, height, new DefaultFontMapper());
                Rectangle2D r2d = new Rectangle2D.Double(0, 0, width, height);
    		chart.draw(g2d, r2d);
    		g2d.dispose();
    		cb.addTemplate(tp, 0, 0);
    	}
    	catch(Exception e)
    	{
    		throw e;
    	}
    	document.close();
    }
    
    
        @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jToolBar1 = new JToolBar();
        jButton1 = new JButton();

        // Closing disposes only this window, not the application.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Estadísticas NVM-4E");

        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);

        jButton1.setIcon(new ImageIcon(getClass().getResource("/VM/applets-screenshooter.png"))); // NOI18N
        jButton1.setText("Exportar a PDF");
        jButton1.setFocusable(false);
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton1);

        getContentPane().add(jToolBar1, BorderLayout.PAGE_START);

        // Sizes the frame to the toolbar alone; the constructor later sets 800x400 once the charts
        // load.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        JFileChooser jfc = new  JFileChooser();
        
        jfc.setFileSelectionMode( JFileChooser.FILES_ONLY);
        jfc.setFileFilter( new FileNameExtensionFilter( "Archivos PDF", "pdf"));
        
        int retval = jfc.showSaveDialog(null);
        
        /* Was a valid file name selected? If not, do nothing */
        if (retval!=JFileChooser.APPROVE_OPTION) {

            return;
        }
        // Taken before the extension is appended below.
        String fileName = jfc.getSelectedFile().getAbsolutePath();
        
        /* If file exist, ask to overwrite */
        if ( jfc.getSelectedFile().exists()) {
            boolean response;
            
            response = Util.ConfirmQuestionDialog( "El archivo ya existe, sobrescribir?", "Confirmar sobreescribir");
            if (!response) {
                return;
            }
        }

        /* if filename does not end with pdf, add it */
        if (!fileName.toLowerCase().endsWith(".pdf"))
            fileName += ".pdf";
        
        try {
            // Uses the panel's live size, so resizing the window changes the page size.
            convertToPdf( contentPanel, contentPanel.getWidth(), contentPanel.getHeight(), fileName);
            MsgInfo( "Archivo guardado.");
        }
        catch (Exception e) {
            MsgErr( "Error: " + e.getMessage());
        }
        
        
    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {

            }
        });
    }
}
