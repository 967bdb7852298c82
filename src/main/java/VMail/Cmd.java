/*
 * Holds one command byte constant, built with myCast.intToByte from 0xA5.
 */
package VMail;

class Cmd {

    static final byte CMD_MON_ST=myCast.intToByte(0xA5);

}
