/*
 * Mailbox settings that convert to and from a fixed 16-byte block. The block holds the box number,
 * a two-byte extension, two bytes of flags, a two-byte maximum message length and a dial password.
 * toByteArray and fromByteArray use the same layout, so one decodes what the other writes. The
 * class is Serializable and travels inside VMBackup. printData writes a short summary to standard
 * output.
 */
package VMail;

import java.io.Serializable;

public class MBoxConfig  implements Serializable  {

   public static int MAX_CASILLAS=100;
   public static int DIAL_PASSWD_LENGTH=6;
   static public int STRUCT_SIZE=16;

   public int      num_casilla;
   public int      ext_tekna;
   public boolean activada;
   public boolean configurada;
   public boolean acceso_ext_activo;
   public boolean passwordIntActivo;
   public boolean passwordValido;

   public boolean customName;
   public boolean customGreeting;
   public boolean customBusy;

   public boolean customTemp;
   public boolean customTempActivado;

   public int max_msg_len;
   /**
    * The array has STRUCT_SIZE bytes, but only the first DIAL_PASSWD_LENGTH are copied in either
    * direction.
    */
   public byte[] passwdInt=new byte[STRUCT_SIZE];


     public byte[] toByteArray()
    {
        byte[] data=new byte[STRUCT_SIZE];

        // Only the low byte of num_casilla is written and byte 1 stays zero. fromByteArray reads
        // byte 0 alone.
        data[0]=myCast.intToByte(num_casilla&0x00FF);
        data[1]=0;

        // The extension is stored low byte first. For example, 522 (0x020A) gives data[2]=0x0A and
        // data[3]=0x02.
        data[2]=myCast.intToByte(ext_tekna&0x00FF);
        data[3]=myCast.intToByte((ext_tekna&0xFF00)>>8);

        data[4]=(byte)0;

        // Byte 4 packs eight flags, from bit 0 for activada to bit 7 for customBusy. fromByteArray
        // tests the same masks in the same order.
        if(activada)  data[4]|=0x0001;
        if(configurada)  data[4]|=0x0002;
        if(acceso_ext_activo)    data[4]|=0x0004;
        if(passwordIntActivo)  data[4]|=0x0008;

        if(passwordValido)  data[4]|=0x0010;
        if(customName)  data[4]|=0x0020;
        if(customGreeting)  data[4]|=0x0040;
        if(customBusy)  data[4]|=0x0080;

        data[5]=(byte)0;

        // Byte 5 uses only bits 0 and 1; its other bits stay zero.
        if(customTemp)  data[5]|=0x0001;
        if(customTempActivado)  data[5]|=0x0002;

        // max_msg_len is stored low byte first. Bits above 16 are dropped.
        data[6]=myCast.intToByte(max_msg_len&0x00FF);
        data[7]=myCast.intToByte((max_msg_len&0xFF00)>>8);

        //Password
        int i;
        // The password fills bytes 8 to 13, and bytes 14 and 15 are left zero. passwdInt must hold
        // at least DIAL_PASSWD_LENGTH bytes.
        for(i=0;i<DIAL_PASSWD_LENGTH;i++)
         data[8+i]=passwdInt[i];

        return data;
   }

   static public MBoxConfig fromByteArray(byte[] data) throws Exception
    {
      // Only an array of exactly STRUCT_SIZE bytes is accepted. Any other length throws before a
      // field is read.
      if(data.length!=STRUCT_SIZE) throw new Exception("Error longitud de byte[]");
      MBoxConfig m=new MBoxConfig();

      m.num_casilla=myCast.byteToInt(data[0]);

      // Rebuilds the extension low byte first. For example, data[2]=10 and data[3]=2 give
      // 10+256*2=522.
      m.ext_tekna=myCast.byteToInt(data[2])+256*myCast.byteToInt(data[3]);

      if( (data[4]& 0x01)  != 0) m.activada=true;
      else  m.activada=false;
      if( (data[4]& 0x02)  != 0) m.configurada=true;
      else  m.configurada=false;
      if( (data[4]& 0x04)  != 0) m.acceso_ext_activo=true;
      else  m.acceso_ext_activo=false;
      if( (data[4]& 0x08)  != 0) m.passwordIntActivo=true;
      else  m.passwordIntActivo=false;
      if( (data[4]& 0x10)  != 0) m.passwordValido=true;
      else  m.passwordValido=false;
      if( (data[4]& 0x20)  != 0) m.customName=true;
      else  m.customName=false;
      if( (data[4]& 0x40)  != 0) m.customGreeting=true;
      else  m.customGreeting=false;
      if( (data[4]& 0x80)  != 0) m.customBusy=true;
      else  m.customBusy=false;

      if( (data[5]& 0x01)  != 0) m.customTemp=true;
      else  m.customTemp=false;
      if( (data[5]& 0x02)  != 0) m.customTempActivado=true;
      else  m.customTempActivado=false;

      // Decodes the same way as the extension, from bytes 6 and 7.
      m.max_msg_len=myCast.byteToInt(data[6])+256*myCast.byteToInt(data[7]);

      int i;
      //Password
      for(i=0;i<DIAL_PASSWD_LENGTH;i++)
          m.passwdInt[i]=data[8+i];

      return m;

    }


   /**
    * Prints only the box number, the extension and the activada and configurada states.
    */
   public void printData() {
       System.out.println("Casilla física: "+num_casilla);
       System.out.println("Casilla tekna: "+ext_tekna);

       if(activada)
           System.out.println("Casilla activada");
       else
           System.out.println("Casilla desactivada");
       if(configurada)
           System.out.println("Casilla configurada");
       else
           System.out.println("Casilla no configurada");
       
   }
}
