package Dalleza;

class someConstants1 {
    static final String VMBackupSig="VMBACKUP";
}
