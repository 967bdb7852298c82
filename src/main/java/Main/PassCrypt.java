/*
 * Shifts each character up by 12 plus twice its index, and decrypt subtracts the same amount; for
 * example, 'A' at index 1 becomes 'O'.
 */
package Main;

class PassCrypt {
    static final int MAGIC1 = 12;
    static final int MAGIC2 = 2;

    public static String encrypt(String pass){
        String ret = "";
        for (int i=0; i< pass.length(); i++)
            ret += (char)(pass.charAt(i) + MAGIC1 + i * MAGIC2);

        return ret;
    }

    public static String decrypt(String pass){
        String ret = "";
        for (int i=0; i< pass.length(); i++)
            ret += (char)(pass.charAt(i) - MAGIC1 - i * MAGIC2);

        return ret;
    }
}
