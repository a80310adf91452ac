/*
 * Wraps MIDP drawing, resource and record-store access and a two-slot bitmap font behind static
 * methods that share one canvas and several static fields. Text and image drawing take an anchor
 * bit mask that can centre on the canvas, and text switches to drawGlyphs whenever a custom font
 * is enabled. Resources come from the jar directly or from entries of a packed resource.
 * openResource leaves the entry length in a static field that readResource reads next. Images are
 * cached by name, and recolouring edits a PNG palette and its CRC before decoding.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GraphicsHelper {
    /**
     * Must be set through setCanvas before any centring anchor or resource lookup, since both call
     * methods on it.
     */
    private static FullCn canvas = null;
    
    public static void setCanvas(FullCn canvas) {
        GraphicsHelper.canvas = canvas;
    }
    
    /**
     * Colour of the one-pixel shadow drawn up and to the left of system-font text when anchor bit
     * 128 is set.
     */
    private static int shadowColor = 0x606060;
    
    public static void setColor(Graphics g, int color) {
        g.setColor(color);
    }
    
    public static void setColorRgb(Graphics g, int red, int green, int blue) {
        // Each component is masked to its low eight bits, so 300 becomes 44 and -1 becomes 255.
        g.setColor(red & 0xFF, green & 0xFF, blue & 0xFF);
    }
    
    public static Font getFont(int face, int style, int size) {
        return Font.getFont(face, style, size);
    }
    
    public static void setFont(Graphics g, Font font) {
        g.setFont(font);
    }
    
    public static Font getCurrentFont(Graphics objGraphics) {
        return objGraphics.getFont();
    }
    
    public static int getFontHeight(Font font) {
        // With a custom font the height is the current slot's lineHeight plus ascent plus descent,
        // and the font argument is ignored.
        if (customFontEnabled) {
            return lineHeight[fontIndex] + ascent[fontIndex] + descent[fontIndex];
        } else {
            return font.getHeight();
        }
    }
    
    /**
     * Anchor bits: 1 centres horizontally, 2 centres vertically, 4 keeps the given coordinate as
     * the centre instead of the canvas middle, and 128 adds a shadow for system fonts. Values 0
     * and 128 skip positioning, and the final position is drawn with anchor 0, which MIDP treats
     * as top-left.
     */
    public static void drawAlignedString(Graphics objGraphics, String txt,
                                         int x, int y, int anchor) {
        if (anchor !=0 && anchor != 128) {
            if ((anchor & 1) != 0) {
                // With bit 4 clear, x is replaced by the canvas middle. For example, anchor 1 on a
                // 240-wide canvas with 50-pixel text gives x = 120 - 25 = 95, while anchor 5
                // centres the text on the x passed in.
                if ((anchor & 5) == 1) x = canvas.getWidth() / 2;
                
                int textWidth;
                if (customFontEnabled) {
                    // Passing null graphics makes drawGlyphs only measure the advance, without
                    // drawing.
                    textWidth = drawGlyphs(null, txt, 0, 0);
                } else {
                    textWidth = objGraphics.getFont().stringWidth(txt);
                }
                
                x -= textWidth / 2;
            }
            
            if ((anchor & 2) != 0) {
                // Same rule vertically: bit 4 keeps y as the centre, otherwise the canvas middle
                // is used before subtracting half the text height.
                if ((anchor & 6) == 2) y = canvas.getHeight() / 2;
                
                int textHeight;
                if (customFontEnabled) {
                    textHeight = lineHeight[fontIndex] + ascent[fontIndex] + descent[fontIndex];
                } else {
                    textHeight = objGraphics.getFont().getHeight();
                }
                
                y -= textHeight / 2;
            }
        }
        
        // The shadow is drawn first so the main text covers it; custom-font text never gets this
        // shadow.
        if (!customFontEnabled && (anchor & 128) != 0) {
            int oldColor = objGraphics.getColor();
            objGraphics.setColor(shadowColor);
            objGraphics.drawString(txt, x - 1, y - 1, 0);
            objGraphics.setColor(oldColor);
        }
        
        if (customFontEnabled) {
            drawGlyphs(objGraphics, txt, x, y);
        } else {
            objGraphics.drawString(txt, x, y, 0);
        }
    }
    
    public static void drawSubString(Graphics g, String str, int offset,
                                     int len, int x, int y, int anchor) {
        // Draws len characters starting at offset with the same anchor rules; offset + len must
        // not exceed the string length.
        drawAlignedString(g, str.substring(offset, offset + len), x, y,
                          anchor);
    }
    
    public static void drawAlignedChar(Graphics g, char value, int x,
                                       int y, int anchor) {
        // No centring is done here; only bit 128 is read from anchor, and only for system fonts.
        if (!customFontEnabled && (anchor & 128) != 0) {
            int oldColor = g.getColor();
            g.setColor(shadowColor);
            g.drawChar(value, x - 1, y - 1, 0);
            g.setColor(oldColor);
        }
        
        if (customFontEnabled && g != null) {
            drawGlyph(g, value, x, y);
        } else {
            g.drawChar(value, x, y, 0);
        }
    }
    
    public static int charWidth(Font font, char value) {
        // Custom-font width comes from drawGlyph with null graphics, so unknown characters report
        // the slot's defaultAdvance.
        return customFontEnabled ? drawGlyph(null, value, 0, 0) : font
               .charWidth(value);
    }
    
    public static int stringWidth(Font font, String str) {
        return customFontEnabled ? drawGlyphs(null, str, 0, 0) : font
               .stringWidth(str);
    }
    
    public static boolean drawAlignedImage(Graphics g, Image image,
                                           int x, int y, int anchor) {
        // Uses the same centring bits as drawAlignedString, with no shadow. Returns false and
        // draws nothing if the image or graphics is null.
        if (image != null && g != null) {
            if (anchor != 0 && anchor != 128) {
                if ((anchor & 1) != 0) {
                    if ((anchor & 5) == 1)
                        x = canvas.getWidth() / 2;
                    
                    x -= image.getWidth() / 2;
                }
                
                if ((anchor & 2) != 0) {
                    if ((anchor & 6) == 2)
                        y = canvas.getHeight() / 2;
                    
                    y -= image.getHeight() / 2;
                }
            }
            
            g.drawImage(image, x, y, 0);
            return true;
        }
        return false;
    }
    
    public static void drawFrame(Graphics g, int x, int y, int width,
                                 int height) {
        // drawRect covers width + 1 by height + 1 pixels, so one is taken off each to outline
        // exactly width by height.
        g.drawRect(x, y, width - 1, height - 1);
    }
    
    public static void fillRectangle(Graphics g, int x, int y, int width,
                                     int height) {
        g.fillRect(x, y, width, height);
    }
    
    public static void fillRoundedFrame(Graphics g, int x, int y,
                                        int width, int height, int arcWidth, int arcHeight) {
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }
    
    public static void drawLineSegment(Graphics g, int x1, int y1, int x2,
                                       int y2) {
        g.drawLine(x1, y1, x2, y2);
    }
    
    public static void saveRecord(String name, byte[] data) {
        // The store is deleted and recreated so the data ends up as its only record, which
        // loadRecord then reads as record 1. Null name or data does nothing, and every failure is
        // swallowed silently.
        if (name == null || data == null) {
            return;
        }
        
        RecordStore record = null;
        
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
        
        try {
            record = RecordStore.openRecordStore(name, true);
            record.addRecord(data, 0, data.length);
        } catch (Exception ex) {
        }
        
        // Closed in its own try so a failed add still attempts the close.
        try {
            if (record != null) {
                record.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }
    
    public static byte[] loadRecord(String name) {
        byte[] data = null;
        RecordStore record = null;
        
        try {
            // Opening with create set makes a missing store appear empty, so the result is null
            // both for no store and for any failure.
            record = RecordStore.openRecordStore(name, true);
            
            if (record.getNumRecords() != 0) {
                data = record.getRecord(1);
            }
        } catch (Exception ex) {
        }
        
        try {
            if (record != null) {
                record.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        
        return data;
    }
    
    public static void drawPanel(Layout layout, int width, int height) {
        // Both sides over 230 pass 16, both over 120 pass 0 and both over 100 pass 8; otherwise
        // the area starts at 0,0 with 8. For example, 176 by 208 passes 8, 8, 168, 200 and 0.
        if (width > 100 && height > 100) {
            if (width > 120 && height > 120) {
                if (width > 230 && height > 230) {
                    layout.setArea(8, 8, width - 8, height - 8, 16);
                } else {
                    layout.setArea(8, 8, width - 8, height - 8, 0);
                }
            } else {
                layout.setArea(8, 8, width - 8, height - 8, 8);
            }
        } else {
            layout.setArea(0, 0, width - 8, height - 1, 8);
        }
    }
    
    public static byte[] readResource(String fileName) {
        byte[] buffer = null;
        InputStream stream;
        
        // Returns null when openResource finds nothing; read errors are swallowed.
        if ((stream = openResource(fileName)) == null) {
            return null;
        } else {
            try {
                // packedResourceLength was set by the openResource call just above. A positive
                // value means a packed entry, so exactly that many bytes are read from the shared
                // stream, while -1 means a plain resource read to its end.
                if (packedResourceLength > 0) {
                    buffer = new byte[packedResourceLength];
                    
                    for (int i = 0; i < packedResourceLength; ++i) {
                        // read returns 0 to 255 here, and toSignedByte maps it to the byte with
                        // the same bit pattern.
                        buffer[i] = toSignedByte(stream.read());
                    }
                } else {
                    ByteArrayOutputStream memStream = null;
                    
                    try {
                        memStream = new ByteArrayOutputStream();
                        int ch;
                        
                        while ((ch = stream.read()) >= 0) {
                            memStream.write(ch);
                        }
                        
                        buffer = memStream.toByteArray();
                    } catch (Exception ex) {
                    }
                    
                    try {
                        if (memStream != null) {
                            memStream.close();
                        }
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception ex) {
            }
            
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ex) {
            }
            
            System.gc();
            return buffer;
        }
    }
    
    public static boolean hasResource(String fileName) {
        InputStream stream;
        // Opening the resource also updates packedResourceLength as a side effect.
        if ((stream = openResource(fileName)) != null) {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ex) {
            }
            
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Path of the packed resource, its index from slash-prefixed names to "offset,length" strings,
     * and the length of the entry last opened, or -1 for a plain resource.
     */
    private static String packedResourcePath;
    private static Hashtable packedIndex;
    private static int packedResourceLength;
    
    public static InputStream openResource(String fileName) {
        // The returned stream is positioned at the start of the requested data. For packed
        // entries, callers must read only packedResourceLength bytes, since the stream continues
        // into later entries.
        InputStream stream = null;
        int offset;
        int commaPos;
        
        // Names are made absolute so Class.getResourceAsStream resolves them from the jar root
        // rather than the class's package, so "a.png" becomes "/a.png"; an empty name is left as
        // is.
        if (fileName.length() > 0 && fileName.charAt(0) != '/') {
            fileName = "/".concat(fileName);
        }
        
        try {
            if ((stream = canvas.getClass().getResourceAsStream(fileName)) != null) {
                packedResourceLength = -1;
                return stream;
            }
        } catch (Exception ex) {
        }
        
        String s;
        
        if (packedResourcePath == null) {
            return null;
        } else if ((s = (String) packedIndex.get(fileName)) == null) {
            return null;
        } else {
            // index entry is "offset,length" inside the packed resource
            if ((commaPos = s.indexOf(',')) < 0) {
                return null;
            }
            
            // For an index value of "1024,300", the stream is skipped 1024 bytes and 300 is
            // recorded as the entry length.
            offset = Integer.parseInt(s.substring(0, commaPos));
            packedResourceLength = Integer.parseInt(s.substring(commaPos + 1));
            
            try {
                
                if ((stream = canvas
                              .getClass().getResourceAsStream(packedResourcePath)) != null) {
                    stream.skip(offset);
                }
            } catch (Exception ex) {
            }
            
            return stream;
        }
    }
    
    /**
     * Shared by loadImage and loadRecoloredImage and created lazily on first insert; nothing here
     * removes entries.
     */
    private static Hashtable imageCache;
    
    private static void cacheObject(String key, Object value) {
        if (key != null && value != null) {
            if (imageCache == null) {
                imageCache = new Hashtable();
            }
            
            imageCache.put(key, value);
        }
    }
    
    private static Object getCachedObject(String key) {
        return imageCache == null ? null : imageCache.get(key);
    }
    
    public static Image loadImage(String fileName) {
        Image img = null;
        byte[] buffer;
        
        // A cached image is returned as is. Otherwise the name as given, then with .png, then with
        // .jpg, is tried as a jar image, and finally the same names are tried through readResource
        // so packed entries are found. Only successes are cached, so a missing image is searched
        // for again on every call.
        if ((img = (Image) getCachedObject(fileName)) != null) {
            return img;
        } else {
            try {
                img = Image.createImage(fileName);
            } catch (Exception ex) {
            }
            
            try {
                if (img == null) {
                    img = Image.createImage(fileName.concat(".png"));
                }
            } catch (Exception ex) {
            }
            
            try {
                if (img == null) {
                    img = Image.createImage(fileName.concat(".jpg"));
                }
            } catch (Exception ex) {
            }
            
            try {
                // The plain name is read through readResource only when it already ends in .png or
                // .jpg. Otherwise, or if that read fails, the two suffixed names are tried in
                // turn.
                if (img == null
                        && ((fileName.endsWith(".png") || fileName
                             .endsWith(".jpg")) && (buffer = readResource(fileName)) != null
                            || (buffer = readResource(fileName
                                                      .concat(".png"))) != null
                            || (buffer = readResource(fileName
                                                      .concat(".jpg"))) != null)) {
                    img = Image.createImage(buffer, 0, buffer.length);
                    System.gc();
                }
            } catch (Exception ex) {
            }
            
            if (img != null) {
                cacheObject(fileName, img);
            }
            
            return img;
        }
    }
    
    private static byte toSignedByte(int value) {
        // Maps 0 to 255 onto a signed byte; for example, 200 gives -(256 - 200) = -56, the same
        // bits as (byte) 200.
        return value < 128 ? (byte) value : (byte) (-(256 - value));
    }
    
    private static byte toSignedByteLong(long value) {
        // Same mapping for the CRC bytes, which arrive as longs.
        return value < 128L ? (byte) value : (byte) (-(256L - value));
    }
    
    public static Image loadRecoloredImage(String fileName,
                                           short[] colorMapping) {
        Image image;
        byte[] buffer;
        
        // A null mapping falls back to loadImage. Otherwise the raw bytes are read only under the
        // exact name, recoloured, and cached under the name joined with the array's toString. That
        // string is identity based, so only the same array instance finds the cached image.
        if (colorMapping == null) {
            return loadImage(fileName);
        } else if ((image = (Image) getCachedObject(fileName.concat(colorMapping
                                                                    .toString()))) != null) {
            return image;
        } else if ((buffer = readResource(fileName)) == null) {
            return null;
        } else {
            image = recolorImage(buffer, colorMapping);
            
            if (image != null) {
                cacheObject(fileName.concat(colorMapping.toString()),
                            image);
            }
            
            return image;
        }
    }
    
    // Replaces matching PNG palette entries and rewrites the PLTE chunk CRC
    private static Image recolorImage(byte[] imageData,
                                      short[] colorMapping) {
        int i;
        
        // Scans for the PLTE chunk type; if it is absent, the loop ends with i at length - 4.
        for (i = 0; i < imageData.length - 4; ++i) {
            if (imageData[i] == 'P' && imageData[i + 1] == 'L'
                    && imageData[i + 2] == 'T' && imageData[i + 3] == 'E') {
                break;
            }
        }
        
        // The two bytes before the type are the low half of the chunk's four-byte length; after
        // reading them, i points back at the 'P'. If no chunk was found, i returns to length - 4
        // and the image is decoded unchanged.
        i -= 2;
        int plteLength = (imageData[i++] & 255) * 256
                         + (imageData[i++] & 255);
        int paletteStart;
        int pos;
        
        if (i == imageData.length - 4) {
            return Image.createImage(imageData, 0, imageData.length);
        } else {
            // Palette data starts after the four type bytes, and each entry is three bytes of R, G
            // and B.
            paletteStart = i + 4;
            
            for (pos = paletteStart; pos < paletteStart + plteLength
                    && pos < imageData.length - 3; pos += 3) {
                // colorMapping is read in groups of six: from R, G, B followed by to R, G, B; a
                // trailing partial group is ignored, and each entry takes only the first group
                // that matches it.
                for (int j = 0; j / 6 < colorMapping.length / 6; j += 6) {
                    if (imageData[pos] == toSignedByte(colorMapping[j])
                            && imageData[pos + 1] == toSignedByte(colorMapping[j + 1])
                            && imageData[pos + 2] == toSignedByte(colorMapping[j + 2])) {
                        imageData[pos] = toSignedByte(colorMapping[j + 3]);
                        imageData[pos + 1] = toSignedByte(colorMapping[j + 4]);
                        imageData[pos + 2] = toSignedByte(colorMapping[j + 5]);
                        break;
                    }
                }
            }
            
            // The PNG CRC covers the type and data, so it starts four bytes before the palette.
            // When plteLength is a multiple of three, the loop leaves pos at the CRC field just
            // after the data; a 6-byte palette ends with pos = paletteStart + 6.
            long crc = crc32(imageData, paletteStart - 4, plteLength + 4);
            imageData[pos] = toSignedByteLong(crc >> 24 & 0xFFL);
            imageData[pos + 1] = toSignedByteLong(crc >> 16 & 0xFFL);
            imageData[pos + 2] = toSignedByteLong(crc >> 8 & 0xFFL);
            imageData[pos + 3] = toSignedByteLong(crc & 0xFFL);
            return Image.createImage(imageData, 0, imageData.length);
        }
    }
    
    /**
     * Bitwise reflected CRC-32 with polynomial 0xEDB88320 and all-ones initial value and final
     * XOR, as PNG uses; the result sits in the low 32 bits of the long.
     */
    private static long crc32(byte[] data, int offset, int length) {
        long crc = 0xFFFFFFFFL;
        
        for (int i = 0; i < length; ++i) {
            crc ^= data[i + offset] & 255;
            
            for (int j = 0; j < 8; ++j) {
                if ((crc & 1L) != 0L) {
                    crc = 0xEDB88320L ^ crc >> 1;
                } else {
                    crc >>= 1;
                }
            }
        }
        
        return crc ^ 0xFFFFFFFFL;
    }
    
    /**
     * Requests a collection and pauses 50 ms; an interrupted sleep is ignored.
     */
    private static void collectGarbage() {
        System.gc();
        
        try {
            Thread.sleep(50L);
        } catch (Exception ex) {
        }
    }
    
    private static int readLine(StringBuffer sb, String text, int offset) {
        // Copies one line into sb without '\r' characters and returns the index just past its
        // '\n'. At the end of text without a newline it returns length + 1, which still ends the
        // caller's offset < length loop.
        sb.setLength(0);
        
        while (offset < text.length() && text.charAt(offset) != '\n') {
            if (text.charAt(offset) != '\r') {
                sb.append(text.charAt(offset));
            }
            
            ++offset;
        }
        
        ++offset;
        
        return offset;
    }
    
    public static String decodeUtf(byte[] bytes) {
        String result = null;
        
        // The first three input bytes are overwritten in place, so the input needs at least three.
        // The first two become the remaining length as the big-endian prefix readUTF expects, and
        // the third becomes a space. For a 50-byte array the prefix is 0, 48, so readUTF decodes
        // bytes 2 to 49. Returns null on null input or a decoding failure.
        if (bytes == null) {
            return null;
        }
        
        bytes[0] = (byte) ((bytes.length - 2 >> 8) & 0xFF);
        
        bytes[1] = (byte) (bytes.length - 2 & 0xFF);
        
        bytes[2] = ' ';
        
        ByteArrayInputStream memInput = new ByteArrayInputStream(bytes);
        DataInputStream dataInput = new DataInputStream(
                                                memInput);
        
        try {
            result = dataInput.readUTF();
            dataInput.close();
            memInput.close();
            
        } catch (Exception ex) {
        }
        
        return result;
    }
    
    /**
     * Font data for two slots selected by fontIndex: each slot holds the glyph sheet, a map from
     * Character to packed glyph position, and byte metrics read from the font's .dat header.
     */
    private static byte fontIndex;
    private static Image[] fontImages = new Image[2];
    
    private static Hashtable[] glyphTables = new Hashtable[2];
    private static byte[] lineHeight = new byte[2];
    private static byte[] glyphOffsetX = new byte[2];
    private static byte[] glyphAdvance = new byte[2];
    private static byte[] ascent = new byte[2];
    private static byte[] descent = new byte[2];
    private static byte[] defaultAdvance = new byte[2];
    private static boolean[] glyphShadow = new boolean[2];
    private static boolean customFontEnabled;
    
    public static void setFontIndex(int index) {
        // Out-of-range indexes are ignored; customFontEnabled keeps its value and is not rechecked
        // against the new slot.
        if (index >= 0 && index < 2) {
            fontIndex = (byte) index;
        }
    }
    
    public static boolean isCustomFontEnabled() {
        return customFontEnabled;
    }
    
    public static void setCustomFontEnabled(boolean enabled) {
        // Enabling is refused unless the current slot has both an image and a glyph table.
        if (fontImages[fontIndex] == null || glyphTables[fontIndex] == null) {
            enabled = false;
        }
        
        customFontEnabled = enabled;
    }
    
    private static int drawGlyph(Graphics g, char ch, int x, int y) {
        Integer entry;
        int glyphData;
        
        // Draws one character from the current slot's sheet, or only measures it when g is null,
        // and returns the horizontal advance. Characters missing from the table draw nothing and
        // advance by defaultAdvance.
        if ((entry = (Integer) glyphTables[fontIndex].get(new Character(
                                                                    ch))) != null) {
            glyphData = entry.intValue();
            
            // Unpacks width from bits 24-31, sheet x from bits 12-23 and sheet y from bits 0-11,
            // the layout loadFontInternal writes.
            int width = glyphData >> 24 & 255;
            int imgX = glyphData >> 12 & 4095;
            int imgY = glyphData & 4095;
            
            if (g != null) {
                // With the shadow flag, a rectangle in the current colour is filled behind the
                // glyph cell first.
                if (glyphShadow[fontIndex]) {
                    fillRectangle(g, x + glyphOffsetX[fontIndex], y
                                  + ascent[fontIndex], width,
                                  lineHeight[fontIndex]);
                }
                
                // Glyph cells are lineHeight tall and are drawn ascent pixels below y, shifted
                // right by glyphOffsetX.
                g.drawRegion(
                        fontImages[fontIndex],
                        imgX,
                        imgY,
                        width,
                        lineHeight[fontIndex],
                        Sprite.TRANS_NONE,
                        x + glyphOffsetX[fontIndex],
                        y + ascent[fontIndex],
                        0);
            }
            
            // For example, width 7, offset 1 and advance 1 move the pen 9 pixels.
            return width + glyphOffsetX[fontIndex]
                   + glyphAdvance[fontIndex];
        } else {
            return defaultAdvance[fontIndex];
        }
    }
    
    private static int drawGlyphs(Graphics g, String text, int x, int y) {
        // Sums each character's advance, so with null graphics it returns the text width without
        // drawing.
        int startX = x;
        
        for (int i = 0; i < text.length(); ++i) {
            x += drawGlyph(g, text.charAt(i), x, y);
        }
        
        return x - startX;
    }
    
    public static int loadFont(String fileName) {
        return loadFontInternal(fileName, null);
    }
    
    private static int loadFontInternal(String fileName, Image image) {
        int slot;
        
        // Fills the first free slot, one with no glyph table, and returns its index. Returns -1
        // when both slots are used or when the image, the .dat data or its decoding fails. On
        // success fontIndex stays on the new slot, making it the current font.
        for (slot = 0; slot < 2; ++slot) {
            if (glyphTables[slot] == null) {
                break;
            }
        }
        
        if (slot == 2) {
            return -1;
        } else {
            // fontIndex is switched before loading and switched back to the previous font on
            // failure.
            byte previousIndex = fontIndex;
            fontIndex = (byte) slot;
            fontImages[fontIndex] = image;
            
            if (image == null
                    && (fontImages[fontIndex] = loadImage(fileName)) == null) {
                fontIndex = previousIndex;
                return -1;
            }
            
            byte[] fontData = null;
            // The data file sits beside the image with its extension replaced, so "font.png" reads
            // "font.dat"; the name must contain a dot.
            String dataPath = fileName.substring(0,
                                                 fileName.lastIndexOf('.')).concat(".dat");
            
            if ((fontData = readResource(dataPath)) == null) {
                fontImages[fontIndex] = null;
                fontIndex = previousIndex;
                return -1;
            } else {
                String fontText;
                
                if ((fontText = decodeUtf(fontData)) == null) {
                    fontImages[fontIndex] = null;
                    fontIndex = previousIndex;
                    return -1;
                } else {
                    if (glyphTables[fontIndex] == null) {
                        glyphTables[fontIndex] = new Hashtable();
                    } else {
                        glyphTables[fontIndex].clear();
                    }
                    
                    StringBuffer buffer = new StringBuffer();
                    int offset = 0;
                    // Six header lines follow in fixed order, each trimmed and parsed as a byte:
                    // line height, glyph x offset, extra advance, ascent, descent and the advance
                    // for unknown characters. A malformed number throws NumberFormatException.
                    offset = readLine(buffer, fontText, offset);
                    lineHeight[fontIndex] = Byte.parseByte(buffer
                                                           .toString().trim());
                    offset = readLine(buffer, fontText, offset);
                    glyphOffsetX[fontIndex] = Byte.parseByte(buffer
                                                             .toString().trim());
                    offset = readLine(buffer, fontText, offset);
                    glyphAdvance[fontIndex] = Byte.parseByte(buffer
                                                             .toString().trim());
                    offset = readLine(buffer, fontText, offset);
                    ascent[fontIndex] = Byte.parseByte(buffer.toString()
                                                       .trim());
                    offset = readLine(buffer, fontText, offset);
                    descent[fontIndex] = Byte.parseByte(buffer.toString()
                                                        .trim());
                    offset = readLine(buffer, fontText, offset);
                    defaultAdvance[fontIndex] = Byte.parseByte(buffer
                                                               .toString().trim());
                    int srcX = 0;
                    int srcY = 0;
                    
                    // Each remaining line is "width:characters", and every character after the
                    // colon maps to the same glyph cell. Lines without a colon are skipped. Cells
                    // are taken left to right along the sheet in file order.
                    while (offset < fontText.length()) {
                        offset = readLine(buffer, fontText, offset);
                        String lineData;
                        int colonPos;
                        
                        if ((colonPos = (lineData = buffer.toString()
                                         .trim()).indexOf(':')) < 0) {
                            continue;
                        }
                        
                        int charWidth = Integer.parseInt(lineData.substring(
                                                                        0, colonPos));
                        
                        // A cell that would cross the right edge starts a new row lineHeight
                        // lower. On a 100-pixel sheet with lineHeight 12, srcX 95 and width 8 move
                        // to srcX 0, srcY 12.
                        if (srcX + charWidth > fontImages[fontIndex]
                                .getWidth()) {
                            srcX = 0;
                            srcY += lineHeight[fontIndex];
                        }
                        
                        // Width keeps 8 bits and sheet coordinates 12 bits each, so widths above
                        // 255 or positions above 4095 do not survive the packing.
                        int glyphData = (charWidth & 255) << 24
                                        | (srcX & 4095) << 12 | srcY & 4095;
                        ++colonPos;
                        
                        while (colonPos < lineData.length()) {
                            glyphTables[fontIndex].put(
                                    new Character(lineData
                                                  .charAt(colonPos)), new Integer(
                                                                          glyphData));
                            ++colonPos;
                        }
                        
                        srcX += charWidth;
                        
                        // A cell ending exactly at the edge leaves srcX equal to the sheet width,
                        // and the next cell then wraps through the check above.
                        if (srcX > fontImages[fontIndex].getWidth()) {
                            srcX = 0;
                            srcY += lineHeight[fontIndex];
                        }
                    }
                    
                    buffer.setLength(0);
                    collectGarbage();
                    return fontIndex;
                }
            }
        }
    }
}
