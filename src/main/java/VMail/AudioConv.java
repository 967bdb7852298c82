/*
 * Converts between WAV files, 16-bit linear PCM samples and G.711 mu-law bytes. A WAV can go to
 * device audio through getLinearFromWav, optionally normalizeLinearPCM, then convertLinearToUlaw
 * and roundUlawToUpper; convertUlawToLinear and saveLinearToWav go the other way. The per-sample
 * codecs linearToUlaw and ulawToLinear do the bit work using the bias and clip constants.
 */
package VMail;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Conversiones de audio para los mensajes del preatendedor: el equipo reproduce mu-law (G.711),
 * 8000 muestras por segundo, mono.
 */
public class AudioConv {

    public static final float SAMPLE_RATE = 8000f;
    /**
     * Signed, little-endian, 16 bits, one channel at 8000 Hz; the target of reads and the format
     * of written WAVs.
     */
    static final AudioFormat LINEAR_8K = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
    /**
     * The bias of 132 is added before the exponent search, and the clip of 32635 keeps magnitude
     * plus bias at most 32767, within 15 bits.
     */
    static final int ULAW_BIAS = 0x84;
    static final int ULAW_CLIP = 32635;
    /**
     * Decodes to exactly 0: complemented it is 0, so exponent and mantissa are 0 and (0 + 132) -
     * 132 gives 0.
     */
    static final byte ULAW_SILENCE = (byte) 0xFF;

    /** Muestras lineales de 16 bits, mono, a 8000 muestras por segundo. */
    public static short[] getLinearFromWav(String file) throws Exception {
        AudioInputStream in = AudioSystem.getAudioInputStream(new File(file));
        AudioFormat src = in.getFormat();
        try {
            // PCM con signo de 16 bits, con la frecuencia y los canales del archivo
            AudioFormat pcm = new AudioFormat(src.getSampleRate(), 16, src.getChannels(), true, false);
            in = AudioSystem.getAudioInputStream(pcm, in);
            if (src.getChannels() != 1)
                in = AudioSystem.getAudioInputStream(
                        new AudioFormat(src.getSampleRate(), 16, 1, true, false), in);
            if (src.getSampleRate() != SAMPLE_RATE)
                in = AudioSystem.getAudioInputStream(LINEAR_8K, in);
            byte[] data = in.readAllBytes();
            short[] pcmOut = new short[data.length / 2];
            for (int i = 0; i < pcmOut.length; i++)
                pcmOut[i] = (short) ((data[2 * i] & 0xFF) | (data[2 * i + 1] << 8));
            return pcmOut;
        } finally {
            in.close();
        }
    }

    /** Escala las muestras para que la más alta llegue al máximo; el silencio queda igual. */
    public static short[] normalizeLinearPCM(short[] pcm) {
        int max = 0;
        for (short s : pcm)
            max = Math.max(max, Math.abs((int) s));
        short[] ret = new short[pcm.length];
        if (max == 0)
            return ret;
        // Example: a peak of 16384 gives a scale near 1.99994, so -16384 becomes -32766.
        double scale = 32767.0 / max;
        for (int i = 0; i < pcm.length; i++)
            ret[i] = (short) Math.max(-32768, Math.min(32767, Math.round(pcm[i] * scale)));
        return ret;
    }

    public static byte[] convertLinearToUlaw(short[] pcm) {
        byte[] ret = new byte[pcm.length];
        for (int i = 0; i < pcm.length; i++)
            ret[i] = linearToUlaw(pcm[i]);
        return ret;
    }

    public static short[] convertUlawToLinear(byte[] ulaw) {
        short[] ret = new short[ulaw.length];
        for (int i = 0; i < ulaw.length; i++)
            ret[i] = ulawToLinear(ulaw[i]);
        return ret;
    }

    /** Completa con silencio mu-law hasta el siguiente múltiplo de multiple. */
    public static byte[] roundUlawToUpper(byte[] ulaw, int multiple) {
        // Rounds up: 1000 bytes with multiple 512 gives 1024, so 24 silence bytes are added;
        // multiple must be positive, zero throws ArithmeticException.
        int len = (ulaw.length + multiple - 1) / multiple * multiple;
        byte[] ret = new byte[len];
        System.arraycopy(ulaw, 0, ret, 0, ulaw.length);
        for (int i = ulaw.length; i < len; i++)
            ret[i] = ULAW_SILENCE;
        return ret;
    }

    /** Guarda un WAV PCM estándar: 8000 Hz, 16 bits, mono. */
    public static void saveLinearToWav(String file, short[] pcm) throws Exception {
        byte[] data = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            // Low byte first, matching the little-endian LINEAR_8K format.
            data[2 * i] = (byte) pcm[i];
            data[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        // The length is counted in frames, one per sample, not in bytes.
        AudioInputStream ais = new AudioInputStream(new ByteArrayInputStream(data), LINEAR_8K, pcm.length);
        AudioSystem.write(ais, AudioFileFormat.Type.WAVE, new File(file));
    }

    // G.711 mu-law
    static byte linearToUlaw(short sample) {
        int s = sample;
        // Shifting bit 15 of a negative sample down by 8 yields 0x80 as the sign bit.
        int sign = (s >> 8) & 0x80;
        if (sign != 0)
            s = -s;
        if (s > ULAW_CLIP)
            s = ULAW_CLIP;
        s += ULAW_BIAS;
        int exponent = 7;
        // The exponent is the position of the highest set bit from 14 down to 7; a sample of 0
        // becomes 132, only bit 7 is set, so the exponent is 0.
        for (int mask = 0x4000; (s & mask) == 0 && exponent > 0; mask >>= 1)
            exponent--;
        int mantissa = (s >> (exponent + 3)) & 0x0F;
        // The mantissa is the 4 bits below the leading one; the whole byte is complemented, so
        // sample 0 encodes as 0xFF.
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    static short ulawToLinear(byte ulaw) {
        int u = ~ulaw & 0xFF;
        int sign = u & 0x80;
        int exponent = (u >> 4) & 0x07;
        int mantissa = u & 0x0F;
        // Example: byte 0x80 complements to 0x7F, exponent 7 and mantissa 15, giving ((120 + 132)
        // << 7) - 132 = 32124.
        int s = (((mantissa << 3) + ULAW_BIAS) << exponent) - ULAW_BIAS;
        return (short) (sign != 0 ? -s : s);
    }
}
