/*
 * Supplies the application's version to the update interface, both as display text and as a packed
 * integer for comparison, along with the base web address for upgrades.
 */
package app;

import webupdate.AppUpdate;

public class App implements AppUpdate{
    public  final static String NombreApp= "Setup-Administrador Aldra NVM-4E";    
    public  final static int MajorVersion=1;
    public  final static int MinorVersion=81;

    public  static String getVersionString()
    {
        String str= "Setup-Administrador Aldra NVM-4E v" + MajorVersion + ".";
        // Pads the minor version to two digits, so 1 and 81 give "v1.81", and a minor of 5 would
        // give "v1.05".
        str = str +  String.format("%1$02d", MinorVersion);
        return str;
    }

    public int getIntVersion()
    {
        return getIntVersion(MajorVersion, MinorVersion);
    }

    public int getIntVersion(int major, int minor)
    {
        // Packs the version so that 1.81 becomes 181; ordering only holds while minor stays below
        // 100.
        return 100 * major + minor;
    }

    public String getWebUpgradeBase()
    {
        return "http://www.aldra-alarmas.example/soporte/nvm/upg/admin";
    }
}
