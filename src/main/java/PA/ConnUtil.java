/*
 * Moves PA configuration and message audio between in-memory arrays or WAV files and the VMail_2
 * device calls. Each bulk or audio transfer runs in its own SwingWorker, so the caller returns at
 * once. GetConfig and UploadConfig walk the PAs in turn, handling a PA's config and then its 22
 * message headers. The result goes to the MyProgressListener as "OK" or "Error", with the task
 * name and any exception, and is called from the worker thread.
 */
package PA;

import UI.CustomProgressMonitor;

import VMail.AudioConv;
import VMail.PATConfig;
import VMail.PATMessage;
import VMail.VMail_2;

import java.awt.Component;
import java.io.File;

import javax.swing.SwingWorker;

public class ConnUtil {

    /**
     * Fills the caller's arrays in place, so pat_configs needs MAX_PA slots and messages needs
     * MAX_PA rows of 22. The method returns before anything is read, so the listener call is the
     * only sign that the arrays are ready.
     */
    public static void GetConfig(final Component parent, final PATConfig pat_configs[],
            final PATMessage messages[][],
            final MyProgressListener frame_to_notify) {

        class myWorker extends SwingWorker {

            public Object construct() {
                System.out.println("hola");
                return "hola";
            }

            public Object doInBackground() {
                CustomProgressMonitor pm = new CustomProgressMonitor(parent, "Recibiendo configuración...", "", 0, 92);
                pm.setMillisToDecideToPopup(1);
                pm.setMillisToPopup(1);

                try {

                    int i = 0, j = 0, progress = 0;
                    for (i = 0; i < PATConfig.MAX_PA; i++) {
                        // Each PA advances progress by 23 steps: one for its config and 22 for its
                        // headers.
                        pm.setProgress(progress++);
                        pat_configs[i] = VMail_2.PATGetConfig(i);
                        for (j = 0; j < 22; j++) {
                            pm.setProgress(progress++);
                            messages[i][j] = VMail_2.PATGetAudioHeader(i, j);
                        }
                        // Only PA 0's config is tested, so with IVR enabled there the loop stops
                        // after PA 0 and leaves the later entries untouched.
                        if (pat_configs[0].enableIVR) {
                        	System.out.println("MODO IVR, break!");
                            break;
                        }
                    }
                    pm.close();
                    frame_to_notify.progressReady("OK", "GetConfig", null);
                    return null;
                } catch (Exception e) {
                    pm.close();
                    frame_to_notify.progressReady("Error", "GetConfig", e);
                    return "Error " + e;
                }
            }

            public void finished() {
            }
        }
        ;

        myWorker worker = new myWorker();
        worker.execute();
    }

    /**
     * Runs on the calling thread with no progress or listener, so a failed save throws straight to
     * the caller.
     */
    public static void UploadPATConfig(PATConfig patconfig) throws Exception {
        VMail_2.PATSaveConfig(patconfig);

    }

    public static void UploadPATMessage(int pat, int msg, PATMessage patmsg) throws Exception {
        VMail_2.PATSaveAudioHeader(pat, msg, patmsg);
    }

    /**
     * Saves each PA's config and then its 22 headers, in index order. A null entry or a failed
     * save stops the job with an error, and the PAs saved before it stay written.
     */
    public static void UploadConfig(final Component parent, final PATConfig pat_configs[],
            final PATMessage messages[][],
            final MyProgressListener frame_to_notify) {

        class myWorker extends SwingWorker {

            public Object construct() {
                System.out.println("hola");
                return "hola";
            }

            public Object doInBackground() {
                CustomProgressMonitor pm = new CustomProgressMonitor(parent, "Enviando configuración...", "", 0, 92);
                pm.setMillisToDecideToPopup(1);
                pm.setMillisToPopup(1);

                try {

                    int i = 0, j = 0, progress = 0;
                    for (i = 0; i < PATConfig.MAX_PA; i++) {
                        pm.setProgress(progress++);
                        // Stamps each config with its array index before saving, so the stored PA
                        // number matches the slot it came from.
                        pat_configs[i].num_pat = i;
                        VMail_2.PATSaveConfig(pat_configs[i]);
                        for (j = 0; j < 22; j++) {
                            pm.setProgress(progress++);
                            VMail_2.PATSaveAudioHeader(i, j, messages[i][j]);
                        }
                    }
                    pm.close();
                    frame_to_notify.progressReady("OK", "UploadConfig", null);
                    return null;
                } catch (Exception e) {
                    pm.close();
                    frame_to_notify.progressReady("Error", "UploadConfig", e);
                    return "Error " + e;
                }
            }

            public void finished() {
            }
        }
        ;

        myWorker worker = new myWorker();
        worker.execute();
    }

