package VMail;

import java.io.Serializable;

/**
 * Configuration of one PAT message, encoded as a 72-byte block. The block holds the duration, a
 * validity flag, an internal-dial flag, ten action codes with two-byte parameters, a default
 * action with its parameter, and up to 32 description characters. fromByteArray and toByteArray
 * share this layout. rawAudioData is carried in the object, including through serialization into
 * PATBackup, but is never placed in the block.
 */
public class PATMessage implements Serializable {

  public int numPreat;
  public int numMsg;
  public static final int configStructSize=  72;
  public int duracion;
  public boolean valido;
  public boolean hab_discado_interno;

   public int accion[]=new int[10];
   public int accion_param[]=new int[10];
   public int accion_defecto;
   public int accion_defecto_param;

   public byte[] rawAudioData;

   public static final int MAX_DUR_PRI=480256;
   public static final int MAX_DUR_SEC=240128;
   public static final int MAX_DUR_IVR_PRI=1921024;
   public static final int MAX_DUR_IVR_SEC=960512;


  public static final  int  DESCRIP_LEN=32;
  public String descripcion="";


  /**
   * Multiplies duracion by 512 and divides by 8000 with integer division. For example, 125 gives
   * 64000/8000 = 8. A message not marked valido reports 0.
   */
  public int getDurationSecs() {
      if(!valido) return 0;
      return  ( (duracion*512)/8000 );

  }

  /**
   * Checks only that each of the ten action codes is below PATActions.numActions. The parameters
   * and the default action are not examined.
   */
  public boolean validate()
  {
      int i;
      for(i=0;i<10;i++)
          if(accion[i]>=PATActions.numActions) return false;

      return true;
  }


  static PATMessage fromByteArray(byte[] b) throws Exception {
      PATMessage m=new PATMessage();
      // Only an array of exactly configStructSize bytes is accepted. The error message includes
      // the length received.
      if(b.length!=configStructSize) throw new Exception("Error tama\ufffdo, " + b.length);

      // The duration is two bytes, low byte first, in bytes 0 and 1. Any nonzero byte 2 or 3 sets
      // the matching flag.
      m.duracion=myCast.byteToInt(     b[0]    );
      m.duracion+=256*myCast.byteToInt( b[1]  );
      if(b[2]!=0) m.valido=true;
      else m.valido=false;
      if(b[3]!=0) m.hab_discado_interno=true;
      else m.hab_discado_interno=false;

      int i;
      for(i=0;i<10;i++)
      {
          // Action codes occupy bytes 4 to 13, one byte each.
          m.accion[i]=myCast.byteToInt(b[4+i]);  //like byte.
      }
      for(i=0;i<10;i++) {
          // Parameters occupy bytes 14 to 33, low byte first. Entry i sits at 14+2i and 15+2i.
          m.accion_param[i]=myCast.byteToInt(b[14+2*i]);
          m.accion_param[i]+=256*myCast.byteToInt(b[14+2*i+1]);
      }
      // Byte 34 holds the default action. Byte 35 is skipped, and the default parameter sits at
      // bytes 36 and 37.
      m.accion_defecto=myCast.byteToInt(b[34]);
      m.accion_defecto_param=myCast.byteToInt(b[36]);
      m.accion_defecto_param+=256*myCast.byteToInt(b[37]);

      //Get actual descrip
      m.descripcion="";
      // The description is read from byte 40 until a zero byte or DESCRIP_LEN characters. Each
      // byte is cast directly to a char.
      for(i=0;i<DESCRIP_LEN&&b[40+i]!=0;i++)
         m.descripcion+=(char)b[40+i];

      return m;

  }
  byte[] toByteArray()
  {
     byte[] b=new byte[configStructSize];
     // Only the low 16 bits of duracion are kept.
     b[0]=myCast.intToByte(duracion&0xFF);
     b[1]=myCast.intToByte((duracion>>8)&0xFF);
     if(valido)
       b[2]=1;
     else
       b[2]=0;
     if(hab_discado_interno)
       b[3]=1;
     else
       b[3]=0;
     int i;
     for(i=0;i<10;i++)
      b[4+i]=myCast.intToByte(accion[i]);
     //Each param takes 2 bytes, low byte first.
     for(i=0;i<10;i++) {
      b[14+2*i]=myCast.intToByte(accion_param[i]&0xFF);
      b[14+2*i+1]=myCast.intToByte(accion_param[i]>>8&0xFF);
     }

     b[34]=myCast.intToByte(accion_defecto);

     b[36]=myCast.intToByte(accion_defecto_param&0xFF);
     b[37]=myCast.intToByte(accion_defecto_param>>8&0xFF);

     // Descriptions longer than DESCRIP_LEN are cut to 32 characters, and each char is narrowed to
     // its low byte. A new array starts zeroed, so unused description bytes and bytes 35, 38 and
     // 39 are already zero.
     int trunc_length=descripcion.length();
     if(trunc_length>DESCRIP_LEN) trunc_length=DESCRIP_LEN;

     for(i=0;i<trunc_length;i++)
         b[40+i]=(byte)descripcion.charAt(i);

      //Make it null terminated if space is available.
     if(trunc_length<DESCRIP_LEN-1) b[40+trunc_length]=0;

     return b;
  }

}
