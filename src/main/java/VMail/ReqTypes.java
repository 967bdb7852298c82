/*
 * Request codes sent to the device, grouped in numbered blocks. General commands start at 0,
 * authentication at 15, mailbox and voicemail limits at 30, network at 60, licenses at 70 and PAT
 * at 80. Ping is 100, fatal errors start at 110, hold audio and stats at 120, date and time is
 * 125, and services start at 140. Within a block each code is the previous one plus one, so
 * inserting a constant shifts every later code in that block.
 */
package VMail;

/* Request types.*/

class ReqTypes {
    static final int sendInfo			=	0;
    static final int setDateTime	    =	1;
    /**
     * The chain from setDateTime gives stopAllPorts 2, resetAllFlash 3, resetCPU 4, writePAMsgs 5,
     * factoryReset 6, getSerialNumber 7, setGains 8, getGains 9, getVersion 10, resetVMail 11 and
     * resetPAT 12.
     */
    static final	int stopAllPorts		=1+  setDateTime;
    static final  int resetAllFlash			    = 1+  stopAllPorts;
    static final  int resetCPU			        = 1+  resetAllFlash;
    static final  int writePAMsgs		        = 1+  resetCPU;
    static final  int factoryReset				=	1+ writePAMsgs;
    static final  int getSerialNumber			= 	1+ factoryReset;
    static final  int setGains					= 1+  getSerialNumber;
    static final  int getGains                  = 1+  setGains;
    static final  int getVersion                = 1+  getGains;
    static final  int resetVMail                = 1+  getVersion;
    static final  int resetPAT                  = 1+  resetVMail;

    /**
     * auth is fixed at 15, so 13 and 14 are unused; changeAuth is 16.
     */
    static final  int auth                      = 15;
    static final  int changeAuth                = 1+ auth;

    static final  int getMBoxConfig             = 30;
    /**
     * The mailbox block gives setMBoxConfig 31, getMBoxTotalMsgs 32, deleteMBoxMsgs 33,
     * getVMLimits 34, setVMLimitsAndResetAllFlash 35, getMBoxUnreadMsgs 36, checkVMLimits 37 and
     * licenseGetVMLimits 38.
     */
    static final  int setMBoxConfig             = 1+ getMBoxConfig;
    static final  int getMBoxTotalMsgs          = 1+ setMBoxConfig;

    static final  int deleteMBoxMsgs            = 1+ getMBoxTotalMsgs;
    static final  int getVMLimits               = 1+ deleteMBoxMsgs;
    static final  int setVMLimitsAndResetAllFlash   = 1+ getVMLimits;
    static final  int getMBoxUnreadMsgs               = 1+ setVMLimitsAndResetAllFlash;
    static final  int checkVMLimits                 = 1+ getMBoxUnreadMsgs;
    static final  int licenseGetVMLimits            = 1+ checkVMLimits;
   


    static final  int setIPConfig               = 60;
    /**
     * The network block runs from setIPConfig 60 to isEthEnabled 63.
     */
    static final  int getIPConfig               = 1+ setIPConfig;
    static final  int enableEthernet            = 1+ getIPConfig;
    static final  int isEthEnabled              = 1+ enableEthernet;
    
    static final  int licGetMax                 = 70;
    /**
     * The license block runs from licGetMax 70 to licGetDescr 73.
     */
    static final  int licAdd                    = 1+ licGetMax;
    static final  int licDel                    = 1+ licAdd;
    static final  int licGetDescr               = 1+ licDel;

    static final  int PATSaveMsgAudio			= 	80;
    /**
     * The PAT block runs from 80 to 87, ending with MsgConfiguredForFlex.
     */
    static final  int PATSaveMsgConfig			= 1+  PATSaveMsgAudio;
    static final  int PATSaveConfig 			=  1+ PATSaveMsgConfig ;
    static final  int PATGetConfig			    =  1+ PATSaveConfig ;
    static final  int PATGetMsgConfig			=  1+ PATGetConfig ;
    static final  int PATSetMode			    =  1+ PATGetMsgConfig ;
    static final  int PATGetMsgAudio			=  1+ PATSetMode ;
    static final  int MsgConfiguredForFlex		=   1+  PATGetMsgAudio ;

    static final  int Ping			= 100;

    static final  int getFatalError			    = 110;
    /**
     * getMaxFatalErrors is 111 and clearFatalErrors is 112.
     */
    static final  int getMaxFatalErrors			    = 1+ getFatalError;
    static final  int clearFatalErrors			    = 1+ getMaxFatalErrors;
    static final  int setHoldOnAudio            = 120;
    /**
     * getStats is 121 and resetStats is 122. getDateTime at 125 stays clear of this chain.
     */
    static final  int getStats                  = 1+ setHoldOnAudio;
    static final  int resetStats                = 1+ getStats;




    static final  int getDateTime               = 125;
    static final  int serviceAnswerPort         =     140;
    /**
     * serviceGetCPVD is 141.
     */
    static final  int serviceGetCPVD                =1+ serviceAnswerPort;
}
