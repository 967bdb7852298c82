/*
 * Keeps a hard-coded table of accepted configurations, each a mailbox count, a message count per
 * mailbox and a list of allowed durations, and filters it by two limits given to the constructor.
 * Each table row goes through tryAddConfig, which drops rows and durations beyond those limits.
 * The getters then answer cascading choices: distinct mailbox counts, then message counts for one
 * mailbox count, then durations for one pair. CheckAllLimits re-checks every surviving combination
 * with VMail_2.
 */
package Gral;

import VMail.VMail_2;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

class PossibleConfigs
{
    //
    // Configuraciones conocidas como aceptadas, hardcodeadas (ehh!) aquí.
    //
    List configs;
    int maxCasillas;
    int maxTiempoSegundos;

    /**
     * The third argument is the duration times 8000, integer-divided by FLASH_SECTOR_SIZE, so any
     * remainder is dropped. A failed check or an exception opens a modal dialog for that single
     * combination, and the loop then goes on with the next one. Passes are only printed to
     * standard output.
     */
    public void CheckAllLimits()
    {
        for (int i = 0; i < configs.size(); i++)
        {
            SingleConfig sc = (SingleConfig) configs.get(i);
            for (int j = 0; j < sc.max_duracion.length; j++)
            {
                try
                {
                    if (!VMail_2.onlyCheckVMLimits(sc.max_casillas, sc.max_msg_por_casilla, 8000*sc.max_duracion[j]/VMail_2.FLASH_SECTOR_SIZE))
                    {
                        JOptionPane.showMessageDialog(null, "Mal para: " + sc.toString(j));
                    }
                    else
                    {
                        System.out.println("Bien " + sc.toString(j));
                    }
                } catch (Exception e)
                {
                    JOptionPane.showMessageDialog(null, "Error " + e.getMessage());
                }
            }
        }
    }
    
    /**
     * Example with limits of 24 mailboxes and 36000 s: for row (12, 100, {30,60,90}), 30*12*100 =
     * 36000 is kept while 60 and 90 exceed it, so the row's own array is replaced by {30} before
     * the row is stored. Row (32, 10, ...) is rejected at once.
     */
    private void tryAddConfig(SingleConfig c)
    {
        // Ignoro directamente las configs que necesitan mas casillas que
        // las máximas permitidas
        if (c.max_casillas > maxCasillas)
        {
            return;
        }
        // Cuento cuantos tiempos están permitidos
        int num_duracion = 0;
        for (int i = 0; i < c.max_duracion.length; i++)
        {
            if (c.max_duracion[i]*c.max_casillas*c.max_msg_por_casilla <= maxTiempoSegundos)
            {
                num_duracion++;
            }
        }
        // Si el conteo fue 0, no voy a agregar este item (no es posible). Me voy.
        if (num_duracion == 0)
        {
            return;
        }

        // Hay algunas configuraciones posibles, entonces voy a hacerla:
        int newarr[] = new int[num_duracion];
        // The count is reused as the write index. The second pass applies the same test in the
        // same order, so it fills exactly num_duracion slots and keeps the original duration
        // order.
        num_duracion = 0;
        for (int i = 0; i < c.max_duracion.length; i++)
        {
            if ((long)c.max_duracion[i]*c.max_casillas*c.max_msg_por_casilla <= maxTiempoSegundos)
            {
                newarr[num_duracion++] = c.max_duracion[i];
            }
        }
        c.max_duracion = newarr;
        configs.add(c);
    }
    
