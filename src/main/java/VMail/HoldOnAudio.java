/*
 * Provides a fixed list of names. getNames returns the shared array itself.
 */
package VMail;

public class HoldOnAudio {


    static String names[]=new String[] { "Cellular","Beep Beep","Tarzán"   };


    public static String[] getNames() {
        return names;
    }

}
