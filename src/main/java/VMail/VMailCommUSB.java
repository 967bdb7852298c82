/*
 * Talks to one USB device, found by fixed vendor and product ids, over bulk endpoints through the
 * ch.ntb.usb library, and splits transfers into 64-byte packets. The static dev is shared by all
 * instances. openUSB must succeed before any transfer, and it closes and resets any device left
 * open before reopening. closeUSB and tryClose release the device the same way.
 */
package VMail;

import ch.ntb.usb.Device;
import ch.ntb.usb.LibusbJava;
import ch.ntb.usb.USB;
import ch.ntb.usb.USBException;
import ch.ntb.usb.USBTimeoutException;

public class VMailCommUSB implements VMailCommInterface
{
    
    static final short idVendor=(short)0x3112;
    static final short idProduct=(short)0x0101;
        
    static final int MaxPacketSize=64;
    
    static final int IN_EP = 0x82;
    static final int OUT_EP = 0x05;
    
    static final int readTimeout=500;
    static final int writeTimeout=500;
        
    static Device dev=null;
    
    
    
    public int openUSB() throws Exception
    {
        int r=0;
        if(dev!=null)
        {
            try {dev.close();dev.reset();} catch(Exception exc) {}
            dev=null;
        }
        
        dev = USB.getDevice(idVendor,idProduct);
        
        try
        {  
        	// Opens configuration 1 and interface 0, with -1 for the alternate setting.
        	dev.open(1, 0, -1);
        }
        catch(USBException exc)
        {
            throw exc;
        }        
        //Si hay algo que sacar... lo expulsamos!
        try
        {
            byte[] buf=new byte[MaxPacketSize];
            // Drains stale input with 1 ms reads until one returns 0 bytes or throws, as on a
            // timeout; the exception is swallowed.
            while(readSinglePacket(buf,MaxPacketSize,0,1)!=0) {}
        }
        catch(Exception exc) {}
        
        return r;
    
    }

    public void closeUSB()
    {
        try {dev.close();dev.reset();} catch(Exception e) {}
        dev=null;
    }
    
    public void tryClose()
    {
        closeUSB();
    }
        
    public int readSinglePacket(byte[] buf,int length,int offset,int timeout) throws Exception
    {
        // A zero length returns 0 without touching the device; otherwise the received bytes are
        // copied into buf starting at offset.
        if(length==0) return 0;
        byte[] b = new byte[length];
        int rxed = dev.readBulk(VMailCommUSB.IN_EP,b,length,timeout,false);
        for(int i=0;i<rxed;i++)
        {
            buf[i+offset]=b[i];
        }
        return rxed;
    }
    
    public int readBytes(byte[] buf,int length,int offset,int timeout) throws Exception
    {
        byte[] b = new byte[length];
        // A timeout of 0 becomes 1 ms.
        if(timeout==0) timeout=1;
        int rxed=0;
        int p=0;
        // Reads length/64 full packets and then the remainder, placing each packet after the bytes
        // received so far; for example, 150 bytes are read as 64, 64 and then 22. On a timeout the
        // bytes already received are copied out and their count is returned; other USB errors
        // propagate.
        for(p=0;p<length/MaxPacketSize;p++)
        try
        {
            rxed+=this.readSinglePacket(b,MaxPacketSize,rxed,timeout);
        }
        catch(USBException exc)
        {
            if(exc instanceof USBTimeoutException)
            {
                System.arraycopy(b,0,buf,offset,rxed);
                return rxed;
            }
            else
                throw exc;
        }
        if(length%MaxPacketSize!=0)
        {
            try
            {
                rxed+=this.readSinglePacket(b,length%MaxPacketSize,rxed,timeout);
            }
            catch(USBException exc)
            {
                if(exc instanceof USBTimeoutException)
                {
                    System.arraycopy(b,0,buf,offset,rxed);
                    return rxed;
                }
                else
                    throw exc;
            }
        }
        
        for(int i=0;i<rxed;i++)
        {
            buf[i+offset]=b[i];
        }
        return rxed;
    }
    
    
    public int writeSinglePacket(byte[] buf,int length,int offset,int timeout) throws Exception
    {
        byte[] b = new byte[length];
        for(int i=0;i<length;i++)
        {
            b[i]=buf[offset+i];
        }
        return dev.writeBulk(VMailCommUSB.OUT_EP,b,length,timeout,false);
    }
    
    
    public int writeBytes(byte[] buf,int length,int offset,int timeout) throws Exception
    {
        byte[] b = new byte[length];
        int txed=0;
        for(int i=0;i<length;i++)
        {
            b[i]=buf[offset+i];
        }

        int p=0;
        // Sends full packets from offsets 64*p, then the remainder from where the loop stopped;
        // for example, 150 bytes go as 64 at 0, 64 at 64 and 22 at 128. The result sums the counts
        // that writeBulk reports.
        for(p=0;p<length/MaxPacketSize;p++)
        {        
            txed+=this.writeSinglePacket(b,MaxPacketSize,MaxPacketSize*p,timeout);
            System.out.println("TX "+p);
        }
        if(length%MaxPacketSize!=0)
        {
            txed+=this.writeSinglePacket(b,length%MaxPacketSize,MaxPacketSize*p,timeout);
        }     
        return txed;
        
    }
    
    
    
    public String getDescription()
    {
        return "USB";
    }
    
    
    public static boolean libraryFound() {
	// Any Error or Exception from this call yields false.
	try {
	    LibusbJava.usb_find_busses();			
	    return true;
	} catch ( Error e ) {			
	} catch ( Exception e ){			
	}
	return false;
    }        
}
