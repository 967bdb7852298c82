/*
 * Converts ints from 0 to 255 to signed bytes and back, for example 200 to -56.
 */
package VMail;

// Casteos varios
public class myCast
{
    public static byte intToByte(int i)
    {
        if (i < 128) return (byte) i;
        return (byte) (i - 256);
    }

    public static int byteToInt(byte i)
    {
        if (i >= 0) return i;
        return i + 256;
    }
}
