/*
 * Decodes a fixed 16-byte binary record into counters, a log start time and an enabled flag, then
 * renders them as HTML. Both parsers use one layout; the offset variant copies the tail of the
 * buffer and delegates to the plain one.
 */
package VMail;

import java.util.Date;

public class Stats
{
	public int atendidasPreat;
	public int reatendidasPreat;
	public int atendidasInternas;
	public int mensajesRecibidos;
	public Date startTime;
	public boolean activadas;
	static final int structSize=16;
	
    public String toHTML()
    {
        
        return
                "<b>Atendidas Preatendedor:</b>   "+atendidasPreat+"<br>"+
                "<b>Reatendidas Preatendedor:</b> "+reatendidasPreat+"<br>"+
                "<b>Atendidas Internas:</b>       "+atendidasInternas+"<br>"+
                "<b>Mensajes recibidos:</b> "+mensajesRecibidos+"<br>"+
                "<b>Inicio de Log:</b> "+startTime;
        
    }    
    
    /**
     * Layout: offset 0 holds the time, read with VMail_2.parseU32 and converted by fromUnixTime;
     * offsets 4, 6, 8 and 10 hold four parseU16 counters; bit 0 of byte 12 sets activadas; bytes
     * 13 to 15 are not read.
     */
    static public Stats fromByteArray(byte[] data) throws Exception
    {
        if(data.length!=structSize)
        {
            throw new Exception("Error tam StatSize");
        }
        
        Stats s=new Stats();
        
        long date=VMail_2.parseU32(data, 0);
  
        s.startTime=VMail_2.fromUnixTime(date);      
 
		
        s.atendidasPreat= VMail_2.parseU16(data, 4);
        s.reatendidasPreat=VMail_2.parseU16(data, 6);
        s.atendidasInternas=VMail_2.parseU16(data, 8);
        s.mensajesRecibidos=VMail_2.parseU16(data, 10);
        if((data[12]&0x01)==0x01)
        {
            s.activadas=true;
        }
        else
        {
            s.activadas=false;
        }
        return s;
    }
    
    static public Stats fromByteArray(byte[] data, int offset) throws Exception
    {
        // The copied tail must be exactly 16 bytes, so a 20-byte buffer needs offset 4; an offset
        // beyond the length gives a negative array size.
        byte[] tempData = new byte[data.length-offset];
        for(int i=0; i<data.length-offset; i++)
        {
            tempData[i]=data[i+offset];
        }
        return Stats.fromByteArray(tempData);
    }	
}
