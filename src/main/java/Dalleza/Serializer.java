/*
 * Writes and reads Java-serialized objects through one set of static streams shared by every
 * method, so only one file can be open at a time. Call openFileForWriting or openFileForReading
 * first, then writeObjects or readObjects, then closeFile. main runs a round trip: it writes a
 * PATConfig with a few fields set to test.ser, closes the file, reads the object back and prints
 * one element of destinoGrupo.
 */
package Dalleza;

import VMail.PATConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Serializer {
    static FileOutputStream fos = null;
    static FileInputStream fis = null;
    static ObjectOutputStream out = null;
    static ObjectInputStream in = null;

    static void openFileForReading(String fname) throws IOException
    {
        fis=new FileInputStream(fname);
        // The ObjectInputStream constructor reads the stream header at once, so an empty or
        // non-serialized file fails here with an IOException.
        in=new ObjectInputStream(fis);
    }
    static void openFileForWriting(String fname) throws IOException
    {
        fos=new FileOutputStream(fname);
        out=new ObjectOutputStream(fos);
    }
    /**
     * Each close sits in its own try so that one failure does not skip the rest; out is closed
     * before fos so its buffered bytes reach the file first.
     */
    static void closeFile()
    {
        try {
            if(out!=null)
                out.close();
        }
        catch (Exception ex) { };
        try
        {
            if(in!=null)
                in.close();
        }
        catch(Exception ex) { };
        try
        {
            if(fos!=null)
                fos.close();
        }
        catch(Exception ex) { };
        try
        {
            if(fis!=null)
                fis.close();
        }
        catch(Exception ex) { };
    }
    static void writeObjects(Object[] o) throws IOException
    {
        for(int i=0;i<o.length;i++)
          out.writeObject(o[i]);
    }
    /**
     * num must not exceed the number of objects written; reading past the end throws EOFException.
     */
    static Object[] readObjects(int num) throws IOException,ClassNotFoundException
    {
      Object[] ret=new Object[num];
      for(int i=0;i<num;i++)
           ret[i]=in.readObject();
      return ret;
    }
    public static void main(String[] args) {
        String filename="test.ser";

        PATConfig config1=new PATConfig();
        config1.enableIVR=false;
        config1.num_pat=3;
        config1.destinoGrupo[3]=900;
        config1.destinoGrupo[2]=913;
        try {
            openFileForWriting(filename);
            Object[] obj=new Object[1];
            obj[0]=config1;
            writeObjects(obj);

        }
        catch(IOException ex) {
            ex.printStackTrace();
        }
        finally {
            // Runs even when the write failed, so the streams are released before the file is
            // reopened for reading.
            closeFile();
        }

        //And now read it!
        try {
            openFileForReading(filename);
            Object[] obj=readObjects(1);
            // Throws ClassCastException if the first object is not a PATConfig; the catch below
            // reports it along with read errors.
            PATConfig lpc=(PATConfig)obj[0];
            System.out.println(lpc.destinoGrupo[2]);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            closeFile();
        }

    }
}
