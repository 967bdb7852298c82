/*
 * Saves and restores a PATBackup (PAT configs, PAT messages and the IVR mode flag) through
 * Serializer. Each file holds two objects: the signature string BackupSignatures.PATBackupSig,
 * then the backup itself. backupData writes both; restoreData reads both back, checks the
 * signature and returns the object. Both methods close the Serializer in a finally block, even
 * when opening or reading fails.
 */
package Dalleza;

import VMail.PATConfig;
import VMail.PATMessage;

import java.io.Serializable;

public class PATBackup implements Serializable {
    public  PATConfig patConfigs[];
    public  PATMessage patMessages[];
    public  boolean modoIVR;

    static public void backupData(PATBackup toBackup,String filename) throws Exception{

         Object[] toSave=new Object[2];
         toSave[0]=new String(BackupSignatures.PATBackupSig);
         toSave[1]=toBackup;

         Serializer s=new Serializer();
         try {
             s.openFileForWriting(filename);
             s.writeObjects(toSave);
         } finally {
             s.closeFile();
         }
    }


    /**
     * Exactly two objects are read. The signature is checked only after the file is closed, so a
     * mismatch still leaves no file open.
     */
    static public PATBackup restoreData(String filename) throws Exception
    {
        Serializer s=new Serializer();
        Object [] data;
        try {
            s.openFileForReading(filename);
            data=s.readObjects(2);
        } finally {
            s.closeFile();
        }
        // If the first object is not a String, the cast throws ClassCastException before the
        // signature comparison.
        String sig=(String)data[0];
        if(!sig.equals(BackupSignatures.PATBackupSig))
            throw new Exception("El tipo del archivo es inválido.");
        return (PATBackup)data[1];
    }
}
