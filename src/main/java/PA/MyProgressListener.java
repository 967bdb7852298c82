package PA;

/**
 * Estas clases, para cuando se quiere recibir información (progreso)
 * desde un SwingWorker thread
 */
public interface MyProgressListener {
    public void progressReady(String status,String task,Exception e);
}
