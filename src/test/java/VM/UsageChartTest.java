package VM;

import device.DeviceStub;

import java.io.File;
import java.nio.file.Files;

import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;

import org.junit.After;
import org.junit.Test;

import static VM.VMPanelTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testutil.Gui.*;

public class UsageChartTest {

    DeviceStub stub;

    @After
    public void stop() {
        cleanUp(stub);
    }

    @Test
    public void chartsShowTheMessageCountsAndExportToPdf() throws Exception {
        // slot 9 is not configured: its messages count as "Aux"
        stub = startDevice("slot.4.total=7\nslot.4.unread=2\nslot.5.total=3\nslot.9.total=1\n");
        // Slots 4, 5 and 6 get extensions 400, 500 and 600, but only slots 4 and 5 have stored
        // messages.
        mbox(stub, 4, 400, 0x03);
        mbox(stub, 5, 500, 0x03);
        mbox(stub, 6, 600, 0x03);
        refreshed();
        click("Estadísticas");
        UsageChart c = waitWindow(UsageChart.class);

        CategoryDataset bars = onEdt(() -> ((CategoryPlot) c.chartBar.getPlot()).getDataset());
        assertEquals(2, bars.getValue("Nuevos", "400").intValue());
        // The saved count is the total minus the unread: 7 - 2 = 5.
        assertEquals(5, bars.getValue("Guardados", "400").intValue());
        assertEquals(3, bars.getValue("Guardados", "500").intValue());
        // Extension 500 has no unread messages, so its "Nuevos" cell is absent rather than zero.
        assertNull(bars.getValue("Nuevos", "500"));
        // Extension 600 holds no messages, so it gets no column at all.
        assertEquals(-1, bars.getColumnIndex("600"));
        PieDataset pie = onEdt(() -> ((PiePlot) c.chartPie.getPlot()).getDataset());
        // The four slices are 400, 500, Aux and Libres.
        assertEquals(4, pie.getItemCount());
        assertEquals(7, pie.getValue("400").intValue());
        assertEquals(3, pie.getValue("500").intValue());
        assertEquals(1, pie.getValue("Aux").intValue());
        // The free slice is capacity minus stored messages: 480 minus 7 + 3 + 1 = 11 gives 469.
        assertEquals(24 * 20 - 11, pie.getValue("Libres").intValue());

        File pdf = new File(Files.createTempDirectory("chart").toFile(), "uso");
        chooseFile(pdf);
        click("Exportar a PDF");
        waitMessage("Archivo guardado.");
        byte[] b = Files.readAllBytes(new File(pdf.getPath() + ".pdf").toPath());
        // Checks the PDF header bytes and a minimum size, so an empty or truncated file fails.
        assertTrue(new String(b, 0, 5, "ISO-8859-1").equals("%PDF-") && b.length > 2000);
    }
}
