/*
 * Shows a centred full-screen image for about two seconds of counted frames on its own thread,
 * then tells the MIDlet to enable and attempt the game start. The image comes from a resource
 * decrypted with RC4, keyed by a SHA-1 over a stored salt and a 16-byte key built from decoded
 * strings, and accepted only if a SHA-1 tag over the header and decrypted body matches. The RC4
 * and SHA-1 routines share instance fields, so resetSha1 and initRc4 must precede each use.
 * Resource name and key parts are kept encoded and pass through transformString.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashScreen extends Canvas implements Runnable {

    /**
     * Milliseconds per frame, total splash time and time counted so far; run loops while elapsed
     * does not exceed duration.
     */
    private int frameDelay;
    private long duration;
    private long elapsed;
    public static MIDlet midlet;
    private Image splashImage;
    /**
     * The first byte of the resource must equal this value.
     */
    private byte expectedHeader = 2;
    /**
     * RC4 permutation and indices persist between rc4Crypt calls, so successive calls continue one
     * keystream.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining values; byteCount holds the bits already compressed, 512 per block.
     */
    private int digestA;
    private int digestB;
    private int digestC;
    private int digestD;
    private int digestE;
    private long byteCount;
    private int bufferedCount;
    private byte[] blockBuffer;
    private int[] words;
    private static String[] strings;
    /**
     * One entry is rewritten per splash frame by updateKeyTable.
     */
    public static int keyTable[] = new int[20];

    public SplashScreen() {
    }

    /**
     * RC4 key schedule; the key must be non-empty because its length is used as a modulus.
     */
    private final void initRc4(byte[] key) {
        for (int i = 0; i < 256; i++) {
            this.rc4State[i] = (byte) i;
        }

        int j = 0;
        for (int i = 0; i < 256; i++) {
            // The mask covers the whole sum because & binds weaker than +, which also cancels the
            // sign of stored bytes: j 250, state -3 (253 unsigned) and key 10 give 257 & 0xFF = 1
            // either way.
            j = j + this.rc4State[i] + key[i % key.length] & 0xFF;
            byte tmp = this.rc4State[i];
            this.rc4State[i] = this.rc4State[j];
            this.rc4State[j] = tmp;
        }

        this.rc4I = 0;
        this.rc4J = 0;
    }

    private final void rc4Transform(byte[] buffer, int offset, int length) {
        rc4Crypt(buffer, offset, buffer, offset, length);
    }

    /**
     * Each byte is XORed with the next keystream byte, so one call both encrypts and decrypts; src
     * and dst may be the same array, as rc4Transform uses.
     */
    private final void rc4Crypt(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
        int i = this.rc4I;
        int j = this.rc4J;
        for (int k = 0; k < length; k++) {
            i = i + 1 & 0xFF;
            j = j + this.rc4State[i] & 0xFF;
            byte tmp = this.rc4State[i];
            this.rc4State[i] = this.rc4State[j];
            this.rc4State[j] = tmp;
            byte keystream = this.rc4State[(this.rc4State[i] + this.rc4State[j] & 0xFF)];
            dst[(dstOffset + k)] = (byte) (src[(srcOffset + k)] ^ keystream);
        }
        this.rc4I = i;
        this.rc4J = j;
    }

    /**
     * Loads the SHA-1 initial values and allocates new buffers, which sha1Finish discards, so this
     * must run before every hash.
     */
    private final void resetSha1() {
        this.digestA = 1732584193;
        this.digestB = -271733879;
        this.digestC = -1732584194;
        this.digestD = 271733878;
        this.digestE = -(1009589775 + 1);
        this.byteCount = 0L;
        this.bufferedCount = 0;
        this.blockBuffer = new byte[64];
        this.words = new int[80];
    }

    /**
     * Completes a partly filled block first, compresses whole 64-byte blocks straight from the
     * input and buffers the rest. Example: 7 buffered bytes plus 16 new ones fall short of the 57
     * needed, so all 16 are appended and 23 stay buffered.
     */
    private final void sha1Update(byte[] buffer, int offset, int length) {
        if (this.bufferedCount > 0) {
            int fill = 64 - this.bufferedCount;
            if (length >= fill) {
                System.arraycopy(buffer, offset, this.blockBuffer, this.bufferedCount, fill);
                sha1Block(this.blockBuffer, 0);
                this.bufferedCount = 0;
                offset += fill;
                length -= fill;
            }
        }
        while (length >= 64) {
            sha1Block(buffer, offset);
            offset += 64;
            length -= 64;
        }
        if (length > 0) {
            System.arraycopy(buffer, offset, this.blockBuffer, this.bufferedCount, length);
            this.bufferedCount += length;
        }
    }

    /**
     * Finishing is one-shot; calling again without resetSha1 returns the same digest.
     */
    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        sha1Finish(digest, 0);
        return digest;
    }

    private final void sha1Finish(byte[] output, int outOffset) {
        if (this.blockBuffer != null) {
            int i = this.bufferedCount;
            long bitCount = this.byteCount + (i << 3);
            // Appends the 0x80 pad byte; if fewer than 8 bytes then remain for the length (i above
            // 56), the block is zero-filled and compressed and padding continues in a fresh block.
            // With 23 bytes buffered the pad lands at 23, zeros run to 56 and the length written
            // is 184 bits.
            this.blockBuffer[(i++)] = -128;
            if (i > 56) {
                while (i < 64) {
                    this.blockBuffer[(i++)] = 0;
                }
                sha1Block(this.blockBuffer, 0);
                i = 0;
            }
            while (i < 56) {
                this.blockBuffer[(i++)] = 0;
            }
            // The message length in bits goes big-endian into the last 8 bytes.
            writeInt(this.blockBuffer, 56, (int) (bitCount >> 32));
            writeInt(this.blockBuffer, 60, (int) bitCount);
            sha1Block(this.blockBuffer, 0);
            this.blockBuffer = null;
            this.words = null;
        }
        writeInt(output, outOffset, this.digestA);
        writeInt(output, outOffset + 4, this.digestB);
        writeInt(output, outOffset + 8, this.digestC);
        writeInt(output, outOffset + 12, this.digestD);
        writeInt(output, outOffset + 16, this.digestE);
    }

    /**
     * Reads 16 big-endian words, expands them to 80 with a left rotate by one, runs four groups of
     * 20 rounds over a to e and adds the results back into the chaining values.
     */
    private final void sha1Block(byte[] input, int offset) {
        int[] w = this.words;
        for (int i = 0; i < 16; i++) {
            w[i] = (input[offset] << 24 | (input[(offset + 1)] & 0xFF) << 16 | (input[(offset + 2)] & 0xFF) << 8 | input[(offset + 3)] & 0xFF);

            offset += 4;
        }

        for (int i = 16; i < 80; i++) {
            int t = w[(i - 3)] ^ w[(i - 8)] ^ w[(i - 14)] ^ w[(i - 16)];
            w[i] = t << 1 | t >>> 31;
        }

        int a = this.digestA;
        int b = this.digestB;
        int c = this.digestC;
        int d = this.digestD;
        int e = this.digestE;

        int i = 0;
        for (i = 0; i < 20; i++) {
            // b ^ 0xFFFFFFFF is ~b; the negative constants in later rounds are the unsigned round
            // constants written as signed ints.
            int t = (a << 5 | a >>> 27) + (b & c | (b ^ 0xFFFFFFFF) & d) + e + w[i] + 1518500249;

            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }
        while (i < 40) {
            int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 1859775393;

            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
            i++;
        }
        while (i < 60) {
            int t = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[i] - 1894007588;

            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
            i++;
        }
        while (i < 80) {
            int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] - 899497514;

            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
            i++;
        }

        this.digestA += a;
        this.digestB += b;
        this.digestC += c;
        this.digestD += d;
        this.digestE += e;
        this.byteCount += 512L;
    }

    private static void writeInt(byte[] output, int offset, int value) {
        output[offset] = (byte) (value >>> 24);
        output[(offset + 1)] = (byte) (value >>> 16);
        output[(offset + 2)] = (byte) (value >>> 8);
        output[(offset + 3)] = (byte) value;
    }

    /**
     * The image loads before the canvas becomes current, and a load failure destroys the MIDlet.
     */
    public SplashScreen(MIDlet m) {
        this.frameDelay = 50;
        this.duration = 2000L;
        this.elapsed = 0L;
        midlet = m;
        loadSplashImage();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Returns the current displayable unless there is none or it is a splash screen.
     */
    public static Displayable getOtherDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : Display.getDisplay(midlet).getCurrent() instanceof SplashScreen ? null : Display.getDisplay(midlet).getCurrent();
    }

    public final void startThread() {
        new Thread(this).start();
    }

    public final void run() {
        // Time counts only while the canvas is shown. A 30 ms frame sleeps 20 ms and adds 20 to
        // elapsed; a 70 ms frame adds the full 50.
        while (this.elapsed <= this.duration) {
            if (isShown()) {
                long frameStart = System.currentTimeMillis();
                updateKeyTable();
                repaint();
                serviceRepaints();
                int frameTime = (int) (System.currentTimeMillis() - frameStart);
                if (frameTime < this.frameDelay) {
                    try {
                        Thread.sleep(this.frameDelay - frameTime);
                    } catch (Exception e) {
                    }

                    this.elapsed += (this.frameDelay - frameTime);
                } else {
                    this.elapsed += this.frameDelay;
                }
            } else {
                Thread.yield(); // lets the display's thread make the splash current (a JIT would spin on a stale isShown)
            }
        }
        onFinished();
        try {
            // Start failures are swallowed, so the thread ends quietly.
            finishSplash();
        } catch (Exception e) {
        }
    }

    private final void onFinished() {
    }

    private final void loadSplashImage() {
        try {
            // Any failure, including decryptResource returning null, prints the trace and destroys
            // the MIDlet.
            byte[] data = decryptResource(transformString("").getClass().getResourceAsStream(transformString(strings[0])));
            this.splashImage = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
            midlet.notifyDestroyed();
        }
    }

    /**
     * Reads the whole stream into memory, builds a 16-byte key from the first 8 bytes of each of
     * two decoded strings, then verifies and unpacks; any exception yields null.
     */
    public final byte[] decryptResource(InputStream is) {
        byte[] data = new byte[1024];
        try {
            int bytes = -1;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((bytes = is.read(data)) > 0) {
                bos.write(data, 0, bytes);
            }
            byte[] keyBuffer = new byte[16];
            System.arraycopy(transformString(strings[2]).getBytes(), 0, keyBuffer, 0, 8);
            System.arraycopy(transformString(strings[1]).getBytes(), 0, keyBuffer, 8, 8);
            return verifyAndUnpack(keyBuffer, bos.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    private int keyStage = 0;

    private final void updateKeyTable() {
        if (keyStage < 20) {
            // The cast to char keeps the low 16 bits of the entry before transformString rewrites
            // it; only the first 20 frames change the table, though keyStage keeps counting.
            String srcKey = new StringBuffer().append("").append((char) keyTable[keyStage]).toString();
            keyTable[keyStage] = transformString(srcKey).charAt(0);
        }
        keyStage++;
    }

    /**
     * Enabling must come first, since startGame builds the game only while the ready flag is set.
     */
    public final void finishSplash() throws Exception {
        ((GhostRider) midlet).enableStart();
        ((GhostRider) midlet).tryStartGame();
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(16777215);

        if (this.splashImage != null) {
            g.drawImage(this.splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Layout: byte 0 header, bytes 1 to 7 salt, then an RC4 body of a 4-byte length, a 4-byte
     * marker, the payload and a 20-byte SHA-1 tag, so 36 bytes is the smallest accepted size.
     */
    private final byte[] verifyAndUnpack(byte[] key, byte[] data) {
        int length = data.length;
        if ((length < 36) || (data[0] != this.expectedHeader)) {
            throw new IllegalArgumentException();
        }

        resetSha1();
        // The RC4 key is the SHA-1 of the 7 salt bytes followed by the 16 key bytes.
        sha1Update(data, 1, 7);

        sha1Update(key, 0, key.length);
        initRc4(sha1Digest());

        byte[] body = new byte[length - 8];
        rc4Crypt(data, 8, body, 0, length - 8);

        // The tag must equal the SHA-1 of the 8 plain header bytes plus the body without its last
        // 20 bytes. For a 1036-byte resource the body is 1028 bytes, 1008 are hashed, the tag
        // starts at body offset 1008 and 1000 payload bytes follow the body header.
        resetSha1();
        sha1Update(data, 0, 8);
        sha1Update(body, 0, length - 28);
        byte[] digest = sha1Digest();

        for (int checkIndex = 0; checkIndex < 20; checkIndex++) {
            if (digest[checkIndex] != body[(length - 28 + checkIndex)]) {
                throw new IllegalArgumentException();
            }
        }

        int packedLength = readInt(body, 0);
        int marker = readInt(body, 4);
        byte[] result = new byte[packedLength];

        // Only marker -1 is accepted; result is sized by the stored length and receives length -
        // 36 payload bytes, so a stored length below that makes the copy throw.
        if (marker == -1) {
            System.arraycopy(body, 8, result, 0, length - 36);
            return result;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Big-endian; each byte is masked so sign extension cannot reach higher bits.
     */
    private static int readInt(byte[] src, int offset) {
        return (src[offset] & 0xFF) << 24 | (src[(offset + 1)] & 0xFF) << 16 | (src[(offset + 2)] & 0xFF) << 8 | src[(offset + 3)] & 0xFF;
    }

    static {
        keyTable[0] = 445361405;
        keyTable[1] = -1686925901;
        keyTable[2] = 261218564;
        keyTable[3] = 303010273;
        keyTable[4] = 1938666349;
        keyTable[5] = -1280666278;
        keyTable[6] = -1789206706;
        keyTable[7] = 1583073657;
        keyTable[8] = -783860434;
        keyTable[9] = 1524583987;
        keyTable[10] = -548523249;
        keyTable[11] = -1433052449;
        keyTable[12] = 261218564;
        keyTable[13] = -35992189;
        keyTable[14] = 1858479842;
        keyTable[15] = -1951597094;
        keyTable[16] = 745914930;
        keyTable[17] = -2137140921;
        keyTable[18] = -381018947;
        keyTable[19] = 261218564;

        // Encoded resource name and key parts, read only through transformString.
        strings = new String[]{"0sspfwo*kae", "OiflqXtj", "HjnqqXc7"};
    }

    /**
     * Each char has 1 subtracted and is then XORed with its index: "BB" becomes "A@", and an empty
     * string stays empty.
     */
    public static String transformString(String s) {
        char[] b = new char[s.length()];
        s.getChars(0, s.length(), b, 0);
        char c = '\000';
        int length = b.length;
        for (int i = 0; i < length; i++) {
            b[i] = (char) (b[i] - 1 ^ c++);
        }
        return new String(b);
    }
}