    /**
     * The index and length checks run on the calling thread and throw before any worker starts.
     * Only decode, conversion and save failures come back through the listener.
     */
    public static void UploadWAV(final boolean IVRMode,
    							 final Component parent, final int pa_num,
            final int msg_num, final String wavfile,
            final MyProgressListener frame_to_notify) throws Exception {
        if (pa_num > 3) {
            throw new Exception("Error en num PA");
        }

        if (msg_num > 21) {
            throw new Exception("Error en num PA");
        }

        // Chequear el largo del WAV
        int samples = AudioConv.getLinearFromWav(wavfile).length;

        // Messages whose index is below PAT_NUM_MSG_PRI are primary and the rest are secondary,
        // each with its own sample limit, and IVR mode swaps in the IVR limits.
        if (msg_num < VMail_2.PAT_NUM_MSG_PRI) {
            int max_samples = PATMessage.MAX_DUR_PRI;
            if (IVRMode) {
            	max_samples = PATMessage.MAX_DUR_IVR_PRI;
            }
            if (samples >= max_samples) {
                // A count equal to the limit is already rejected, so the whole seconds reported
                // come from max_samples - 1. For example, a limit of 80001 gives 80000 / 8000 = 10
                // seconds.
                throw new Exception("La máxima duración para mensajes primarios es " + ((max_samples - 1) / 8000) + " segundos.");
            }
        } else {
            int max_samples = PATMessage.MAX_DUR_SEC;
            if (IVRMode) {
            	max_samples = PATMessage.MAX_DUR_IVR_SEC;
            }
            if (samples >= max_samples) {
                throw new Exception("La máxima duración para mensajes secundarios es " + ((max_samples - 1) / 8000) + " segundos.");
            }
        }

        class myWorker extends SwingWorker {

            public Object construct() {
                System.out.println("hola");
                return "hola";
            }

            public Object doInBackground() {
                try {
                    // The WAV is decoded a second time here because only its length was kept from
                    // the check above.
                    short[] pcm = AudioConv.getLinearFromWav(wavfile);
                    pcm = AudioConv.normalizeLinearPCM(pcm);
                    byte[] ulaw = AudioConv.convertLinearToUlaw(pcm);
                    // Redondear el largo del ulaw hacia arriba a un múltiplo de 512 muestras
                    ulaw = AudioConv.roundUlawToUpper(ulaw, VMail_2.FLASH_SECTOR_SIZE);
                    System.out.println("ouu");
                    // Only the file's base name is passed with the audio, not its directory.
                    VMail_2.PATSaveAudioData(pa_num, msg_num, ulaw, (new File(wavfile)).getName());

                    frame_to_notify.progressReady("OK", "UploadWAV", null);

                    return ulaw;
                } catch (Exception e) {
                    frame_to_notify.progressReady("Error", "UploadWAV", e);
                    return "Error " + e;
                }
            }

            public void finished() {
            }
        }
        ;

        myWorker worker = new myWorker();
        worker.execute();
    }

    /**
     * Takes no parent component and shows no progress monitor. The index checks throw
     * synchronously, while download and file-writing errors reach the listener.
     */
    public static void DownloadWAV(final int pa_num, final int msg_num, final String wavfile, final MyProgressListener frame_to_notify) throws Exception {
        if (pa_num > 3) {
            throw new Exception("Error en num PA");
        }

        if (msg_num > 21) {
            throw new Exception("Error en num PA");
        }

        class myWorker extends SwingWorker {

            public Object construct() {
                System.out.println("hola");
                return "hola";
            }

            public Object doInBackground() {
                try {
                    byte[] ulaw = VMail_2.PATGetAudioData(pa_num, msg_num);
                    AudioConv.saveLinearToWav(wavfile, AudioConv.convertUlawToLinear(ulaw));
                    frame_to_notify.progressReady("OK", "DownloadWAV", null);
                    return ulaw;
                } catch (Exception e) {
                    frame_to_notify.progressReady("Error", "DownloadWAV", e);
                    return "Error " + e;
                }
            }

            public void finished() {
            }
        }
        ;

        myWorker worker = new myWorker();
        worker.execute();
    }
}
