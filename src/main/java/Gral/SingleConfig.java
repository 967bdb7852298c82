/*
 * Holds one accepted combination of mailbox count, messages per mailbox and allowed durations;
 * toString(i) shows the duration at index i, which must be in range.
 */
package Gral;

class SingleConfig
{
    int max_casillas;
    int max_msg_por_casilla;
    int[] max_duracion;

    public SingleConfig(int _max_casillas, int _max_msg_por_casilla, int[] _max_duracion)
    {
        max_casillas = _max_casillas;
        max_msg_por_casilla = _max_msg_por_casilla;
        max_duracion = _max_duracion;
    }

    public String toString(int arrIndex)
    {
        return "Max Casillas(" + max_casillas + ") - Max MsgXCas(" + max_msg_por_casilla + ") - Max Dur(" + max_duracion[arrIndex] + ")";
    }

}
