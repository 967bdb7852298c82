package Dalleza;

class someConstants {
    static final String PATBackupSig="PABACKUP";
}
