/*
 * Loads a bitmap font from a PNG resource, with glyph metrics taken from a custom chunk inside it
 * or from a separate .fnt resource, and draws characters and strings by cutting glyph rectangles
 * out of one of several page images. The constructor copies the PNG into memory chunk by chunk,
 * drops the metrics chunk and records where the palette sits. Each extra page is made by rewriting
 * that palette in place toward a two-color ramp, fixing the chunk CRC and decoding the bytes
 * again. readMetrics fills parallel per-glyph arrays indexed by character minus firstChar, which
 * findGlyphIndex, the width methods and both draw methods share. setPage picks the page used by
 * later draws.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class BitmapFont
{
    /**
     * Index 0 holds the PNG with its own palette; indexes 1 to pageCount-1 hold the recolored
     * copies.
     */
    private Image[] images = null;
    /**
     * Filled only for pages whose overlay flag in fontConfig is nonzero. Other entries, including
     * index 0, stay null; widths and heights follow the same rule.
     */
    private int[][] pixelData = null;  // Pixel data for overlay images

    private int[] widths = null;
    private int[] heights = null;

    /**
     * Character code of glyph 0. Every per-glyph array below is indexed by character minus
     * firstChar.
     */
    private int firstChar;

    private int lastChar;
    private int charCount;
    private int lineHeight;
    private int ascent;
    private int descent;

    private int pageCount = 0;
    private int currentPage = 0;

    /**
     * Source rectangle of each glyph inside the page image, plus the drawing offset from the pen
     * position and the pen step to the next glyph.
     */
    private short[] regionX;
    private short[] regionY;
    private short[] regionWidth;
    private short[] regionHeight;
    private short[] offsetX;
    private short[] offsetY;
    private short[] advance;

    /**
     * Snapshot written by saveClip. drawString uses it for its early exit and its right-edge stop,
     * and restoreClip writes it back.
     */
    private int clipX, clipY, clipWidth, clipHeight;
    private int clipRight, clipBottom;

    private int maxRegionHeight;
    private int maxRegionWidth;

    /**
     * Holds the CRC that buildPageImage last wrote into the PNG bytes.
     */
    protected long crc;
    private static long[] crcTable = new long[256];
    static {
        // Builds the standard reflected CRC-32 lookup table used for PNG chunk checksums. Each
        // entry is its byte value run through eight shift-and-xor steps.
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) {
                c = ((c & 1L) != 0) ? (0xedb88320L ^ (c >> 1)) : (c >> 1);
            }
            crcTable[n] = c;
        }
    }

    public int getLineHeight() {
        return lineHeight;
    }

    /**
     * fontConfig[0] is the number of extra pages, followed by one triple per page: start color,
     * end color, overlay flag. For example, {1, 0x000000, 0xFF0000, 0} gives pageCount 2 with one
     * recolored page and no pixel copy.
     */
    public BitmapFont(String resource, int[] fontConfig)
    {
        boolean metricsFound = false;
        byte[] palData = null;
        int palLength = 0;
        int palOffset = 0;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            
            // First read the entire file into memory              
            Class cls = resource.getClass();
            InputStream inputStream = null;
            DataInputStream dataIn = null;

            //
            // handle PNG file
            //
            inputStream = cls.getResourceAsStream("/" + resource + ".png");
            dataIn = new DataInputStream(inputStream);

            // Copy the 8-byte signature
            for (int i = 0; i < 8; i++) out.writeByte(dataIn.readByte());

            boolean end = false;
            while (!end)
            {
                boolean copy = true;
                // Each PNG chunk is a 4-byte length, a 4-byte type, the data, then a 4-byte CRC.
                // The stream stays aligned only if each case consumes exactly that much.
                int chunkLength = dataIn.readInt();
                int chunkType = dataIn.readInt();
                switch (chunkType)
                {
                    // copy stays true here, so the IEND chunk itself is still written before the
                    // loop ends.
                    case 0x49454E44: // "IEND"
                        end = true;
                        break;
                    case 0x504c5445: // "PLTE"
                        // Position of this chunk's length field in the output, so the palette
                        // bytes start at palOffset + 8, which buildPageImage depends on.
                        palOffset = baos.size();
                        palLength = chunkLength;
                        out.writeInt(chunkLength);
                        out.writeInt(chunkType);
                        palData = new byte[chunkLength];
                        dataIn.readFully(palData, 0, chunkLength);
                        out.write(palData, 0, chunkLength);
                        out.writeInt(dataIn.readInt());
                        copy = false;
                        break;
                    case 0x666F4E74: // "foNt"
                        // readMetrics must consume exactly chunkLength bytes before the CRC is
                        // skipped. The chunk is never copied, so the image decoder never sees it.
                        readMetrics(dataIn);
                        metricsFound = true;
                        dataIn.readInt();
                        copy = false;
                        break;
                }

                // Copy the chunk data plus the CRC
                if (copy)
                {
                    out.writeInt(chunkLength);
                    out.writeInt(chunkType);
                    byte[] rawData = new byte[chunkLength];
                    dataIn.readFully(rawData, 0, chunkLength);
                    out.write(rawData, 0, chunkLength);
                    out.writeInt(dataIn.readInt());
                }
            }

            // PNG without the metrics chunk; its palette bytes are overwritten in place for each
            // page.
            byte[] pngData = baos.toByteArray();

            // Clean up stuff
            dataIn.close();
            inputStream  = null;
            dataIn = null;
            baos = null;
            out = null;

            //
            // generate the pages and potentially adjust the palette
            //
            pageCount = fontConfig[0] + 1;

            // pageCount is one more than fontConfig[0], so all four arrays have a slot for page 0.
            images = new Image[pageCount];
            pixelData = new int[pageCount][];
            widths = new int[pageCount];
            heights = new int[pageCount];

            // Decoded before any recoloring, so page 0 keeps the file's own palette.
            images[0] = Image.createImage(pngData, 0, pngData.length);

            // Each page reads ramp positions from palData, the untouched palette copy, so earlier
            // pages' edits to pngData do not feed into later ones.
            for (int i = 0; i < pageCount - 1; i++)
            {
                // Recolor the PNG
                buildPageImage(pngData, palData, palOffset, palLength, fontConfig[1+(3*i)], fontConfig[2+(3*i)]);

                // Construct the page
                images[i+1] = Image.createImage(pngData, 0, pngData.length);

                // Store pixels for overlay images
                if (fontConfig[3+(3*i)] != 0) {
                    widths[i+1] = images[i+1].getWidth();
                    heights[i+1] = images[i+1].getHeight();

                    // Row-major ARGB buffer with scan length w, matching the getPixels call below.
                    pixelData[i+1] = new int[widths[i+1] * heights[i+1]];
                    
                    // Get pixels from overlay image using Graphics and DirectGraphics                    
                    int w = images[i+1].getWidth();
                    int h = images[i+1].getHeight();
                    
                    // Create a mutable image of the same size
                    Image tempImg = Image.createImage(w, h);
                    Graphics tempG = tempImg.getGraphics();
                    
                    // Fill with a magenta background
                    tempG.setColor(0xFFFF00FF);
                    // The mutable image starts opaque, so pixels left transparent by the drawn
                    // page read back as this magenta.
                    tempG.fillRect(0, 0, w, h);
                    
                    // Draw the overlay (transparent parts will be transparent)
                    tempG.drawImage(images[i+1], 0, 0, Graphics.TOP | Graphics.LEFT);
                    
                    // Get pixels in 0xAARRGGBB format
                    DirectUtils.getDirectGraphics(tempG).getPixels(
                        pixelData[i+1],
                        0,
                        w,
                        0, 0,
                        w, h,
                        DirectGraphics.TYPE_INT_8888_ARGB
                    );
                    
                    tempG = null;
                    tempImg = null;
                }
            }

            //
            // no metrics has been found inside the file,
            // so try to read them from a fnt file
            //
            if (!metricsFound)
            {
                // The .fnt resource uses the same byte layout as the metrics chunk.
                cls = resource.getClass();
                inputStream = cls.getResourceAsStream("/" + resource + ".fnt");
                DataInputStream din = new DataInputStream(inputStream);
                readMetrics(din);
                din.close();
                
                din = null;
                inputStream = null;
            }
        } catch(IOException e){}
    }

    /**
     * Maps each palette entry's first byte, read as 0..255, onto a ramp from col1 to col2. For
     * example, with col1 0x000000, col2 0xFF0000 and a first byte of 128, red becomes 0 + (128*255
     * >> 8) = 127, and green and blue stay 0. The loop starts at k = 1, so palette entry 0 keeps
     * its color.
     */
    private void buildPageImage(byte[] png, byte[] pal, int off, int len, int col1, int col2)
    {
        int i, k;
        int[] base = new int[3];
        int[] step = new int[3];

        base[0] = (col1 >> 16) & 0xff;
        base[1] = (col1 >> 8) & 0xff;
        base[2] = col1 & 0xff;

        // Stepping from first to second color
        step[0] = ((col2 >> 16) & 0xff) - base[0];
        step[1] = ((col2 >> 8) & 0xff) - base[1];
        step[2] = (col2 & 0xff) - base[2];

        // Replace RGB pixels
        for (k = 1; k < len / 3; k++)
        {
            // Turns the signed byte into 0..255.
            i = pal[k*3] < 0 ? pal[k*3] + 256 : pal[k*3];
            // off points at the length field, so 8 skips length and type to reach the data.
            int tmpOff = 8 + off + k*3;
            for (int j = 0; j < 3; j++) png[tmpOff+j] = (byte)(base[j] + ((i * step[j]) >> 8));
        }

        // Recompute CRC
        crc = 0xFFFFFFFFL;
        // The PNG CRC covers the chunk type and data but not the length field.
        for (i = off + 4; i < off + 8 + len; i++)
        {
            byte b = png[i];
            crc = crcTable[(int)(crc ^ b) & 0xFF] ^ (crc >> 8);
        }
        // The final value is stored big-endian in the four bytes right after the palette data.
        crc ^= 0xFFFFFFFFL;
        // Update CRC in the png
        png[off+8+len]     = (byte)(crc >> 24);
        png[off+9+len]   = (byte)(crc >> 16);
        png[off+10+len] = (byte)(crc >> 8);
        png[off+11+len] = (byte)crc;
    }

    /**
     * Reads five signed shorts (first and last char, line height, ascent, descent), skips 6 bytes,
     * then reads 9 bytes per glyph. For example, firstChar 32 and lastChar 126 give 95 glyphs.
     */
    private void readMetrics(DataInputStream din) throws IOException
    {
        firstChar = din.readShort();
        lastChar = din.readShort();
        charCount = lastChar - firstChar + 1;
        lineHeight = din.readShort();
        ascent = din.readShort();
        descent = din.readShort();
        din.skipBytes(6);

        regionX = new short[charCount];
        regionY = new short[charCount];
        regionWidth = new short[charCount];
        regionHeight = new short[charCount];
        offsetX = new short[charCount];
        offsetY = new short[charCount];
        advance = new short[charCount];

        maxRegionHeight = 0;
        maxRegionWidth = 0;

        for (int i = 0; i < charCount; i++)
        {
            // The per-glyph byte order is y as an unsigned short, then x, height and width as
            // unsigned bytes, then signed y and x offsets, then the unsigned advance. x therefore
            // fits in 0..255.
            regionY[i]       = (short) din.readUnsignedShort();
            regionX[i]       = (short) din.readUnsignedByte();
            regionHeight[i] = (short) din.readUnsignedByte();
            regionWidth[i]  = (short) din.readUnsignedByte();
            offsetY[i]         = (short) din.readByte();
            offsetX[i]         = (short) din.readByte();
            advance[i]        = (short) din.readUnsignedByte();

            if (regionHeight[i] > maxRegionHeight)
            {
                maxRegionHeight = regionHeight[i];
            }
            if (regionWidth[i] > maxRegionWidth)
            {
                maxRegionWidth = regionWidth[i];
            }
        }
    }

    /**
     * A value at or above pageCount is ignored and the current page stays selected.
     */
    public void setPage(int num)
    {
        if (num < pageCount)
        {
            currentPage = num;
        }
    }

    /**
     * Unlike findGlyphIndex, this has no '?' fallback: an out-of-range character gives 0.
     */
    public int getCharWidth(char ch)
    {
        final int index = ch - firstChar;
        if (index >= 0 && index < charCount)
        {
            return regionWidth[index];
        }
        return 0;
    }

    /**
     * Sums the advances of all glyphs but the last, then adds the last glyph's region width, so
     * trailing spacing is not counted. "AB" gives advance[A] + regionWidth[B]; an empty string
     * gives 0.
     */
    public int getStringWidth(String st)
    {
        int w = 0;
        for (int i = 0; i < st.length() - 1; i++)
      {
            final int index = findGlyphIndex(st.charAt(i));
            w += advance[index];
        }
        if (st.length() > 0)
      {
            final int index = findGlyphIndex(st.charAt(st.length() - 1));
            w += regionWidth[index];
        }
        return w;
    }
    /**
     * Sums advances only, with no last-glyph adjustment; len is clamped so the sum stops at the
     * end of the string.
     */
    public int getSubstringWidth(String st, int offset, int len)
    {
        int w = 0;
        if (offset + len > st.length())
        {
            len = st.length() - offset;
        }
        for (int i = offset; i < offset + len; i++)
      {
            final int index = findGlyphIndex(st.charAt(i));
            w += advance[index];
        }
        return w;
    }

    // Falls back to '?' for characters outside the font or without a glyph
    int findGlyphIndex(int cid)
  {
        // With firstChar 32, a cid of 10 gives -22 and falls back to index '?' - 32 = 31. '?' must
        // lie in the font's range. A space with zero width keeps its own index.
        int ix = cid - firstChar;
        if (ix < 0 || ix >= charCount)
        {
            ix = '?' - firstChar;
        }
        if (regionWidth[ix] == 0 && cid != ' ')
        {
            ix = '?' - firstChar;
        }
        return ix;
    }

    /**
     * y is treated as the baseline: TOP adds ascent, BOTTOM subtracts descent, and VCENTER shifts
     * by half the line height minus descent. Horizontal anchoring uses getCharWidth, which has no
     * '?' fallback.
     */
    public void drawChar(Graphics g, char ch, int x, int y, int anchor)
    {
        // Handle horizontal anchors
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= getCharWidth(ch) >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= getCharWidth(ch);
        }

        // Handle vertical anchors
        if ((anchor & Graphics.TOP) != 0)
        {
            y += ascent;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= descent;
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= (descent - lineHeight / 2);
        }
        final int index = findGlyphIndex(ch);
        // offsetY is subtracted, so a positive offset raises the glyph above the baseline.
        g.drawRegion(images[currentPage],
                     regionX[index],
                     regionY[index],
                     regionWidth[index],
                     regionHeight[index],
                     Sprite.TRANS_NONE,
                     x + offsetX[index],
                     y - offsetY[index],
                     Graphics.TOP | Graphics.LEFT);
    }

    public void drawString(Graphics g, String str, int x, int y, int anchor)
  {
        // Taken first, because the early exit and the right-edge break both read the snapshot.
        saveClip(g);
        // Don't render if entirely below clip area
        if (y - lineHeight > clipBottom)
        {
            return;
        }
        // Handle horizontal anchors
        if ((anchor & Graphics.HCENTER) != 0)
        {
            // The centering width uses the last glyph's region width, not its advance, as in
            // getStringWidth.
            x -= getStringWidth(str) / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= getStringWidth(str);
        }

        // Handle vertical anchors
        if ((anchor & Graphics.TOP) != 0)
        {
            y += ascent;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= descent;
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= (descent - lineHeight / 2);
        }

        for (int i = 0; i < str.length(); i++)
      {
            final int index = findGlyphIndex(str.charAt(i));

            // Skip empty glyphs
            if (regionHeight[index] > 0)
            {
                // Glyphs with zero height, such as a blank space, are not drawn but still move the
                // pen below.
                g.drawRegion(images[currentPage],
                             regionX[index],
                             regionY[index],
                             regionWidth[index],
                             regionHeight[index],
                             Sprite.TRANS_NONE,
                             x + offsetX[index],
                             y - offsetY[index],
                             Graphics.TOP | Graphics.LEFT);
            }
            x += advance[index];
            // Stops once the pen reaches the right edge of the clip, so later glyphs are never
            // drawn.
            if (x >= clipRight) break;
        }

        restoreClip(g);
    }

    private void saveClip(Graphics g)
    {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        clipRight = clipX + clipWidth;
        clipBottom = clipY + clipHeight;
    }

    private void restoreClip(Graphics g)
    {
        // Puts back the rectangle taken by the latest saveClip call.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
