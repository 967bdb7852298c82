/*
 * Byte codes that tag message types, numbered 0 to 4.
 */
package VMail;

/* Message types.*/


class MsgType {

   static final byte portInfo  =0;
   static final byte msgsInfo  =1;
   static final byte ok        = 2;
   static final byte again     = 3;
   static final byte no        = 4;


}
