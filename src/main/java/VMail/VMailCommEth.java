/*
 * Carries the byte stream over a TCP socket to a host, on port 8722 unless another port is given.
 * Connect must run before any read or write. The static lastSocket makes each new connection close
 * the one opened last by any instance.
 */
package VMail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class VMailCommEth implements VMailCommInterface {
    
    protected Socket socket;
    protected InputStream is;
    protected OutputStream os;
    static Socket lastSocket = null;
    
    String host;
    int port;
    public static int defaultPort=8722;

    public void Connect() throws Exception
    {
        // Errors from closing are ignored so a stale socket does not stop the reconnection.
        if(lastSocket!=null)
        {
            try 
            {
                lastSocket.close();

            }
            catch(Exception ex) {}           
            lastSocket=null;
        }
        
        try 
        {
            socket = new Socket(host, port);
        }
        catch(Exception e) 
        {
            throw e;
        }
        is    = socket.getInputStream();
        os    = socket.getOutputStream();   
        lastSocket=socket;
    }
    public void Disconnect()
    {
        try {socket.close();} catch(Exception e) {}
    }
    public void tryClose()
    {
        this.Disconnect();
    }
    public VMailCommEth(String _host)
    {
        host=_host;
        port=defaultPort;
    }
    public VMailCommEth(String _host,int _port)
    {
        host=_host;
        port=_port;
    }
    
    public int readBytes(byte[] buf,int length,int offset,int timeout) throws Exception
    {
        // A socket timeout of 0 means wait forever, so 0 is raised to 1 ms; read may return fewer
        // bytes than asked, or -1 at end of stream.
        if(timeout==0)
            timeout=1;
        socket.setSoTimeout(timeout);
        return is.read(buf,offset,length);
    }
    
    public int writeBytes(byte[] buf,int length,int offset,int timeout) throws Exception
    {
        if(timeout==0)
            timeout=1;
        socket.setSoTimeout(timeout);
        os.write(buf,offset,length);
        // Reports the full length once write returns.
        return length;
    }
    
    public String getDescription()
    {
        return "ETH";
    }
    
}
