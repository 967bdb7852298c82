package webupdate;

/** Lo que WebUpdateDialog necesita saber de la aplicación que actualiza. */
public interface AppUpdate {

    int getIntVersion();

    int getIntVersion(int major, int minor);

    /** URL base del servidor de actualizaciones, sin la barra final. */
    String getWebUpgradeBase();
}
