/*
 * Holds four gain values: internal and external, receive and transmit. They convert to and from an
 * 8-byte block.
 */
package VMail;

public class FXOGains {

    public FXOGains()
    {
      IntTx=0;
      ExtRx=0;
      IntRx=0;
      ExtTx=0;
    }

    public  int ExtRx;
    public  int IntRx;
    public  int ExtTx;
    public  int IntTx;

    static public final int structSize=8;
    
    public static final int maxGain=12; //Note sign!
    public static final int minGain=-15; //Note sign!

    /**
     * Clamps one gain to minGain..maxGain. For example, 20 becomes 12 and -20 becomes -15.
     */
    private int limitSingle(int val)
    {
       if(val>maxGain) val=maxGain;
       if(val<minGain) val=minGain;
       return val;
    }
    public void limitValues()
    {
        ExtRx=limitSingle(ExtRx);
        ExtTx=limitSingle(ExtTx);
        IntTx=limitSingle(IntTx);
        IntRx=limitSingle(IntRx);
    }

    /**
     * Clamps all four fields in place before encoding, so each value fits a signed byte. Bytes 0
     * and 1 hold internal receive and transmit, bytes 4 and 5 hold external receive and transmit,
     * and bytes 2, 3, 6 and 7 stay zero.
     */
    public byte[] toByteArray()
    {
        limitValues();
        byte[] ret=new byte[structSize];
        ret[0]=(byte)IntRx;
        ret[1]=(byte)IntTx;
        ret[4]=(byte)ExtRx;
        ret[5]=(byte)ExtTx;
        return ret;
    }
    /**
     * Copies each byte as a signed value, without clamping or a length check. b must hold at least
     * offset+6 bytes.
     */
    static public FXOGains fromByteArray(byte[] b,int offset)
    {
        FXOGains ret=new FXOGains();
        ret.IntRx=b[0+offset];
        ret.IntTx=b[1+offset];

        ret.ExtRx=b[4+offset];
        ret.ExtTx=b[5+offset];

        return ret;

    }
}