    /**
     * Limits are set and the list created before the first tryAddConfig, which reads all three.
     * Rows are grouped by mailbox count in ascending order, which the getters rely on for their
     * output order.
     */
    public PossibleConfigs(int _maxCasillas, int _maxTiempoTotalSegs)
    {
        maxCasillas = _maxCasillas;
        maxTiempoSegundos = _maxTiempoTotalSegs;
        configs = new ArrayList();
        
        // (Max Casila, Max Mensajes por Casilla, Max Duracion)
        tryAddConfig(new SingleConfig(12, 10, new int[] {30,60,90,120,150,180}));
        tryAddConfig(new SingleConfig(12, 20, new int[] {30,60,90,120,150,180}));
        tryAddConfig(new SingleConfig(12, 50, new int[] {30,45,60,90,120,150,180}));
        tryAddConfig(new SingleConfig(12, 100, new int[] {30,60,90}));
        tryAddConfig(new SingleConfig(24, 10, new int[] {30,60,90,120,150,180}));
        tryAddConfig(new SingleConfig(24, 20, new int[] {30,60,90,120,150,180}));
        tryAddConfig(new SingleConfig(24, 50, new int[] {30,60}));
        tryAddConfig(new SingleConfig(24, 70, new int[] {30,60}));
        tryAddConfig(new SingleConfig(24, 100, new int[] {30}));
        tryAddConfig(new SingleConfig(32, 10, new int[] {30,60,90,120}));
        tryAddConfig(new SingleConfig(32, 20, new int[] {30,45,60,90}));
        tryAddConfig(new SingleConfig(32, 40, new int[] {30,60}));
        tryAddConfig(new SingleConfig(50, 10, new int[] {30,60,90,120,150}));
        tryAddConfig(new SingleConfig(50, 20, new int[] {30,60,90}));
        tryAddConfig(new SingleConfig(50, 50, new int[] {30}));
        tryAddConfig(new SingleConfig(75, 10, new int[] {30,60,90,120}));
        tryAddConfig(new SingleConfig(75, 20, new int[] {30,60}));
        tryAddConfig(new SingleConfig(100,10, new int[] {30,60}));
        tryAddConfig(new SingleConfig(100,20, new int[] {30,45}));

    }

    /**
     * Adds a mailbox count each time it differs from the previous kept row, so values are distinct
     * only while equal counts are contiguous. Kept rows 12,12,24,24 give {12,24}, but 12,24,12
     * would give {12,24,12}.
     */
    public int[] getMaxCasillas()
    {
        List posibles = new ArrayList();
        int temp = 0;
        for (int i = 0; i < configs.size(); i++)
        {
            SingleConfig c = (SingleConfig) configs.get(i);
            // Asumo que las configuraciones estan en orden
            if (c.max_casillas != temp)
            {
                temp = c.max_casillas;
                posibles.add(temp);
            }
        }
        int array[] = new int[posibles.size()];
        for (int i = 0; i < array.length; i++)
        {
            array[i] = ((Integer)(posibles.get(i))).intValue();
        }
        return array;
    }
                
    /**
     * Returns the message counts of all rows with exactly that mailbox count, in row order, or an
     * empty array if there are none.
     */
    public int[] getMaxMsgPorCasilla(int max_casillas)
    {
        List posibles = new ArrayList();
        for (int i = 0; i < configs.size(); i++)
        {
            SingleConfig c = (SingleConfig) configs.get(i);
            if (c.max_casillas == max_casillas)
            {
                posibles.add(c.max_msg_por_casilla);
            }
        }
        int array[] = new int[posibles.size()];
        for (int i = 0; i < array.length; i++)
        {
            array[i] = ((Integer)(posibles.get(i))).intValue();
        }
        return array;
    }

    /**
     * Returns the first matching row's own duration array, so a caller that changes it alters the
     * stored table. If no row matches, it returns a new empty array.
     */
    public int[] getMaxDuracion(int max_casillas, int max_msg_por_casilla)
    {
        List posibles = new ArrayList();
        for (int i = 0; i < configs.size(); i++)
        {
            SingleConfig c = (SingleConfig) configs.get(i);
            if ((c.max_casillas == max_casillas) && (c.max_msg_por_casilla == max_msg_por_casilla))
            {
                return c.max_duracion;
            }
        }
        return new int[0];
    }
}
