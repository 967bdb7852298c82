/*
 * Snapshot of one port: its number, status code, the mailbox in use and the elapsed milliseconds.
 * All four default to zero. The constructor is package-private, so only VMail code creates
 * instances. statusToString turns a status code into a Spanish label, and getStatus applies it to
 * this port's own status.
 */
package VMail;

public class PortInfo {


    public int  numPort =0;
    public int  status=0;
    public int  onMBox=0;
    public long mSecElapsed=0;

    PortInfo()
    {
    }




  // STATUS:
  static public final byte  STATUS_FXONA=	            (byte) 0;
  /**
   * Status codes run from 0 to 11, and NUM_STATUS is their count. Each code has its own case in
   * statusToString.
   */
  static public final byte  STATUS_HUP=		            (byte) 1;
  static public final byte  STATUS_INUSE=	            (byte) 2;
  static public final byte  STATUS_LEAVINGMSG=	        (byte) 3;
  static public final byte  STATUS_MBOXOWNER_INT= 	    (byte) 4;
  static public final byte  STATUS_MBOXOWNER_EXT= 	    (byte) 5;
  static public final byte  STATUS_STOPPED=          	(byte) 6;
  static public final byte  STATUS_PREAT=               (byte) 7;
  static public final byte  STATUS_AUTOCONFIG=          (byte) 8;
  static public final byte  STATUS_AUTOCONFIG_PEND=     (byte) 9;
  static public final byte  STATUS_NO_VLINE =           (byte) 10;
  static public final byte  STATUS_WRONGPORT =          (byte) 11;
  static public final byte  NUM_STATUS=			        (byte) 12;

  /**
   * Any int outside 0 to 11, including NUM_STATUS, falls to the default label.
   */
  static public String statusToString(int status)
  {
      switch(status) {
      case STATUS_FXONA:
          return "FXO no disponible";
      case STATUS_HUP:
          return "Disponible";
      case STATUS_INUSE:
          return "En uso";
      case STATUS_LEAVINGMSG:
          return "Dejando mensaje";
      case STATUS_MBOXOWNER_EXT:
          return "Due" + (char)0xf1+"o, acceso externo";
      case STATUS_MBOXOWNER_INT:
          return "Due" + (char)0xf1+"o, acceso interno";
      case STATUS_STOPPED:
          return "Detenido por petición de usuario";
      case STATUS_PREAT:
          return "Preatendedor";
      case STATUS_AUTOCONFIG:
          return "Auto configuración";
      case STATUS_AUTOCONFIG_PEND:
          return "AutoConfig Pendiente";
      case STATUS_NO_VLINE:
          return "Desconectado";
      case STATUS_WRONGPORT:
          return "Puerto Incorrecto";
       default:
          return "!!! ESTADO SIN DESCR !!!";
      }
  }

  public String getStatus()
  {
      return statusToString(status);
  }



}
