/*
 * Integer codes for the actions a message can trigger, numbered 0 to 6. numActions is one past the
 * highest code. asString maps each code to a Spanish label and returns "NO IMPL" for any other
 * value, including numActions itself.
 */
package VMail;

//Constantes para valores de acciones.


public class PATActions {
    public static final int None=0x00;
    public static final int CallFlex=0x01;
    public static final int CallGrupo=0x02;
    public static final int PlayMsg=0x03;
    public static final int CheckVoiceMail=0x04;
    public static final int HangUp=0x05;
    public static final int ForceLeaveMsg=0x06;
    /**
     * PATMessage.validate rejects any action code at or above this value. A new action therefore
     * needs this count raised and a case added to asString.
     */
    public static final int numActions=0x07; //valor máximo de las acciones (implementadas) más 1

    /**
     * Codes are matched exactly. Negative values also fall through to "NO IMPL".
     */
    public  static String asString(int action)
    {
       switch(action) {
           case PATActions.PlayMsg:
                   return "Reproducir Mensaje";
           case PATActions.CallFlex:
                   return "Llamar Flexible";
           case PATActions.CallGrupo:
                   return "Llamar Grupo";
           case PATActions.CheckVoiceMail:
                   return "Chequeo Externo de Correo de Voz";
           case PATActions.None:
                   return "Ninguna";
           case PATActions.HangUp:
                   return "Cortar";
           case PATActions.ForceLeaveMsg:
                   return "Dejar mensaje en casilla";
       }
       return "NO IMPL";

    }

}
