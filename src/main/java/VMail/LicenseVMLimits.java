/*
 * Decodes a 5-byte block at an offset into two limits. The first is a four-byte value stored low
 * byte first; the second is a one-byte count.
 */
package VMail;

public class LicenseVMLimits {

    static final int structSize=5;

    public long    MaxTiempoAudioSeg;
    public  int     MaxCasillas;

    static LicenseVMLimits fromByteArray(byte[] b,int offset) throws Exception
    {
        LicenseVMLimits lim=new LicenseVMLimits();
        // The bytes are weighted 1, 256, 256² and 256³. For example, if byteToInt gives 10 and 1
        // for the first two bytes and 0 for the rest, the total is 266.
        lim.MaxTiempoAudioSeg=myCast.byteToInt(b[0+offset]);
        lim.MaxTiempoAudioSeg+=(myCast.byteToInt(b[1+offset])*256);
        lim.MaxTiempoAudioSeg+=(myCast.byteToInt(b[2+offset])*256*256);
        lim.MaxTiempoAudioSeg+=(myCast.byteToInt(b[3+offset])*256*256*256);

        lim.MaxCasillas=myCast.byteToInt(b[4+offset]);

        return lim;
    }

}
