/*
 * Static client for a device reached through one VMailCommInterface, which setCommInterface must
 * install before any request is made. Every request starts with a 4-byte header: Cmd.CMD_MON_ST, a
 * request type, and a 16-bit little-endian payload length. sendPacket writes the header, waits for
 * an OK reply, and then writes the payload. Replies come back either as framed packets through
 * getPacket, which demands a CMD_MON_ST first byte, or as raw bytes through rxRaw; waitForOK turns
 * a 4-byte reply into 0, 3 ("again") or a negative code. Bulk audio and message uploads move whole
 * 512-byte sectors in 64-byte chunks and resend a sector or chunk when the device answers "again".
 * The shared static ProgressMonitor must be assigned before deleteMBoxMsgs, PATGetAudioData or
 * PATSaveAudioData run.
 */
package VMail;

import UI.CustomProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.net.Inet4Address;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class VMail_2
{
    /**
     * Timeout passed to comm.readBytes whenever a caller gives none; stopAllPorts,
     * setVMLimitsAndReset and onlyCheckVMLimits pass their own values (5000, 10000, 200) instead.
     */
    static final int DefaultTimeout=2000;
    /**
     * Bulk transfers work in whole sectors of this size: uploads send length/512 sectors, audio
     * downloads allocate sectors*512 bytes, and an audio duration is stored as length/512.
     */
    public static final int FLASH_SECTOR_SIZE=512;
    /**
     * Shared dialog that the audio transfer and mailbox delete methods configure and update; it
     * must be non-null before those calls.
     */
    public static CustomProgressMonitor ProgressMonitor;
    /**
     * Chunk size for raw bulk writes, the audio read fragment size in practice, and flushInput's
     * buffer; 512/64 gives 8 chunks per sector.
     */
    static final int maxPacketSize=64;
    /**
     * Number of 20-byte replies getPortInfo reads after its single request, and the exclusive
     * upper bound on the port accepted by serviceAnswerPort.
     */
    public static final int MAX_PORTS=4;
    /**
     * Passwords are zero-padded to exactly this many bytes, so the auth payload is always 20 bytes
     * inside a 24-byte buffer.
     */
    public static final int MAX_PASSWD_LENGTH=20;
    public static final int PAT_NUM_MSG_PRI=2;
    public static final int PAT_NUM_MSG_SEC=20;

    /**
     * Single transport for every read and write in the class; it is null until setCommInterface
     * runs.
     */
    private static VMailCommInterface comm;

    public static void setCommInterface(VMailCommInterface i){
        comm=i;
    }

    /**
     * Framed read using DefaultTimeout; see the two-argument form for the rules that decide what
     * is returned.
     */
    private static byte [] getPacket(int len){
        return getPacket(len,DefaultTimeout);
    }
    
    /**
     * Reads up to len bytes in one readBytes call and returns an empty array on a negative count,
     * on any exception, or when the first byte is not the frame marker. Otherwise it returns only
     * the bytes actually read. Callers compare the returned length with the size they expect, so a
     * short or unframed reply becomes a length mismatch rather than an exception here.
     */
    private static byte [] getPacket(int len, int timeout)
    {
        //Recibe un paquete del VMPCom

        byte [] rxBuf = new byte[len];
        int readbytes=0;

        try {
            // Argument order for readBytes as used throughout is buffer, count, offset, timeout.
            readbytes=comm.readBytes(rxBuf, len, 0, timeout);
            if (readbytes<0){
                return new byte[0];
            }
        } catch (Exception e) {
            return new byte[0];
        }

        //No espera si no tiene un byte valido
        if (rxBuf[0]!=Cmd.CMD_MON_ST){
            return new byte[0];
        }
        
        // Trimming to readbytes lets variable-length replies such as getVersion and
        // getLicenseDescription learn their text length from the array size.
        byte[] retBuf=new byte[readbytes];
        for (int j=0;j<readbytes;j++)
        {
            retBuf[j]=rxBuf[j];
        }

        return retBuf;

    }

    /**
     * Unframed read into data starting at offset, with no header check; the count read is returned
     * and exceptions propagate to the caller. Used where the device answers with bare bytes: the
     * clock value, the audio sector count and each audio fragment.
     */
    private static int rxRaw(byte[] data,int offset, int maxlen) throws Exception {
        try {
            return comm.readBytes(data, maxlen,offset,DefaultTimeout);
        } catch (Exception e) {
            
            throw e;
        }
    }


    /**
     * Writes the whole array from offset 0 with a write timeout of 1000 and turns a short write
     * into an exception, so callers never continue after a partial raw send.
     */
    private static void sendRaw(byte [] data) throws Exception {
        try {
            if (comm.writeBytes(data, data.length,0, 1000)!=data.length)
                {
                    System.out.println("No se pudo escribir!");
                    throw new Exception("No se pudo escribir");
                    
                }
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Two-phase send: only bytes 0..3 go first, then the device must answer OK, and only then are
     * payload_size bytes written from index 4. It returns 0 on success, -2 for a short header
     * write, -3 for a short payload write and -1 for any exception, including a missing OK. An
     * "again" reply also counts as failure. Example: getMsgInfo builds a 16-byte buffer with
     * length bytes 1,0, so only index 4 follows the header and the rest of the buffer is never
     * sent.
     */
    private static int sendPacket(byte [] packet) {

        // Payload length is little-endian, for example bytes 0x0C,0x00 give 12 and 0x00,0x01 give
        // 256.
        int payload_size=myCast.byteToInt(packet[2])+myCast.byteToInt(packet[3])*256;

        
        try {
            if (comm.writeBytes(packet, 4,0, 1000)!=4)
                {
                    System.out.println("No se pudo escribir!");
                    return -2;
                }
            
            // The payload must not be written before the header is acknowledged; the exception is
            // caught below and reported as -1.
            if (waitForOK()!=0) throw new Exception("Err sendpacket waitforOK");
            
            if (payload_size!=0)
            {
                if (comm.writeBytes(packet, payload_size,4, 1000)!=payload_size)
                    {
                        System.out.println("No se pudo escribir payload");
                        return -3;
                    }
            }
            
        } catch (Exception e) {
            return -1;
        }
        
        return 0;
    }

    /**
     * Acknowledgement wait with DefaultTimeout.
     */
    private static int waitForOK()
    {
        return waitForOK(DefaultTimeout);
    }
    
    //Devuelve 0 si OK, 3 si hay que reintentar, negativo en error
    private static int waitForOK(int timeout)
    {
        // A reply is valid only at exactly 4 bytes; getPacket's empty array for a timeout or bad
        // marker also lands in the -1 branch. Only byte 1 is inspected to tell MsgType.again from
        // MsgType.ok.
        byte[] rxBuf=getPacket(4,timeout);
        if (rxBuf.length!=4)
        {
            System.out.println("Rxbuf OK "+rxBuf.length);
            return -1;
        }
        if (rxBuf[1]==MsgType.again) return 3;
        if (rxBuf[1]!=MsgType.ok) return -2;
        return 0;

    }

    /**
     * Sends a header-only request and reads the answer as 4 raw, unframed bytes holding a
     * little-endian seconds count, which fromUnixTime converts. Example: bytes 0x10,0x0E,0x00,0x00
     * give 3600 seconds.
     */
    public static Date getDateTime() throws Exception {

        byte[] txBuf=new byte[4];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.getDateTime;
        txBuf[2]=0;
        txBuf[3]=0;

        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando Ping");
        // txBuf is reused as the receive buffer because the request has already been sent; exactly
        // 4 bytes must arrive or the call fails.
        if (rxRaw(txBuf,0,txBuf.length)!=txBuf.length) throw new Exception("Error recibiendo fecha");

        long d=0;
        d+=myCast.byteToInt(txBuf[0]);
        d+=myCast.byteToInt(txBuf[1])*256;
        d+=myCast.byteToInt(txBuf[2])*256*256;
        d+=myCast.byteToInt(txBuf[3])*256*256*256;

        return fromUnixTime(d);

    }

    /**
     * Converts seconds to milliseconds and subtracts the default zone's offset at that instant.
     * Example: d=0 in a zone three hours behind UTC gives getOffset -10800000, so the result is
     * 10800000 ms after the epoch, which that zone displays as 00:00.
     */
    public static Date fromUnixTime(long d)
    {
        // d is a long, so both d*1000L and d*1000 are computed in long arithmetic.
        return new Date(d*1000L-TimeZone.getDefault().getOffset(d*1000));

    }

    /**
     * Combines four bytes starting at offset, least significant first. Example:
     * 0x10,0x27,0x00,0x00 gives 16 + 39*256 = 10000.
     */
    public static long parseU32(byte[] buf,int offset){

        long t=0;
        t+=myCast.byteToInt(buf[offset+0]);
        t+=myCast.byteToInt(buf[offset+1])*256;
        t+=myCast.byteToInt(buf[offset+2])*256*256;
        t+=myCast.byteToInt(buf[offset+3])*256*256*256;
        return t;

    }

    /**
     * Two bytes, least significant first. Example: 0x34,0x12 gives 0x34 + 0x12*256 = 4660.
     */
    public static int parseU16(byte[] buf,int offset){

        int t=0;
        t+=myCast.byteToInt(buf[offset+0]);
        t+=myCast.byteToInt(buf[offset+1])*256;
        return t;

    }


    /**
     * Sends a 12-byte payload laid out as year (16-bit little-endian), 1-based month, a zero byte,
     * 0-based day of year (16-bit), day of month, 0-based day of week, hour, minute, second and a
     * zero byte. Fields come from the default time zone through both Calendar and the Date
     * getters. The returned string is built from those same fields without zero padding.
     */
    public static String setDateTime(Date date) throws Exception {

        byte[] txBuf=new byte[16];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.setDateTime;
        txBuf[2]=myCast.intToByte(12);
        txBuf[3]=0;

        System.out.println("Da"+txBuf[0]);

        Calendar cal=new GregorianCalendar();
        cal.setTime(date);

        int year=cal.get(Calendar.YEAR);
        int month=cal.get(Calendar.MONTH);
        int doy=cal.get(Calendar.DAY_OF_YEAR);
        int dow=cal.get(Calendar.DAY_OF_WEEK);
        int dom=cal.get(Calendar.DAY_OF_MONTH);

        // Calendar's DAY_OF_WEEK has Sunday as 1, MONTH has January as 0, and DAY_OF_YEAR starts
        // at 1. Example: a Sunday on the first day of the second month has dow 1→0, month 1→2 and
        // doy 32→31.
        dow--;
        month++;
        doy--;

        System.out.println("DOW: "+dow);
        System.out.println("DOY: "+doy);
        System.out.println("Yr: "+year);


        
        // Year and day of year are split low byte first; any day of year above 255 needs the
        // second byte.
        txBuf[4]=myCast.intToByte((year&0xff));
        txBuf[5]=myCast.intToByte((year>>8)&0xff);
        txBuf[6]=myCast.intToByte(month);
        txBuf[7]=0;
        txBuf[8]=myCast.intToByte(doy&0xff);
        txBuf[9]=myCast.intToByte((doy>>8)&0xff);
        txBuf[10]=myCast.intToByte(dom);
        txBuf[11]=myCast.intToByte(dow);
        txBuf[12]=myCast.intToByte(date.getHours());
        txBuf[13]=myCast.intToByte(date.getMinutes());
        txBuf[14]=myCast.intToByte(date.getSeconds());
        txBuf[15]=0;

        if (sendPacket(txBuf)!=0) throw new Exception("Error Enviando paquete");
        // sendPacket has already consumed the header's OK, so this waits for a second reply after
        // the payload.
        if (waitForOK()!=0) throw new Exception("Error esperando OK");
        return dom+"/"+month+"/"+year+" "+date.getHours()+":"+date.getMinutes()+":"+date.getSeconds();
    }

    /**
     * Header-only command followed by the second acknowledgement, allowed 5000 instead of the
     * default timeout.
     */
    public static void stopAllPorts() throws Exception {
        byte[] txBuf=new byte[4];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.stopAllPorts;
        txBuf[2]=0;
        txBuf[3]=0;
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");
        if (waitForOK(5000)!=0) throw new Exception("Error esperando confirmación");
    }

    /**
     * Same header-only exchange as the other reset commands: sendPacket's header OK, then one more
     * OK read here with the default timeout.
     */
    public static void factoryReset() throws Exception {
        byte[] txBuf=new byte[4];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.factoryReset;
        txBuf[2]=0;
        txBuf[3]=0;
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");
        if (waitForOK()!=0) throw new Exception("Error esperando confirmación");
    }

    /**
     * Header-only command followed by the second acknowledgement.
     */
    public static void resetVMail() throws Exception
    {
        byte[] txBuf=new byte[4];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.resetVMail;
        txBuf[2]=0;
        txBuf[3]=0;
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");
        if (waitForOK()!=0) throw new Exception("Error esperando confirmación");
    }

    /**
     * Header-only command followed by the second acknowledgement.
     */
    public static void resetPreat() throws Exception
    {
        byte[] txBuf=new byte[4];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.resetPAT;
        txBuf[2]=0;
        txBuf[3]=0;
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");
        if (waitForOK()!=0) throw new Exception("Error esperando confirmación");
    }

    /**
     * Header-only command followed by the second acknowledgement.
     */
    public static void resetCPU() throws Exception
    {
        byte[] txBuf=new byte[4];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.resetCPU;
        txBuf[2]=0;
        txBuf[3]=0;
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");
        if (waitForOK()!=0) throw new Exception("Error esperando confirmación");
    }

    /**
     * Header-only command followed by the second acknowledgement.
     */
    public static void resetAllFlash() throws Exception
    {
        byte[] txBuf=new byte[4];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.resetAllFlash;
        txBuf[2]=0;
        txBuf[3]=0;
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");
        if (waitForOK()!=0) throw new Exception("Error esperando confirmación");
    }

    /**
     * A round trip that succeeds only when both the header OK and the following OK arrive in time;
     * it carries no data.
     */
    public static void ping() throws Exception {
        byte[] txBuf=new byte[4];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.Ping;
        txBuf[2]=0;
        txBuf[3]=0;
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando Ping");
        if (waitForOK()!=0) throw new Exception("Error esperando Ping");
    }

    /**
     * Loads the whole file into memory and sends a header-only request. It then sends the total
     * size as 4 raw little-endian bytes and waits for OK. Each whole sector follows as eight raw
     * 64-byte chunks with a single OK awaited per sector, and a closing OK ends the transfer. The
     * sector count is length/512 by integer division. Example: a 2048-byte file is 4 sectors, or
     * 32 chunks.
     */
    public static void writePAMsgs(String filename) throws Exception {
        File fin=new File(filename);
        if (!fin.exists()) throw new Exception("No se encontró el archivo "+filename);
        try {

            FileInputStream fins=new FileInputStream(filename);
            byte[] indata=new byte[(int)fin.length()];
            fins.read(indata);
            fins.close();
            
            // The 4-byte header buffer is reused below for the raw size field.
            byte[] txBuf=new byte[4];
            txBuf[0]=Cmd.CMD_MON_ST;
            txBuf[1]=ReqTypes.writePAMsgs;
            txBuf[2]=0;
            txBuf[3]=0;
            if (sendPacket(txBuf)!=0) throw new Exception("Error enviando writePAMsgs");

            //Envio el tamaño total
            txBuf[0]=myCast.intToByte(indata.length&0xff);
            // The size is sent least significant byte first, for example 1024 goes out as 00 04 00
            // 00.
            txBuf[1]=myCast.intToByte((indata.length>>8)&0xff);
            txBuf[2]=myCast.intToByte((indata.length>>16)&0xff);
            txBuf[3]=myCast.intToByte((indata.length>>24)&0xff);
            // Raw write with no frame header; the device reads these as the size that follows the
            // request.
            sendRaw(txBuf);

            if (waitForOK()!=0) throw new Exception("Error esperando confirmación tama\u0144o");

            //Por cada sector espero confirmación
            long lastTime=System.currentTimeMillis();
            // Every 20 sectors the speed is printed as 20*1000*512/elapsed ms; for example 20
            // sectors in 2000 ms give 5120 bytes/sec. The first report comes at i=0 and measures
            // only the first sector.
            long cadaCuanto=20;
            for (int i=0;i<(indata.length/FLASH_SECTOR_SIZE);i++)
            {
                //Envio datos en segmentos de bloque
                for (int j=0;j<FLASH_SECTOR_SIZE/maxPacketSize;j++)
                {
                    byte[] dataBuf=new byte[maxPacketSize];
                    for (int k=0;k<maxPacketSize;k++)
                    {
                        // Source offset is sector*512 + chunk*64 + k; for sector 2, chunk 3 it
                        // starts at 1024+192 = 1216.
                        dataBuf[k]=indata[i*FLASH_SECTOR_SIZE+j*maxPacketSize+k];
                    }

                    sendRaw(dataBuf);
                }

                // One acknowledgement covers all eight chunks of the sector, so an "again" resends
                // the entire sector.
                int waitOk=waitForOK();

                if (waitOk==3)
                {
                    System.out.println("AGAIN");
                    // Stepping i back by one lets the loop's i++ repeat the same sector; there is
                    // no limit on how many times it can repeat.
                    i=i-1; //Reintento;
                }else
                {
                    if (waitOk!=0)
                        throw new Exception("Error esperando confirmación paquete "+i);
                    else
                    {
                        if ((i%cadaCuanto)==0)
                        {
                            long now=System.currentTimeMillis();//millis
                            System.out.println("Velocidad: "+(cadaCuanto*1000.0*FLASH_SECTOR_SIZE/(now-lastTime))+" bytes/sec");
                            // Percentage of sectors done, counted before the current sector; for
                            // example i=20 of 40 prints 50.0.
                            System.out.println("Progreso: "+(100.0*i/(indata.length/FLASH_SECTOR_SIZE)));
                            lastTime=now;
                        }
                    }

                }
            }

            // After the last sector the device sends one more OK, which is separate from the
            // per-sector ones.
            if (waitForOK()!=0) throw new Exception("Error esperando confirmación final");

        } catch (Exception e) {
            throw e;
        }

    }

   
    /**
     * Uses the generic sendInfo request with one payload byte, MsgType.msgsInfo, to choose the
     * info block. The 12-byte reply holds two little-endian 32-bit counters at offsets 4 and 8,
     * and these are summed with long multipliers.
     */
    public static MsgsInfo getMsgInfo() throws Exception {

        MsgsInfo mi=new MsgsInfo();

        byte[] txBuf=new byte[16];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.sendInfo;
        txBuf[2]=1;
        txBuf[3]=0;

        txBuf[4]=MsgType.msgsInfo;

        // Stale bytes left in the input would become the first byte getPacket checks, so they are
        // drained before the request.
        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        byte[] rxBuf=getPacket(12);

        if (rxBuf.length!=12) throw new Exception("Error recibiendo");

        mi.totalMsgs=myCast.byteToInt(rxBuf[4])+256l*myCast.byteToInt(rxBuf[5])+65536l*myCast.byteToInt(rxBuf[6])+16777216l*myCast.byteToInt(rxBuf[7]);

        mi.usedMsgs=myCast.byteToInt(rxBuf[8])+256l*myCast.byteToInt(rxBuf[9])+65536l*myCast.byteToInt(rxBuf[10])+16777216l*myCast.byteToInt(rxBuf[11]);

        return mi;
    }

    /**
     * The mailbox index travels as one payload byte. The reply must be exactly the 4-byte header
     * plus MBoxConfig.STRUCT_SIZE, and only the part after the header is handed to
     * MBoxConfig.fromByteArray.
     */
    public static MBoxConfig getMBoxconfig(int phys_mbox) throws Exception {
        byte[] txBuf=new byte[5];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.getMBoxConfig;
        txBuf[2]=1;
        txBuf[3]=0;
        txBuf[4]=myCast.intToByte(phys_mbox);

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        byte[] data=getPacket(4+MBoxConfig.STRUCT_SIZE);

        if (data.length!=(4+MBoxConfig.STRUCT_SIZE)) throw new Exception("Error packet size "+data.length);

        byte[] mdata=new byte[MBoxConfig.STRUCT_SIZE];
        for (int i=0;i<MBoxConfig.STRUCT_SIZE;i++)
            mdata[i]=data[4+i];

        return MBoxConfig.fromByteArray(mdata);



    }

    /**
     * Sends a 16-bit little-endian argument and reads a 4-byte reply whose byte 1 answers the
     * question: MsgType.no gives false, MsgType.ok gives true, and anything else throws. Example:
     * 300 goes out as 0x2C,0x01.
     */
    public static boolean isMBoxConfigured(int flexible) throws Exception {
        byte[] txBuf=new byte[6];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.MsgConfiguredForFlex;
        txBuf[2]=2;
        txBuf[3]=0;
        txBuf[4]=myCast.intToByte(flexible&0xff);
        txBuf[5]=myCast.intToByte((flexible>>8)&0xff);

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        byte[] data=getPacket(4);

        if (data.length!=4) throw new Exception("Error packet size "+data.length);

        if (data[1]==MsgType.no) return false;
        if (data[1]==MsgType.ok) return true;

        throw new Exception("Error recibiendo tipo: "+data[1]);


    }

    /**
     * The serialized config length is carried in byte 2 alone with byte 3 zero, so sendPacket
     * sends at most 255 payload bytes.
     */
    public static void setMBoxconfig(MBoxConfig m) throws Exception {
        byte mdata[]=m.toByteArray();
        byte[] txBuf=new byte[mdata.length+4];

        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.setMBoxConfig;
        txBuf[2]=myCast.intToByte(mdata.length);
        txBuf[3]=0;

        for (int i=0;i<mdata.length;i++)
            txBuf[4+i]=mdata[i];


        // The payload OK is the second reply, after the header OK that sendPacket consumes.
        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");
        if (waitForOK()!=0) throw new Exception("Error esperando confirmación");
    }

    /**
     * Left-pads the decimal serial to five digits and adds the fixed prefix. Example: 42 becomes
     * "00042"; a six-digit serial makes addz negative, so it stays as it is.
     */
    public static String getSerialNumberString() throws Exception{
        String s=String.valueOf(getSerialNumber());
        int addz=5-s.length();
        for (int i=0;i<addz;i++) s="0"+s;
        return "VM4"+s;
    }

    /**
     * The 8-byte reply carries the serial as a little-endian 32-bit value at offset 4.
     */
    private static int getSerialNumber() throws Exception{
        byte[] txBuf=new byte[4];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.getSerialNumber;
        txBuf[2]=0;
        txBuf[3]=0;

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        byte[] rxBuf=getPacket(8);
        if (rxBuf.length!=8) throw new Exception("Error length rx");

        return myCast.byteToInt(rxBuf[4])+
                    256*myCast.byteToInt(rxBuf[5])+65536*myCast.byteToInt(rxBuf[6])
                    +16777216*myCast.byteToInt(rxBuf[7]);
        
        

    }

    /**
     * One-byte mailbox index out and one-byte count back at offset 4, so results range from 0 to
     * 255.
     */
    public static int getMBoxTotalMsgs(int mbox) throws Exception{
        byte[] txBuf=new byte[5];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.getMBoxTotalMsgs;
        txBuf[2]=1;
        txBuf[3]=0;
        txBuf[4]=myCast.intToByte(mbox);

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        byte[] rxBuf=getPacket(5);
        if (rxBuf.length!=5) throw new Exception("Error length rx");

        return myCast.byteToInt(rxBuf[4]);

    }

    /**
     * Same exchange as getMBoxTotalMsgs with a different request type; the count comes back in the
     * single byte at offset 4.
     */
    public static int getMBoxUnreadMsgs(int mbox) throws Exception{
        byte[] txBuf=new byte[5];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.getMBoxUnreadMsgs;
        txBuf[2]=1;
        txBuf[3]=0;
        txBuf[4]=myCast.intToByte(mbox);

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        byte[] rxBuf=getPacket(5);
        if (rxBuf.length!=5) throw new Exception("Error length rx");

        return myCast.byteToInt(rxBuf[4]);

    }

    /**
     * Sets the progress maximum from a separate getMBoxTotalMsgs exchange, which must finish
     * before the delete request goes out. It then sends the delete and keeps reading replies: each
     * "again" advances progress by one, an OK ends the loop, and anything else throws.
     */
    public static void deleteMBoxMsgs(int mbox) throws Exception{

        int progress=0;
        ProgressMonitor.setMillisToDecideToPopup(1);
        ProgressMonitor.setMillisToPopup(1);
        ProgressMonitor.setMaximum(getMBoxTotalMsgs(mbox));
        ProgressMonitor.setProgress(progress++);
        
        byte[] txBuf=new byte[5];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.deleteMBoxMsgs;
        txBuf[2]=1;
        txBuf[3]=0;
        txBuf[4]=myCast.intToByte(mbox);

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        int ok=0;
        while (true)
        {
            // Each reply has its own default timeout, so a long deletion succeeds as long as
            // "again" replies keep arriving in time.
            ok=waitForOK();
            if (ok==3)
            {
                ProgressMonitor.setProgress(progress++);
            }
            else
                break;
        }
        if (ok==0)
        {
            ProgressMonitor.close();
            ProgressMonitor.close();
            return;
        }
        else
            throw new Exception("Error esperando confirmación");
        
    }

    /**
     * One sendInfo request with selector MsgType.portInfo yields MAX_PORTS separate 20-byte
     * replies, read in order. Each reply gives the port number at 4, a 16-bit status at 8, a
     * 16-bit mailbox at 12 and a 32-bit elapsed value at 16. A single short reply aborts the whole
     * call.
     */
    public static PortInfo[] getPortInfo() throws Exception {

        PortInfo[] pi=new PortInfo[MAX_PORTS];

        byte[] txBuf=new byte[16];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.sendInfo;
        txBuf[2]=1;
        txBuf[3]=0;

        txBuf[4]=MsgType.portInfo;

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        for (int i=0;i<MAX_PORTS;i++)
        {
            pi[i]=new PortInfo();

            byte[] rxBuf=getPacket(20);
            if (rxBuf.length!=20) throw new Exception("Error recibiendo");

            pi[i].numPort=myCast.byteToInt(rxBuf[4]);
            pi[i].status=myCast.byteToInt(rxBuf[8])+256*myCast.byteToInt(rxBuf[9]);
            pi[i].onMBox=myCast.byteToInt(rxBuf[12])+256*myCast.byteToInt(rxBuf[13]);
            pi[i].mSecElapsed=myCast.byteToInt(rxBuf[16])+256*myCast.byteToInt(rxBuf[17])
                                +65536*myCast.byteToInt(rxBuf[18])+16777216*myCast.byteToInt(rxBuf[19]);
            
        }

        return pi;

    }

    /**
     * Repeatedly reads with timeout 0, discarding the data, until a read returns 0 or less or
     * throws; exceptions are treated as an empty input.
     */
    static void flushInput()
    {
        byte[] b=new byte[maxPacketSize];
        int rxed=1;
        while (rxed>0) {
            try
            {
                rxed=comm.readBytes(b, b.length,0, 0);
            }catch (Exception e) {
                rxed=0;
            }

        }
    }

    /**
     * Checks the length before any I/O, then copies the password and zero-fills it to 20 bytes, so
     * an empty password sends 20 zero bytes. Success is the second OK after the payload. This
     * method does not drain input before sending.
     */
    public static void doAuth(String passwd) throws Exception
    {
        byte[] txBuf=new byte[24];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.auth;
        txBuf[2]=MAX_PASSWD_LENGTH;
        txBuf[3]=0;
        if (passwd.length()>MAX_PASSWD_LENGTH) throw new Exception("Contraseña demasiado larga");
        
        int i;
        for (i=0;i<passwd.length();i++)
        {
            // The cast keeps only the low 8 bits of each UTF-16 char: 'ñ' (0x00F1) becomes 0xF1,
            // and chars above 0xFF lose their high byte.
            txBuf[i+4]=(byte)passwd.charAt(i);
        }

        for (i=passwd.length();i<MAX_PASSWD_LENGTH;i++)
        {
            txBuf[i+4]=(byte)0;
        }

        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando datos");

        if (waitForOK()!=0) throw new Exception("Contraseña no válida");

        
    }

    /**
     * Same 20-byte zero-padded layout and length check as doAuth, with a different request type
     * and no input drain.
     */
    public static void changeAuth(String passwd) throws Exception
    {
       
        byte[] txBuf=new byte[24];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.changeAuth;
        txBuf[2]=MAX_PASSWD_LENGTH;
        txBuf[3]=0;
        if (passwd.length()>MAX_PASSWD_LENGTH) throw new Exception("Contraseña demasiado larga");

        int i;
        for (i=0;i<passwd.length();i++)
        {
            txBuf[i+4]=(byte)passwd.charAt(i);
        }

        for (i=passwd.length();i<MAX_PASSWD_LENGTH;i++)
        {
            txBuf[i+4]=(byte)0;
        }

        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        if (waitForOK()!=0) throw new Exception("Cambio auth fallida");


    }

    /**
     * Builds a 12-byte payload with the IP at 4..7, the mask at 8..11 and the gateway at 12..15.
     * Each comes from Inet4Address.getAddress, which gives the four octets in network order.
     */
    public static void setIPConfig(Inet4Address ip,Inet4Address mask,Inet4Address gateway) throws Exception
    {
        byte[] txBuf=new byte[16];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.setIPConfig;
        txBuf[2]=4*3;
        txBuf[3]=0;

        int i=0;
        for (i=0;i<ip.getAddress().length;i++)
        {
            txBuf[i+4]=ip.getAddress()[i];
        }

        for (i=0;i<mask.getAddress().length;i++)
        {
            txBuf[i+8]=mask.getAddress()[i];
        }

        for (i=0;i<gateway.getAddress().length;i++)
        {
            txBuf[i+12]=gateway.getAddress()[i];
        }

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        if (waitForOK()!=0) throw new Exception("Error rx OK");
    }

    /**
     * Reads a 16-byte reply with the same layout as setIPConfig's payload, returning IP, mask and
     * gateway in that order. The cast holds because getByAddress with a 4-byte array yields an
     * Inet4Address.
     */
    public static Inet4Address[] getIPConfig() throws Exception
    {
        Inet4Address[] ret=new Inet4Address[3];

        byte[] txBuf=new byte[4];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.getIPConfig;
        txBuf[2]=0;
        txBuf[3]=0;

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        byte[] rxBuf=getPacket(16);
        if (rxBuf.length!=16) throw new Exception("Error length rx");

        byte[] ip=new byte[4];
        int i=0;
        for (i=0;i<ip.length;i++)
            ip[i]=rxBuf[i+4];

        byte[] mask=new byte[4];
        for (i=0;i<mask.length;i++)
            mask[i]=rxBuf[i+8];

        byte[] gw=new byte[4];
        for (i=0;i<gw.length;i++)
            gw[i]=rxBuf[i+12];

        ret[0]=(Inet4Address) Inet4Address.getByAddress(ip);
        ret[1]=(Inet4Address) Inet4Address.getByAddress(mask);
        ret[2]=(Inet4Address) Inet4Address.getByAddress(gw);

        return ret;
    }

    /**
     * The one payload byte is 1 when enableStats is true and 0 otherwise.
     */
    public static void resetStats(boolean enableStats) throws Exception
    {

        byte[] txBuf=new byte[5];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.resetStats;
        txBuf[2]=1;
        txBuf[3]=0;
        txBuf[4]=0;
        if (enableStats) txBuf[4]=1;
        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        if (waitForOK()!=0) throw new Exception("Error esperando confirmación");

    }

    /**
     * Expects a 20-byte reply and lets Stats.fromByteArray parse the 16 bytes after the header.
     */
    public static Stats getStats() throws Exception
    {

        byte[] txBuf=new byte[4];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.getStats;
        txBuf[2]=0;
        txBuf[3]=0;

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");
        
        byte[] rxBuf=getPacket(20);
        if (rxBuf.length!=20) throw new Exception("Error length rx: "+rxBuf.length);

        return Stats.fromByteArray(rxBuf, 4);

    }

    /**
     * The buffer is 16 bytes but the payload length is 1, so only the flag at index 4 follows the
     * header.
     */
    public static void enableEthernet(boolean enable) throws Exception
    {
        byte[] txBuf=new byte[16];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.enableEthernet;
        txBuf[2]=1;
        txBuf[3]=0;
        if (enable)
            txBuf[4]=1;
        else
            txBuf[4]=0;

        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        if (waitForOK()!=0) throw new Exception("Error rx OK");
    }
    
    /**
     * Sends one payload byte built by myCast.intToByte from holdOnAudio.
     */
    public static void setHoldOnAudio(int holdOnAudio) throws Exception
    {
        byte[] txBuf=new byte[16];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.setHoldOnAudio;
        txBuf[2]=1;
        txBuf[3]=0;
        
        txBuf[4]=myCast.intToByte(holdOnAudio);

        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        if (waitForOK()!=0) throw new Exception("Error rx OK");
    }

    /**
     * Reply byte 4 is a flag: zero means false and any other value means true.
     */
    public static boolean isEthernetEnabled() throws Exception
    {
        Inet4Address[] ret=new Inet4Address[3];

        byte[] txBuf=new byte[4];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.isEthEnabled;
        txBuf[2]=0;
        txBuf[3]=0;

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        byte[] rxBuf=getPacket(5);
        if (rxBuf.length!=5) throw new Exception("Error length rx");

        if (rxBuf[4]==0) return false;
        return true;
    }

    /**
     * The 16-byte reply carries three little-endian 32-bit values at offsets 4, 8 and 12, which
     * are passed to VMLimits in that order.
     */
    public static VMLimits getVMLimits() throws Exception
    {
        int[] ret=new int[3];

        byte[] txBuf=new byte[4];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.getVMLimits;
        txBuf[2]=0;
        txBuf[3]=0;

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        byte[] rxBuf=getPacket(16);
        if (rxBuf.length!=16) throw new Exception("Error length rx");

        ret[0]=myCast.byteToInt(rxBuf[4])+
                256*myCast.byteToInt(rxBuf[5])
                +65536*myCast.byteToInt(rxBuf[6])
                +16777216*myCast.byteToInt(rxBuf[7]);
        ret[1]=myCast.byteToInt(rxBuf[8])+
                256*myCast.byteToInt(rxBuf[9])
                +65536*myCast.byteToInt(rxBuf[10])
                +16777216*myCast.byteToInt(rxBuf[11]);

        ret[2]=myCast.byteToInt(rxBuf[12])+
                256*myCast.byteToInt(rxBuf[13])
                +65536*myCast.byteToInt(rxBuf[14])
                +16777216*myCast.byteToInt(rxBuf[15]);

        return new VMLimits(ret[0],ret[1],ret[2]);
    }

    /**
     * Sends the three limits as little-endian 32-bit values in a 12-byte payload, then waits for
     * two more replies. The first uses the default timeout and the second is allowed 10000 before
     * the call counts as failed.
     */
    public static void setVMLimitsAndReset(int max_casillas, int max_msg_por_casilla,int msg_length_sectors) throws Exception {

        byte[] txBuf=new byte[16];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.setVMLimitsAndResetAllFlash;
        txBuf[2]=12;
        txBuf[3]=0;

        txBuf[4]=myCast.intToByte((max_casillas>>0)&0xff);
        txBuf[5]=myCast.intToByte((max_casillas>>8)&0xff);
        txBuf[6]=myCast.intToByte((max_casillas>>16)&0xff);
        txBuf[7]=myCast.intToByte((max_casillas>>24)&0xff);

        txBuf[8]=myCast.intToByte((max_msg_por_casilla>>0)&0xff);
        txBuf[9]=myCast.intToByte((max_msg_por_casilla>>8)&0xff);
        txBuf[10]=myCast.intToByte((max_msg_por_casilla>>16)&0xff);
        txBuf[11]=myCast.intToByte((max_msg_por_casilla>>24)&0xff);

        txBuf[12]=myCast.intToByte((msg_length_sectors>>0)&0xff);
        txBuf[13]=myCast.intToByte((msg_length_sectors>>8)&0xff);
        txBuf[14]=myCast.intToByte((msg_length_sectors>>16)&0xff);
        txBuf[15]=myCast.intToByte((msg_length_sectors>>24)&0xff);

        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        // The OK code is kept so a failure message can include it, for example -1 for no reply or
        // 3 for "again".
        int wok=waitForOK();
        if (wok!=0) throw new Exception("Error rx OK: "+wok);

        System.out.println("Reseteando flash..");

        if (waitForOK(10000)!=0) throw new Exception("Error rx OK final");
        
    }


    /**
     * Same 12-byte payload as setVMLimitsAndReset under a check-only request type, followed by a
     * single short wait of 200. An "again" reply returns false, an OK returns true, and any other
     * code, including -1 on timeout, throws.
     */
    public static boolean onlyCheckVMLimits(int max_casillas, int max_msg_por_casilla,int msg_length_sectors) throws Exception {
        byte[] txBuf=new byte[16];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.checkVMLimits;
        txBuf[2]=12;
        txBuf[3]=0;

        txBuf[4]=myCast.intToByte((max_casillas>>0)&0xff);
        txBuf[5]=myCast.intToByte((max_casillas>>8)&0xff);
        txBuf[6]=myCast.intToByte((max_casillas>>16)&0xff);
        txBuf[7]=myCast.intToByte((max_casillas>>24)&0xff);

        txBuf[8]=myCast.intToByte((max_msg_por_casilla>>0)&0xff);
        txBuf[9]=myCast.intToByte((max_msg_por_casilla>>8)&0xff);
        txBuf[10]=myCast.intToByte((max_msg_por_casilla>>16)&0xff);
        txBuf[11]=myCast.intToByte((max_msg_por_casilla>>24)&0xff);

        txBuf[12]=myCast.intToByte((msg_length_sectors>>0)&0xff);
        txBuf[13]=myCast.intToByte((msg_length_sectors>>8)&0xff);
        txBuf[14]=myCast.intToByte((msg_length_sectors>>16)&0xff);
        txBuf[15]=myCast.intToByte((msg_length_sectors>>24)&0xff);

        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        int wok=waitForOK(200);
        switch (wok){
            case 3:
                return false;

            case 0:
                return true;

            default:
                throw new Exception("Error ok final "+wok);

        }

    }

    
    /**
     * The length uses both header bytes, so unlike setMBoxconfig this payload may exceed 255
     * bytes.
     */
    public static void PATSaveConfig(PATConfig cfg) throws Exception
    {
        byte[] bcfg=cfg.toByteArray();
        byte[] txBuf=new byte[4+bcfg.length];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.PATSaveConfig;
        txBuf[2]=myCast.intToByte(bcfg.length&0xff);
        txBuf[3]=myCast.intToByte((bcfg.length>>8)&0xff);

        for (int i=0;i<bcfg.length;i++)
            txBuf[4+i]=bcfg[i];

        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        if (waitForOK()!=0) throw new Exception("Error rx OK");

    }

    /**
     * Expects a 40-byte reply and parses the 36 bytes after the header. num_pat is then set from
     * the argument so the object records which entry it came from.
     */
    public static PATConfig PATGetConfig(int pat_num) throws Exception
    {
        byte[] txBuf=new byte[5];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.PATGetConfig;
        txBuf[2]=1;
        txBuf[3]=0;
        txBuf[4]=myCast.intToByte(pat_num);

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        byte[] rxBuf1=getPacket(40);
        if (rxBuf1.length!=40) throw new Exception("Error length rx + "+rxBuf1.length);

        byte[] newBuf=new byte[36];
        for (int i=0;i<36;i++)
            newBuf[i]=rxBuf1[4+i];

        PATConfig pc=PATConfig.fromByteArray(newBuf);
        pc.num_pat=pat_num;
        return pc;
    }
    

    /**
     * Three stages follow the header OK: a 4-byte payload (preat, m and the 16-bit length of the
     * serialized header), an OK, the serialized header written raw, and a final OK.
     */
    public static void PATSaveAudioHeader(int preat,int m,PATMessage pmsg) throws Exception
    {
        byte[] bmsg=pmsg.toByteArray();
        byte[] txBuf=new byte[8];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.PATSaveMsgConfig;
        txBuf[2]=4;
        txBuf[3]=0;
        txBuf[4]=myCast.intToByte(preat);
        txBuf[5]=myCast.intToByte(m);

        txBuf[6]=myCast.intToByte(bmsg.length&0xff);
        txBuf[7]=myCast.intToByte((bmsg.length>>8)&0xff);

        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        if (waitForOK()!=0) throw new Exception("Error rx OK");

        sendRaw(bmsg);

        if (waitForOK()!=0) throw new Exception("Error rx OK 2");

    }

    

    /**
     * Expects a 76-byte reply and parses the 72 bytes after the header. The message and PAT
     * numbers are filled in from the arguments.
     */
    public static PATMessage PATGetAudioHeader(int pat_num,int msg_num) throws Exception
    {
        byte[] txBuf=new byte[6];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.PATGetMsgConfig;
        txBuf[2]=2;
        txBuf[3]=0;
        txBuf[4]=myCast.intToByte(pat_num);
        txBuf[5]=myCast.intToByte(msg_num);

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        byte[] rxBuf=getPacket(76);
        if (rxBuf.length!=76) throw new Exception("Error length PATM rx + "+rxBuf.length);

        byte[] newBuf=new byte[72];
        for (int i=0;i<newBuf.length;i++)
            newBuf[i]=rxBuf[4+i];

        PATMessage msg=PATMessage.fromByteArray(newBuf);
        msg.numMsg=msg_num;
        msg.numPreat=pat_num;

        return msg;
    }

   
    

    /**
     * The request type is written as a literal. The reply may be any length from 4 to 45 bytes;
     * exactly 4 bytes returns null, and fewer than 4, including an empty or unframed reply,
     * throws. Each text byte becomes one char through myCast.byteToInt.
     */
    public static String getLicenseDescription(int num) throws Exception {
        byte[] txBuf=new byte[5];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=myCast.intToByte(73);
        txBuf[2]=1;
        txBuf[3]=0;
        txBuf[4]=myCast.intToByte(num&0xff);

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        int MaxStrLen=40;
        // A MaxStrLen of 40 asks for 4+40+1 = 45 bytes, so at most 41 text bytes are returned.
        byte[] rxBuf=getPacket(MaxStrLen+5);
        if (rxBuf.length<4) throw new Exception("Error length rx");

        int strLength=rxBuf.length-4;

        if (strLength==0) return null;

        String s="";
        for (int i=0;i<strLength;i++)
        {
            s=s+(char)myCast.byteToInt(rxBuf[4+i]);
        }

        return s;
    }

    

    /**
     * The 8-byte reply holds a little-endian 32-bit status at offset 4; 0 is success and any other
     * value throws with that code.
     */
    public static void deleteLicense(int num) throws Exception
    {
        byte[] txBuf=new byte[5];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=myCast.intToByte(72);
        txBuf[2]=1;
        txBuf[3]=0;
        txBuf[4]=myCast.intToByte(num&0xff);

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        byte[] rxBuf=getPacket(8);
        if (rxBuf.length!=8) throw new Exception("Error length rx");

        int retval=0;
        retval=myCast.byteToInt(rxBuf[4]);
        retval+=256*myCast.byteToInt(rxBuf[5]);
        retval+=65536*myCast.byteToInt(rxBuf[6]);
        retval+=16777216*myCast.byteToInt(rxBuf[7]);

        switch (retval)
        {
            case 0: //No error

                break;

            default:
                throw new Exception("Error desconocido: "+retval);
        }

    }

    /**
     * Sends the low 32 bits of lic little-endian and reads a 32-bit status the same way
     * deleteLicense does.
     */
    public static void addLicense(long lic) throws Exception{

        byte[] txBuf=new byte[8];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=myCast.intToByte(71);
        txBuf[2]=4;
        txBuf[3]=0;
        
        txBuf[4]=myCast.intToByte((int) (lic&0xff));
        txBuf[5]=myCast.intToByte((int) ((lic>>8)&0xff));
        txBuf[6]=myCast.intToByte((int) ((lic>>16)&0xff));
        txBuf[7]=myCast.intToByte((int) ((lic>>24)&0xff));

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        byte[] rxBuf=getPacket(8);
        if (rxBuf.length!=8) throw new Exception("Error length rx");

        int retval=0;
        retval=myCast.byteToInt(rxBuf[4]);
        retval+=256*myCast.byteToInt(rxBuf[5]);
        retval+=65536*myCast.byteToInt(rxBuf[6]);
        retval+=16777216*myCast.byteToInt(rxBuf[7]);

        int LICENSE_ERR_NOMORE=10;
        int LICENSE_ERR_INVALID=11;
        int LICENSE_ERR_EXISTS=12;

        // Status 0 returns normally; 10, 11 and 12 match the values of the three local constants
        // and get their own messages; any other code throws with the number.
        switch (retval)
        {
            case 0: //No error

                break;
            case 10: //Max licenses
                throw new Exception("Se ha alcanzado el número máximo de licencias."); //Se rebasa el número máximo de licencias.
            

            case 11:
                throw new Exception("Licencia no válida"); //Licencia no válida

            case 12:
                throw new Exception("Esta licencia ya se encuentra instalada en el equipo."); //Esta licencia ya se encuentra instalada.

            default:
                throw new Exception("Error desconocido: "+retval);


        }

    }
    
    /**
     * The maximum license count comes back in the single byte at offset 4 of a 5-byte reply.
     */
    public static int getMaxLicenses() throws Exception
    {
        byte[] txBuf=new byte[4];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=myCast.intToByte(70);
        txBuf[2]=0;
        txBuf[3]=0;

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        byte[] rxBuf=getPacket(5);
        if (rxBuf.length!=5) throw new Exception("Error length rx");

        return myCast.byteToInt(rxBuf[4]);                
    }

    /**
     * One-byte count at offset 4 of a 5-byte reply.
     */
    public static int getMaxFatalErrors() throws Exception
    {
        byte[] txBuf=new byte[4];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=myCast.intToByte(ReqTypes.getMaxFatalErrors);
        txBuf[2]=0;
        txBuf[3]=0;

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        byte[] rxBuf=getPacket(5);
        if (rxBuf.length!=5) throw new Exception("Error length rx");

        return myCast.byteToInt(rxBuf[4]);
    }

    /**
     * Header-only command confirmed by the second OK.
     */
    public static void clearFatalErrors() throws Exception
    {
        byte[] txBuf=new byte[4];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=myCast.intToByte(ReqTypes.clearFatalErrors);
        txBuf[2]=0;
        txBuf[3]=0;

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        if (waitForOK()!=0) throw new Exception("Error esperando confirmación");
    }

    /**
     * Two-step read. A 6-byte reply gives the text length as 16-bit little-endian; if it is zero
     * the method returns null without replying. Otherwise one zero byte is sent raw, and the text
     * arrives in a framed packet of exactly 4+length bytes. Example: length bytes 0x1E,0x00 mean
     * 30, so a 34-byte packet is expected.
     */
    public static String getFatalError(int num) throws Exception
    {
        byte[] txBuf=new byte[5];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=myCast.intToByte(ReqTypes.getFatalError);
        txBuf[2]=1;
        txBuf[3]=0;
        txBuf[4]=myCast.intToByte(num&0xff);

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        byte[] rxLen=getPacket(6);

        if (rxLen.length!=6) throw new Exception("Error recibiendo.");

        int strlen=myCast.byteToInt(rxLen[4])+256*myCast.byteToInt(rxLen[5]);

        if (strlen<=0) return null;

        // The device waits for this single raw byte before it sends the text packet.
        sendRaw(new byte[]{0}); //Aceptamos

        byte[] rxBuf=getPacket(4+strlen);
        if (rxBuf.length!=(4+strlen)) throw new Exception("Error recibiendo texto.");

        int strLength=rxBuf.length-4;
        if (strLength==0) throw new Exception("Error length rx");

        
        String s="";
        for (int i=0;i<strLength;i++)
        {
            s=s+(char)myCast.byteToInt(rxBuf[4+i]);
        }

        return s;

    }


    /**
     * Only values above 1 are rejected before any I/O; an accepted mode goes out as one byte.
     */
    public static void PATSetMode(int pat_mode) throws Exception
    {
        if (pat_mode>1)
             throw new Exception("Modo no válido");

        byte[] txBuf=new byte[5];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.PATSetMode;
        txBuf[2]=1;
        txBuf[3]=0;
        txBuf[4]=myCast.intToByte(pat_mode);
        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        if (waitForOK()!=0) throw new Exception("Error esperando confirmación");
    }
    
    /**
     * Sends preat and msg, then reads 2 raw bytes holding the sector count, little-endian. It then
     * loops over 64-byte fragments: for each it writes one raw handshake byte and reads exactly 64
     * bytes into place. The finally block closes the progress dialog on every exit. Example: 3
     * sectors give 1536 bytes, 24 fragments and 24 handshake bytes.
     */
    public static byte[] PATGetAudioData(int preat,int msg) throws Exception
    {
        try {
            byte[] txBuf=new byte[6];
            ProgressMonitor.setMillisToDecideToPopup(1);
            ProgressMonitor.setMillisToPopup(1);
            txBuf[0]=Cmd.CMD_MON_ST;
            txBuf[1]=ReqTypes.PATGetMsgAudio;
            txBuf[2]=2;
            txBuf[3]=0;
            txBuf[4]=myCast.intToByte(preat);
            txBuf[5]=myCast.intToByte(msg);
            // Temporary maximum used until the real size is known from the sector count.
            ProgressMonitor.setMaximum(20);
            ProgressMonitor.setProgress(0);
            if (sendPacket(txBuf)!=0)
            {
                ProgressMonitor.close();
                throw new Exception("Error enviando");
            }

            //Recibo el número de sectores del bloque
            byte[] dur=new byte[2];

            try {
                // The count reply is unframed, so it is read with rxRaw and no marker byte is
                // checked.
                if( rxRaw(dur,0,dur.length)!=dur.length)
                {
                    ProgressMonitor.close();
                    throw new Exception("Error duracion length");
                }
            } catch (Exception e) {
                ProgressMonitor.close();
                throw e;
            }

            int num_sect=myCast.byteToInt(dur[0]);
            num_sect+=256*myCast.byteToInt(dur[1]);

            // A count of 0 gives an empty array; the fragment loop is then skipped and the empty
            // array is returned.
            byte[] data=new byte[num_sect*VMail_2.FLASH_SECTOR_SIZE];

            ProgressMonitor.setMaximum(num_sect*VMail_2.FLASH_SECTOR_SIZE);

            //Por cada fragmento envio un OK y recibo los datos
            long lastTime=System.currentTimeMillis();
            long cadaCuanto=20;
            int frag=64;
            int i;
            for (i=0;i<(num_sect*VMail_2.FLASH_SECTOR_SIZE)/frag;i++)
            {
                ProgressMonitor.setProgress(i*frag);
                byte[] ok=new byte[1];
                ok[0]=myCast.intToByte(187);
                // Each fragment is requested by this one raw byte, and its value is sent as it
                // stands.
                sendRaw(ok);


                try {
                    // Fragment i lands at offset i*64; a short read aborts the download with no
                    // retry.
                    if( rxRaw(data,i*frag,frag)!=frag)
                    {
                        ProgressMonitor.close();
                        throw new Exception("Error recibiendo bloque.");
                    }
                } catch (Exception e) {
                    ProgressMonitor.close();
                    throw e;
                }


                if ((i%cadaCuanto)==0)
                {
                    long now=System.currentTimeMillis();//millis
                    // The speed is 20 fragments * 64 bytes * 1000 / elapsed ms, converted to int
                    // and then integer-divided by 1024. Example: 250 ms gives 5120 bytes/sec,
                    // shown as 5.
                    ProgressMonitor.setNote("Velocidad: "+(int)(cadaCuanto*1000.0*frag/(now-lastTime))/1024+" Kbytes/sec");
                    lastTime=now;
                }

            }
            ProgressMonitor.setProgress(i*VMail_2.FLASH_SECTOR_SIZE);
            ProgressMonitor.close();
            return data;
        } finally{
            // This runs after the explicit close calls as well, so the dialog is closed once more
            // on both the success and failure paths.
            ProgressMonitor.close();
        }

        

    }


    /**
     * Sends preat, m and the 32-bit little-endian audio length, then waits for OK. Each whole
     * sector goes out as eight 64-byte chunks, each acknowledged on its own, and a final OK closes
     * the stream. Afterwards the stored header is reread, three fields are updated and the header
     * is written back. Example: 5120 bytes give 10 sectors, 80 acknowledged chunks and duracion
     * 10.
     */
    public static void PATSaveAudioData(int preat,int m,byte[] audiodata,String descrip) throws Exception {

        byte[] txBuf=new byte[10];
        ProgressMonitor.setMillisToDecideToPopup(1);
        ProgressMonitor.setMillisToPopup(1);
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=ReqTypes.PATSaveMsgAudio;
        txBuf[2]=6;
        txBuf[3]=0;
        txBuf[4]=myCast.intToByte(preat);
        txBuf[5]=myCast.intToByte(m);

        txBuf[6]=myCast.intToByte(audiodata.length&0xff);
        txBuf[7]=myCast.intToByte((audiodata.length>>8)&0xff);
        txBuf[8]=myCast.intToByte((audiodata.length>>16)&0xff);
        txBuf[9]=myCast.intToByte((audiodata.length>>24)&0xff);
        // The maximum is one more than the byte count.
        ProgressMonitor.setMaximum(audiodata.length+1);
        ProgressMonitor.setProgress(0);
        if (sendPacket(txBuf)!=0)
        {
            ProgressMonitor.close();
            throw new Exception("Error enviando");
        }

        if (waitForOK()!=0)
        {
            ProgressMonitor.close();
            throw new Exception("Error rx OK");
        }

        //Por cada fragmento espero confirmación
        long lastTime=System.currentTimeMillis();
        long cadaCuanto=20;
        int i;
        int waitOk=0;
        for (i=0;i<(audiodata.length/FLASH_SECTOR_SIZE);i++)
        {
            ProgressMonitor.setProgress(i*FLASH_SECTOR_SIZE);
            //Envio datos en segmentos de bloque
            for (int j=0;j<FLASH_SECTOR_SIZE/maxPacketSize;j++)
            {
                byte[] dataBuf=new byte[maxPacketSize];
                for (int k=0;k<maxPacketSize;k++)
                {
                    // Source offset is sector*512 + chunk*64 + k, the same layout writePAMsgs
                    // uses.
                    dataBuf[k]=audiodata[i*VMail_2.FLASH_SECTOR_SIZE+j*maxPacketSize+k];
                }
                sendRaw(dataBuf);
                // Unlike writePAMsgs, every 64-byte chunk waits for its own reply.
                waitOk=waitForOK();
                if (waitOk==3)
                {
                    System.out.println("AGAIN");
                    // Stepping j back makes the inner loop resend the same chunk; there is no
                    // retry limit.
                    j=j-1; //Retransmitir
                }else
                {
                    if (waitOk!=0)
                    {
                        ProgressMonitor.close();
                        throw new Exception("Error esperando confirmación paquete "+i+" "+waitOk);
                    }
                }
                
            }

            

            if ((i%cadaCuanto)==0)
            {
                long now=System.currentTimeMillis();//millis
                // Speed over the last 20 sectors, 20*1000*512/elapsed ms, converted to int and
                // integer-divided by 1024 to give whole KB/sec.
                ProgressMonitor.setNote("Velocidad: "+(int)(cadaCuanto*1000.0*VMail_2.FLASH_SECTOR_SIZE/(now-lastTime))/1024+" Kbytes/sec");
                lastTime=now;
            }

            
        }

        if (waitForOK()!=0)
        {
            ProgressMonitor.close();
            throw new Exception("Error esperando confirmación final");
        }

        ProgressMonitor.setProgress(i*VMail_2.FLASH_SECTOR_SIZE);
        ProgressMonitor.close();
        // Rereading keeps every header field the device already stores; only valido, duracion (in
        // whole sectors) and descripcion are replaced before the header is saved again.
        PATMessage pmsg=PATGetAudioHeader(preat, m); //Ahora leer datos previos
        pmsg.valido=true;
        pmsg.duracion=audiodata.length/VMail_2.FLASH_SECTOR_SIZE;
        pmsg.descripcion=descrip;

        PATSaveAudioHeader(preat,m,pmsg);
    }

    /**
     * Returns the single byte at offset 4 of a 5-byte reply.
     */
    public static int serviceGetCPVD() throws Exception{

        byte[] txBuf=new byte[4];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=myCast.intToByte(ReqTypes.serviceGetCPVD);
        txBuf[2]=0;
        txBuf[3]=0;

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        byte[] rxBuf=getPacket(5);
        if (rxBuf.length!=5) throw new Exception("Error length rx");

        return myCast.byteToInt(rxBuf[4]);           


    }

    /**
     * Ports at or above MAX_PORTS are rejected before any I/O; the port goes out as its low 8
     * bits.
     */
    public static void serviceAnswerPort(int port) throws Exception {

        if (port>=MAX_PORTS)
            throw new Exception("Puerto fuera de rango");

        byte[] txBuf=new byte[5];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=myCast.intToByte(ReqTypes.serviceAnswerPort);
        txBuf[2]=1;
        txBuf[3]=0;
        txBuf[4]=myCast.intToByte(port&0xff);

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        if (waitForOK()!=0) throw new Exception("Error esperando confirmación");

    }

    /**
     * Expects a 12-byte reply and parses the 8 bytes after the header into FXOGains.
     */
    public static FXOGains getFXOGains() throws Exception{

        byte[] txBuf=new byte[4];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=myCast.intToByte(ReqTypes.getGains);
        txBuf[2]=0;
        txBuf[3]=0;

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        byte[] rxBuf=getPacket(12);
        if (rxBuf.length!=12) throw new Exception("Error length rx: "+rxBuf.length);

        return FXOGains.fromByteArray(rxBuf,4);

    }

    /**
     * The request type is written as a literal. A 9-byte reply is expected, and LicenseVMLimits
     * parses the 5 bytes after the header.
     */
    public static LicenseVMLimits getLicenseVMLimits() throws Exception{

        byte[] txBuf=new byte[4];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=myCast.intToByte(38);
        txBuf[2]=0;
        txBuf[3]=0;

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        byte[] rxBuf=getPacket(9);
        if (rxBuf.length!=9) throw new Exception("Error length rx: "+rxBuf.length);

        return LicenseVMLimits.fromByteArray(rxBuf,4);

    }

    /**
     * The payload length is fixed at 8, so only txBuf[4..11], filled from g.toByteArray, follows
     * the header.
     */
    public static void setFXOGains(FXOGains g) throws Exception{

        System.out.println("Gan 0 "+g.ExtRx);
        System.out.println("Gan 1 "+g.ExtTx);

        byte[] txBuf=new byte[4+8];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=myCast.intToByte(ReqTypes.setGains);
        txBuf[2]=myCast.intToByte(8);
        txBuf[3]=0;

        byte[] data=g.toByteArray();

        for (int i=0;i<data.length;i++)
            txBuf[4+i]=data[i];

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        if (waitForOK()!=0) throw new Exception("Error esperando confirmación");

    }

    /**
     * Works like getLicenseDescription: it asks for 4+45+1 = 50 bytes, returns the up-to-46 bytes
     * after the header as chars, returns null for a bare 4-byte reply, and throws for fewer than 4
     * bytes.
     */
    public static String getVersion() throws Exception {

        byte[] txBuf=new byte[4];
        txBuf[0]=Cmd.CMD_MON_ST;
        txBuf[1]=myCast.intToByte(ReqTypes.getVersion);
        txBuf[2]=0;
        txBuf[3]=0;

        flushInput();
        if (sendPacket(txBuf)!=0) throw new Exception("Error enviando");

        int MaxStrLen=45;
        byte[] rxBuf=getPacket(4+MaxStrLen+1);
        if (rxBuf.length<4) throw new Exception("Error length rx");

        int strLength=rxBuf.length-4;

        if (strLength==0) return null;

        String s="";
        for (int i=0;i<strLength;i++)
        {
            s=s+(char)myCast.byteToInt(rxBuf[4+i]);
        }

        return s;
    }



}
