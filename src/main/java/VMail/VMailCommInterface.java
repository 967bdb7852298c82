/*
 * Common byte transport, Ethernet or USB, with timed blocking reads and writes into caller buffers
 * at an offset.
 */
package VMail;

public interface VMailCommInterface
{   
    
    public String getDescription();
    
    public void tryClose();

    /** 
     * Bloqueante y con timeout.
     *
     */
    public int readBytes(byte[] buf,int length,int offset,int timeout) throws Exception;
    
    public int writeBytes(byte[] buf,int length,int offset,int timeout) throws Exception;
}
