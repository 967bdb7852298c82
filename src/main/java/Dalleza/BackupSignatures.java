/*
 * Package-private string constants PATBackupSig and VMBackupSig, visible only within the Dalleza
 * package.
 */
package Dalleza;

class BackupSignatures {
    static final String PATBackupSig="PABACKUP";
    static final String VMBackupSig="VMBACKUP";
}
