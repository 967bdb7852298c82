/*
 * Configuration of one PAT entry that converts to and from a 36-byte block. The block holds the
 * index, the enable mode, day and night slots, MAX_LU LU flags, nine two-byte group destinations
 * and an IVR flag. toByteArray validates first and throws on a bad index or mode; fromByteArray
 * checks only the length. Instances are Serializable and stored in PATBackup.
 */
package VMail;

import java.io.Serializable;

public class PATConfig  implements Serializable{


    static public final int MAX_PA=4;
    static public final int MAX_LU=12;
    public int num_pat;
    public int habilitacion;



    static final int PAT_HAB_DISABLE=	0x00;
    static final int PAT_HAB_ENABLE_DIURNO=0x01;
    static final int PAT_HAB_ENABLE_NOCTURNO=	0x02;
    static final int PAT_HAB_ENABLE_SIEMPRE=0x03;


    public int num_slot_diurno;
    public int num_slot_nocturno;

    public boolean[] LU_activada;
    public boolean enableIVR;
    public int[] destinoGrupo;


    /**
     * destinoGrupo gets nine entries and LU_activada gets MAX_LU, which match the loop bounds in
     * both conversions. Shorter arrays would make those loops throw.
     */
    public PATConfig()
    {
       enableIVR=false;
       destinoGrupo=new int[9];
       LU_activada=new boolean[MAX_LU];
    }
    static final public int structSize=36;

    /**
     * Accepts num_pat below MAX_PA and habilitacion from PAT_HAB_DISABLE to
     * PAT_HAB_ENABLE_SIEMPRE. For example, num_pat 4 or habilitacion 5 fails.
     */
    boolean validate() {
        if(num_pat>=MAX_PA) return false;
        if(habilitacion<0) return false;
        if(habilitacion>PAT_HAB_ENABLE_SIEMPRE) return false;

        return true;
    }

    static PATConfig fromByteArray(byte[] b) throws Exception
    {
        if(b.length!=structSize) throw new Exception("Tamaño no válido");

        PATConfig pat=new PATConfig();

        pat.num_pat=myCast.byteToInt(b[0]);
        pat.habilitacion=myCast.byteToInt(b[1]);


       pat.num_slot_diurno=myCast.byteToInt(b[2]);
       pat.num_slot_nocturno=myCast.byteToInt(b[3]);
       int i;
       // Bytes 4 to 15 hold the LU flags, and any nonzero byte counts as active.
       for(i=0;i<MAX_LU;i++) {
           if(b[4+i]!=0)
             pat.LU_activada[i]=true;
           else
             pat.LU_activada[i]=false;
       }

       // Group destinations occupy bytes 16 to 33, two bytes each, low byte first. Entry i sits at
       // 16+2i and 17+2i.
       for(i=0;i<9;i++) {
           pat.destinoGrupo[i]=(myCast.byteToInt(b[4+MAX_LU+i*2])+256*myCast.byteToInt(b[4+MAX_LU+i*2+1]));
       }

       // Bit 0 of byte 34 is the IVR flag; byte 35 is not read.
       if( (b[34]&0x01) != 0) //IVR activo
         pat.enableIVR=true;
       else
         pat.enableIVR=false;

       return pat;

    }

    byte[] toByteArray() throws Exception
    {
        byte[] ret=new byte[structSize];

        // Validation runs before any field is written, so invalid data throws instead of returning
        // a block.
        if(!validate()) throw new Exception("Datos no válidos");


        ret[0]= myCast.intToByte(num_pat);
        ret[1]=myCast.intToByte(habilitacion);

        ret[2]= myCast.intToByte(num_slot_diurno);
        ret[3]=myCast.intToByte(num_slot_nocturno);

        int i;

        // Active LU entries are written as 1 and inactive ones as 0.
        for(i=0;i<MAX_LU;i++) {
            if(LU_activada[i])
                ret[4+i]=1;
            else
                ret[4+i]=0;
        }
        for(i=0;i<9;i++) {
            // Only the low 16 bits of each destination are kept.
            ret[4+MAX_LU+2*i]=myCast.intToByte(destinoGrupo[i]&0xFF);
            ret[4+MAX_LU+2*i+1]=myCast.intToByte((destinoGrupo[i]&0xFF00)>>8);

        }

        ret[34]=0;
        if(enableIVR)
          ret[34]|=0x0001;


        return ret;
    }
}
