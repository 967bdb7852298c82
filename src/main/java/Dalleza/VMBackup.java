/*
 * Saves and restores a VMBackup (voicemail limits plus an array of mailbox configs) through
 * Serializer. A backup file holds the signature string BackupSignatures.VMBackupSig, then the
 * object. restoreData reads exactly two objects, closes the file and then rejects any file whose
 * signature differs. Both methods close the Serializer in a finally block, so a failed open, write
 * or read still closes it.
 */
package Dalleza;

import VMail.MBoxConfig;
import VMail.VMLimits;

import java.io.Serializable;

public class VMBackup implements Serializable {

    public VMLimits vmLimits;
    public MBoxConfig mboxesConfig[];


    static public void backupData(VMBackup toBackup,String filename) throws Exception{

         Object[] toSave=new Object[2];
         toSave[0]=new String(BackupSignatures.VMBackupSig);
         toSave[1]=toBackup;

         Serializer s=new Serializer();
         try {
             s.openFileForWriting(filename);
             s.writeObjects(toSave);
         } finally {
             s.closeFile();
         }
    }


    static public VMBackup restoreData(String filename) throws Exception
    {
        Serializer s=new Serializer();
        Object [] data;
        try {
            s.openFileForReading(filename);
            data=s.readObjects(2);
        } finally {
            s.closeFile();
        }
        String sig=(String)data[0];
        if(!sig.equals(BackupSignatures.VMBackupSig))
            throw new Exception("El tipo del archivo es inválido.");
        return (VMBackup)data[1];
    }
}
