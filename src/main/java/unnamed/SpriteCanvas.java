/*
 * Wraps a MIDP Graphics for drawing frames, rectangles and text, and keeps a static image cache
 * shared by every canvas. A frame number maps through imageRefs either straight to an image index
 * or to a nine-short sprite record that names an image, a source region, draw offsets and a size.
 * Decoded images sit both in a per-image chain and in one LRU list, and the least recently used
 * ones are evicted while the summed pixel count exceeds cacheLimit. Text uses system Fonts for low
 * font indices and bitmap glyph sheets above them. load must run before other static calls, and
 * attach before drawing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteCanvas
{
    private Image image;
    private Graphics graphics;
    /**
     * Because this is static, the font chosen on one canvas applies to text drawn by every canvas.
     */
    private static int fontIndex;
    public int color;
    public int fillColor;
    public int drawFlags;
    // One chain head per image. Cache entries are Object[6]:
    // [0] previous and [1] next in the LRU list, [2] image, [3] tag,
    // [4] next and [5] previous in the image's chain.
    private static Object[] chainHeads;
    private static int cacheSize;
    /**
     * The limit is in pixels because cacheSize sums width times height, and load replaces this
     * default.
     */
    private static int cacheLimit = 5242880;
    private static int[] resourceIds;
    private static Font[] fonts;
    private static short[] fontLeading;
    private static short[] fontDescent;
    /**
     * A negative value selects a system font; otherwise it is the custom font number, equal to
     * index minus fonts.length.
     */
    private static int customFontIndex = -1;
    private static short[][] glyphTables;
    /**
     * Holds eight shorts per glyph table, used as: [0] the sheet frame, [2] the line height, [3]
     * the spacing, [4] an amount added to [2] for the font height, [5] the width used for missing
     * glyphs, [6] a factor in the sheet's top offset, and [7] the descent used for BASELINE.
     */
    private static short[] glyphMetrics;
    /**
     * Holds two bytes per custom font: its glyph table number and a factor used in its top offset
     * within the sheet.
     */
    private static byte[] glyphTableIndex;
    private static int imageCount;
    /**
     * Holds nine shorts per record: the image index, the source x, y, width and height, the x and
     * y offsets subtracted before drawing, and the frame width and height.
     */
    private static short[] spriteFrames;
    /**
     * Values below imageCount are image indices; larger values are sprite record numbers offset by
     * imageCount.
     */
    private static short[] imageRefs;
    /**
     * These are the LRU sentinels: lruHead[1] is the most recently used entry and lruTail[0] the
     * least, and an empty list links the two sentinels to each other.
     */
    private static Object[] lruHead;
    private static Object[] lruTail;
    private int cacheTag;
    
    public SpriteCanvas() {
        this.cacheTag = -1;
    }
    
    public static void preloadImage(final int frame) {
        loadImageEntry(frame, -1);
    }
    
    private static void loadImageEntry(final int frame, final int tag) {
        getCachedImage(resolveImage(frame), frame, tag);
    }
    
    public static void unloadImage(final int frame) {
        unloadEntry(frame, -2);
    }
    
    private static void unloadEntry(final int frame, final int tag) {
        if (frame < 0) {
            return;
        }
        releaseChain(resolveImage(frame), tag);
    }
    
    public final void drawFrame(final int frame, final int x, final int y, final int anchor) {
        final int imageIndex = resolveImage(frame);
        final short imageRef = imageRefs[frame];
        final Image image = (Image)getCachedImage(imageIndex, frame, this.cacheTag);
        // A negative offset means a whole image, which Graphics draws itself using the caller's
        // anchor.
        final int offset = imageRef - SpriteCanvas.imageCount;
        if (offset < 0) {
            this.graphics.drawImage(image, x, y, anchor);
            return;
        }
        // Regions are drawn with anchor 0, so alignment happens here. For example, HCENTER (1)
        // with x 100, width 40 and x offset 0 gives a left edge of 80.
        final int base = offset * 9;
        final int width = getFrameWidth(frame);
        final int height = getFrameHeight(frame);
        this.graphics.drawRegion(image, SpriteCanvas.spriteFrames[base + 1], SpriteCanvas.spriteFrames[base + 2], SpriteCanvas.spriteFrames[base + 3], SpriteCanvas.spriteFrames[base + 4], 0, alignX(x - SpriteCanvas.spriteFrames[base + 5], width, anchor), alignY(y - SpriteCanvas.spriteFrames[base + 6], height, anchor), 0);
    }
    
    public final void drawSpriteCanvas(final SpriteCanvas source, final int x, final int y, final int anchor) {
        this.graphics.drawImage(source.image, x, y, anchor);
    }
    
    public final int getImageWidth() {
        return this.image.getWidth();
    }
    
    public static int getFrameWidth(final int frame) {
        // Loads the image first, so the lookup below finds it unless it alone is over the cache
        // limit. This may decode the image even when the size comes from the sprite record.
        final int tag = getCachedTag(frame);
        final int ref = SpriteCanvas.imageRefs[frame];
        int size;
        if (ref >= SpriteCanvas.imageCount) {
            size = SpriteCanvas.spriteFrames[(ref - SpriteCanvas.imageCount) * 9 + 7];
        }
        else {
            size = ((Image)getCachedImage(ref, frame, tag)).getWidth();
        }
        return size;
    }
    
    public static int getFrameHeight(final int frame) {
        // Follows the same path as getFrameWidth, but reads record field 8 or the image height.
        final int tag = getCachedTag(frame);
        final int ref = SpriteCanvas.imageRefs[frame];
        int size;
        if (ref >= SpriteCanvas.imageCount) {
            size = SpriteCanvas.spriteFrames[(ref - SpriteCanvas.imageCount) * 9 + 8];
        }
        else {
            size = ((Image)getCachedImage(ref, frame, tag)).getHeight();
        }
        return size;
    }
    
    public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
        this.graphics.setColor(this.color);
        this.graphics.drawLine(x1, y1, x2, y2);
    }
    
    public final void drawText(final String s, final int x, final int y, final int anchor) {
        // Vertical alignment is worked out first, and Graphics gets anchor 0. With the LEFT bit
        // set, x is used as given; otherwise alignX shifts it by the measured width.
        final int resolvedY = resolveY(y, anchor, SpriteCanvas.fontIndex);
        if (SpriteCanvas.customFontIndex < 0) {
            this.graphics.setColor(this.color);
            this.graphics.drawString(s, (anchor & 0x4) != 0x4 ? alignX(x, stringWidth(SpriteCanvas.fontIndex, s), anchor) : x, resolvedY, 0);
            return;
        }
        drawCustomText(s, 0, s.length(), x, resolvedY, anchor);
    }
    
    public final void drawTextRange(final String s, final int offset, final int length, final int x, final int y, final int anchor) {
        // A length of zero or less draws nothing.
        if (length <= 0) {
            return;
        }
        final int resolvedY = resolveY(y, anchor, SpriteCanvas.fontIndex);
        if (SpriteCanvas.customFontIndex < 0) {
            this.graphics.setColor(this.color);
            this.graphics.drawSubstring(s, offset, length, (anchor & 0x4) != 0x4 ? alignX(x, substringWidth(SpriteCanvas.fontIndex, s, offset, length), anchor) : x, resolvedY, 0);
            return;
        }
        drawCustomText(s, offset, length, x, resolvedY, anchor);
    }
    
    public final void drawRect(final int x, final int y, final int width, final int height) {
        // Bit 1 fills and bit 2 outlines, and both can apply. The outline is one pixel smaller
        // because Graphics.drawRect covers width + 1 pixels, so fill and outline cover the same
        // area.
        if ((this.drawFlags & 0x1) != 0x0) {
            this.graphics.setColor(this.fillColor);
            this.graphics.fillRect(x, y, width, height);
        }
        if ((this.drawFlags & 0x2) != 0x0) {
            this.graphics.setColor(this.color);
            this.graphics.drawRect(x, y, width - 1, height - 1);
        }
    }
    
    public final void drawRoundRect(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
        if ((this.drawFlags & 0x1) != 0x0) {
            this.graphics.setColor(this.fillColor);
            this.graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
        if ((this.drawFlags & 0x2) != 0x0) {
            this.graphics.setColor(this.color);
            this.graphics.drawRoundRect(x, y, width - 1, height - 1, arcWidth, arcHeight);
        }
    }
    
    public final void setClip(final int x, final int y, final int width, final int height) {
        this.graphics.setClip(x, y, width, height);
    }
    
    public final void clipRect(final int x, final int y, final int width, final int height) {
        this.graphics.clipRect(x, y, width, height);
    }
    
    public final int getClipX() {
        return this.graphics.getClipX();
    }
    
    public final int getClipY() {
        return this.graphics.getClipY();
    }
    
    public final int getClipWidth() {
        return this.graphics.getClipWidth();
    }
    
    public final int getClipHeight() {
        return this.graphics.getClipHeight();
    }
    
    public final void setFont(final int index) {
        fontIndex = index;
        // Example: with three system fonts, index 4 selects custom font 1 and leaves the Graphics
        // font unchanged.
        SpriteCanvas.customFontIndex = index - SpriteCanvas.fonts.length;
        if (SpriteCanvas.customFontIndex < 0) {
            this.graphics.setFont(SpriteCanvas.fonts[index]);
        }
    }
    
    public final void translate(final int dx, final int dy) {
        this.graphics.translate(dx, dy);
    }
    
    private static int charWidth(final int index, final char c) {
        if (index < SpriteCanvas.fonts.length) {
            return SpriteCanvas.fonts[index].charWidth(c);
        }
        // A glyph's width is the third short of its triple, and characters missing from the table
        // fall back to the table's default width.
        final int fontEntry = (index - SpriteCanvas.fonts.length) * 2;
        final short[] table;
        final int glyph;
        if ((glyph = findGlyph(table = SpriteCanvas.glyphTables[SpriteCanvas.glyphTableIndex[fontEntry]], c)) >= 0) {
            return table[glyph + 2];
        }
        return SpriteCanvas.glyphMetrics[SpriteCanvas.glyphTableIndex[fontEntry] * 8 + 5];
    }
    
    private static int substringWidth(final int font, final String s, final int offset, final int length) {
        if (font < SpriteCanvas.fonts.length) {
            return SpriteCanvas.fonts[font].substringWidth(s, offset, length);
        }
        int total = 0;
        // Spacing is added after every character and one is removed at the end, so widths 5, 6 and
        // 7 with spacing 1 total 20; a length of 0 yields minus the spacing.
        final int glyphSpacing = getGlyphSpacing(font);
        for (int i = offset; i < offset + length; ++i) {
            total += charWidth(font, s.charAt(i)) + glyphSpacing;
        }
        return total - glyphSpacing;
    }
    
    public static final int stringWidth(final int font, final String s) {
        return substringWidth(font, s, 0, s.length());
    }
    
    // Returns the index at which the line starting at start has to be broken to fit maxWidth.
    public static final int findLineBreak(final String s, int start, final int font, final int maxWidth) {
        final int length = s.length();
        boolean inSpace = false;
        boolean seenWord = false;
        boolean pastFirstWord = false;
        int wordStart = start;
        int pos = start;
        int breakPos = start;
        int width = 0;
        // wrapAnywhere sends every character through the whitespace branch as well. Each one then
        // counts as its own word, so the break can fall between any two characters.
        for (boolean wrapAnywhere = ResourceLoader.wrapsEveryChar(); pos != length; ++pos) {
            final char ch;
            // A line end stops the scan, and the break falls at it or at the start of the
            // whitespace run just before it.
            if ((ch = s.charAt(pos)) == '\r' || ch == '\n') {
                if (!inSpace) {
                    breakPos = pos;
                }
                return breakPos;
            }
            int spacing = 0;
            if (font - SpriteCanvas.fonts.length >= 0) {
                spacing = getGlyphSpacing(font);
            }
            width += charWidth(font, ch) + spacing;
            // Codes 32 and below count as whitespace. Once a word has been seen, breakPos stays at
            // the first whitespace of a run, so trailing spaces stay off the line.
            if ((ch & 0xFFFF) <= 32 || wrapAnywhere) {
                if (seenWord) {
                    pastFirstWord = true;
                }
                if (!inSpace || !pastFirstWord) {
                    breakPos = pos;
                }
                inSpace = true;
            }
            if ((ch & 0xFFFF) > 32) {
                if (inSpace) {
                    wordStart = pos;
                }
                if (!pastFirstWord) {
                    breakPos = pos;
                }
                // An overflow after the first word returns the whitespace before the current word.
                // Inside the first word, breakPos has tracked pos, so the word is cut at the first
                // character that does not fit. Example with width 1 per character and maxWidth 4:
                // in "ab cd" the 'd' overflows and the result is 2.
                if (width > maxWidth) {
                    if (pastFirstWord) {
                        pos = wordStart;
                        break;
                    }
                    break;
                }
                else {
                    inSpace = false;
                    seenWord = true;
                }
            }
        }
        // This is reached only after a full scan, so text that fits and does not end in whitespace
        // breaks at its end.
        if (pos == length && !inSpace) {
            breakPos = pos;
        }
        return breakPos;
    }
    
    public static int getFontHeight(final int index) {
        if (index < SpriteCanvas.fonts.length) {
            // System fonts add the stored leading to the Font height.
            return SpriteCanvas.fonts[index].getHeight() + SpriteCanvas.fontLeading[index];
        }
        final int base = glyphTableIndex[(index - SpriteCanvas.fonts.length) * 2] * 8;
        return SpriteCanvas.glyphMetrics[base + 4] + SpriteCanvas.glyphMetrics[base + 2];
    }
    
    private static int resolveImage(final int frame) {
        int ref;
        // Sprite records keep their image index in field 0.
        if ((ref = SpriteCanvas.imageRefs[frame]) >= SpriteCanvas.imageCount) {
            ref = SpriteCanvas.spriteFrames[(ref - SpriteCanvas.imageCount) * 9];
        }
        return ref;
    }
    
    private static int getGlyphSpacing(final int font) {
        return (font - SpriteCanvas.fonts.length >= 0) ? SpriteCanvas.glyphMetrics[glyphTableIndex[(font - SpriteCanvas.fonts.length) * 2] * 8 + 3] : 0;
    }
    
    public final void attach(final Graphics graphics) {
        // Resets the colours, outline-only drawing and the tag for each new Graphics, and drawing
        // calls need this Graphics to have been set.
        this.graphics = graphics;
        this.color = 0;
        this.fillColor = 0;
        this.drawFlags = 2;
        this.cacheTag = -1;
    }
    
    public static void load(final DataInputStream dataInputStream) throws IOException {
        // The stream order is: cache limit, frame refs, image resource ids, sprite records, system
        // fonts (face, style and size bytes, then leading and descent), glyph tables (eight
        // metrics, then their entries), and finally the custom font bytes.
        SpriteCanvas.cacheLimit = dataInputStream.readInt();
        SpriteCanvas.imageRefs = new short[dataInputStream.readUnsignedShort()];
        for (int i = 0; i < SpriteCanvas.imageRefs.length; ++i) {
            SpriteCanvas.imageRefs[i] = dataInputStream.readShort();
        }
        final int slotCount = dataInputStream.readUnsignedShort();
        SpriteCanvas.chainHeads = new Object[slotCount];
        SpriteCanvas.resourceIds = new int[slotCount];
        for (int j = 0; j < slotCount; ++j) {
            SpriteCanvas.chainHeads[j] = new Object[6];
            SpriteCanvas.resourceIds[j] = dataInputStream.readUnsignedShort();
        }
        // The image count equals the number of resource ids, which is also the threshold that
        // separates image indices from record numbers.
        SpriteCanvas.imageCount = slotCount;
        SpriteCanvas.spriteFrames = new short[dataInputStream.readUnsignedShort() * 9];
        for (int k = 0; k < SpriteCanvas.spriteFrames.length; ++k) {
            SpriteCanvas.spriteFrames[k] = dataInputStream.readShort();
        }
        SpriteCanvas.lruHead = new Object[6];
        SpriteCanvas.lruTail = new Object[6];
        // Links the two sentinels of the empty LRU list to each other.
        SpriteCanvas.lruTail[0] = SpriteCanvas.lruHead;
        SpriteCanvas.lruHead[1] = SpriteCanvas.lruTail;
        SpriteCanvas.fonts = new Font[dataInputStream.readUnsignedShort()];
        SpriteCanvas.fontLeading = new short[SpriteCanvas.fonts.length];
        SpriteCanvas.fontDescent = new short[SpriteCanvas.fonts.length];
        for (int l = 0; l < SpriteCanvas.fonts.length; ++l) {
            final byte face = dataInputStream.readByte();
            final byte style = dataInputStream.readByte();
            final byte size = dataInputStream.readByte();
            SpriteCanvas.fonts[l] = Font.getFont(face, style, size);
            SpriteCanvas.fontLeading[l] = dataInputStream.readShort();
            SpriteCanvas.fontDescent[l] = dataInputStream.readShort();
        }
        SpriteCanvas.glyphTables = new short[dataInputStream.readUnsignedShort()][];
        SpriteCanvas.glyphMetrics = new short[SpriteCanvas.glyphTables.length * 8];
        for (int table = 0; table < SpriteCanvas.glyphTables.length; ++table) {
            for (int field = 0; field < 8; ++field) {
                SpriteCanvas.glyphMetrics[table * 8 + field] = dataInputStream.readShort();
            }
            SpriteCanvas.glyphTables[table] = new short[dataInputStream.readUnsignedShort()];
            for (int entry = 0; entry < SpriteCanvas.glyphTables[table].length; ++entry) {
                SpriteCanvas.glyphTables[table][entry] = dataInputStream.readShort();
            }
        }
        SpriteCanvas.glyphTableIndex = new byte[dataInputStream.readUnsignedShort()];
        dataInputStream.readFully(SpriteCanvas.glyphTableIndex);
    }
    
    /**
     * Tag -2 removes every entry of the image, one per pass, while any other tag removes only the
     * first match. Each removal takes the entry out of both lists and subtracts its pixels.
     */
    private static final void releaseChain(final int imageIndex, final int tag) {
        Object[] entry;
        do {
            if ((entry = findEntry(imageIndex, tag)) == null) {
                return;
            }
            unlinkChain(entry);
            unlinkLru(entry);
            untrackSize(entry);
        } while (entry != null && tag == -2);
    }
    
    private static Object getCachedImage(final int imageIndex, final int frame, final int tag) {
        Object[] entry = null;
        Object image = null;
        // The lookup always uses tag -1. A miss, or an entry without an image, triggers a decode;
        // a hit only moves the entry to the front of the LRU list.
        if ((entry = findEntry(imageIndex, -1)) == null || entry[2] == null) {
            image = null;
            try {
                image = decodeImage(imageIndex, frame, true);
            }
            catch (OutOfMemoryError error) {
                // After an OutOfMemoryError, the code evicts the least recently used entry and
                // retries. This repeats until a decode succeeds, or until nothing is left to
                // evict, after which one final attempt is made.
                boolean exhausted;
                do {
                    if (!(exhausted = ((entry = evictOldest()) == null))) {
                        untrackSize(entry);
                    }
                    try {
                        image = decodeImage(imageIndex, frame, true);
                    }
                    catch (Throwable t) {}
                    if (exhausted) {
                        break;
                    }
                } while (image == null);
            }
            catch (Throwable t2) {
                // Any other failure becomes a RuntimeException that names the image index.
                throw new RuntimeException("image " + imageIndex + ": " + t2);
            }
            // The new entry goes to the front of its image chain and the LRU list, and older
            // entries are evicted while the cache is over the limit. If the new entry alone
            // exceeds the limit it is evicted too, yet its image is still returned.
            if (image != null) {
                entry = new Object[6];
                entry[2] = image;
                entry[3] = new Integer(-1);
                linkAfter((Object[])SpriteCanvas.chainHeads[imageIndex], entry);
                linkFirst(entry);
                Object[] evicted;
                while (SpriteCanvas.cacheSize > SpriteCanvas.cacheLimit) {
                    if ((evicted = evictOldest()) == null) {
                        break;
                    }
                    untrackSize(evicted);
                }
            }
        }
        else {
            unlinkLru(entry);
            linkFirst(entry);
        }
        return entry[2];
    }
    
    private static Object decodeImage(final int imageIndex, final int frame, final boolean track) throws Throwable {
        final byte[] data = ResourceLoader.readResource(SpriteCanvas.resourceIds[imageIndex]);
        // Entries already held for this image are released after the bytes are read and before the
        // new decode, so the old copy leaves the cache.
        unloadImage(frame);
        Image decoded;
        if ((decoded = Image.createImage(data, 0, data.length)) != null && track) {
            SpriteCanvas.cacheSize += decoded.getWidth() * decoded.getHeight();
        }
        return decoded;
    }
    
    // Binary search over (char, offset, width) triples.
    private static int findGlyph(final short[] table, final char c) {
        // The triples must be sorted by ascending character, and the result is the index of the
        // matching triple's first short. An empty table gives high -1 and index -3, which the
        // final check turns into -1.
        int low = 0;
        int high = table.length / 3 - 1;
        int mid;
        int index;
        for (index = (mid = high >> 1) * 3; low < high && table[index] != c; index = (mid = (low + high) >> 1) * 3) {
            if (table[index] > c) {
                high = mid - 1;
            }
            else {
                low = mid + 1;
            }
        }
        if (index < 0 || index >= table.length || table[index] != c) {
            return -1;
        }
        return index;
    }
    
    private int drawGlyph(final char c, final int x, final int y) {
        final int fontEntry = SpriteCanvas.customFontIndex * 2;
        final short frame = SpriteCanvas.glyphMetrics[SpriteCanvas.glyphTableIndex[fontEntry] * 8];
        final Image sheet = (Image)getCachedImage(resolveImage(frame), frame, this.cacheTag);
        final short lineHeight = SpriteCanvas.glyphMetrics[SpriteCanvas.glyphTableIndex[fontEntry] * 8 + 2];
        // Multiplies the line height, the font's second byte and metrics [6] to give the y where
        // this font's glyphs start on the sheet.
        final int top = lineHeight * SpriteCanvas.glyphTableIndex[fontEntry + 1] * SpriteCanvas.glyphMetrics[SpriteCanvas.glyphTableIndex[fontEntry] * 8 + 6];
        final short[] table = SpriteCanvas.glyphTables[SpriteCanvas.glyphTableIndex[fontEntry]];
        final int glyphSpacing = getGlyphSpacing(SpriteCanvas.fontIndex);
        final int width = sheet.getWidth();
        final int glyph;
        if (-1 != (glyph = findGlyph(table, c))) {
            final int glyphWidth = table[glyph + 2];
            final short offset = table[glyph + 1];
            // Offsets run row by row across the sheet: with a sheet width of 128, offset 300 is
            // row 2 at x 44.
            final int row = offset / width;
            this.graphics.drawRegion(sheet, (row == 0) ? offset : (offset % width), top + row * lineHeight, glyphWidth, lineHeight, 0, x, y, 0);
            return glyphWidth + glyphSpacing;
        }
        // A missing glyph draws nothing but still advances by the default width plus the spacing.
        return SpriteCanvas.glyphMetrics[SpriteCanvas.glyphTableIndex[fontEntry] * 8 + 5] + glyphSpacing;
    }
    
    private void drawCustomText(final String s, final int offset, final int length, int x, final int y, final int anchor) {
        int advance = 0;
        // x is aligned once from the width of the whole run, then glyphs are placed left to right
        // using the advances they return.
        if ((anchor & 0x4) != 0x4) {
            x = alignX(x, substringWidth(SpriteCanvas.fontIndex, s, offset, length), anchor);
        }
        for (int i = offset; i < length + offset; ++i) {
            advance += this.drawGlyph(s.charAt(i), x + advance, y);
        }
    }
    
    private static int alignX(final int x, final int width, final int anchor) {
        // RIGHT (8) takes precedence over HCENTER (1), and any other anchor, including LEFT,
        // leaves x unchanged.
        if ((anchor & 0x8) == 0x8) {
            return x - width;
        }
        if ((anchor & 0x1) == 0x1) {
            return x - width / 2;
        }
        return x;
    }
    
    private static final int alignY(final int y, final int height, final int anchor) {
        // BOTTOM (32) subtracts the full height, while VCENTER (2) or BASELINE (64) subtracts
        // half: y 50 with height 20 gives 30 or 40.
        if ((anchor & 0x20) == 0x20) {
            return y - height;
        }
        if ((anchor & 0x2) == 0x2 || (anchor & 0x40) == 0x40) {
            return y - height / 2;
        }
        return y;
    }
    
    private static final int resolveY(final int y, final int anchor, final int font) {
        int result;
        // BASELINE only subtracts the font's descent, while every other anchor aligns by the full
        // font height.
        if ((anchor & 0x40) == 0x40) {
            if (font < SpriteCanvas.fonts.length) {
                result = y - SpriteCanvas.fontDescent[font];
            }
            else {
                result = y - SpriteCanvas.glyphMetrics[SpriteCanvas.glyphTableIndex[(font - SpriteCanvas.fonts.length) * 2] * 8 + 7];
            }
        }
        else {
            result = alignY(y, getFontHeight(font), anchor);
        }
        return result;
    }
    
    private static final void linkFirst(final Object[] entry) {
        if (entry == null) {
            return;
        }
        // Inserting right after lruHead keeps the least recently used entry just before lruTail.
        entry[1] = SpriteCanvas.lruHead[1];
        ((Object[])SpriteCanvas.lruHead[1])[0] = entry;
        SpriteCanvas.lruHead[1] = entry;
        entry[0] = SpriteCanvas.lruHead;
    }
    
    private static final void unlinkLru(final Object[] entry) {
        // Splices the entry out of the list but leaves the entry's own links unchanged.
        if (entry == null) {
            return;
        }
        ((Object[])entry[0])[1] = entry[1];
        ((Object[])entry[1])[0] = entry[0];
    }
    
    /**
     * Inserts entry right after head in an image chain (slots 4 and 5).
     */
    private static final void linkAfter(final Object[] head, final Object[] entry) {
        if (entry == null) {
            return;
        }
        entry[4] = ((head[4] != null) ? head[4] : null);
        if (entry[4] != null) {
            ((Object[])entry[4])[5] = entry;
        }
        head[4] = entry;
        entry[5] = head;
    }
    
    private static final void unlinkChain(final Object[] entry) {
        if (entry == null) {
            return;
        }
        final Object[] next = (entry[4] != null) ? (Object[])entry[4] : null;
        final Object[] previous = (Object[])entry[5];
        if (next != null) {
            next[5] = previous;
        }
        // previous is set by linkAfter and is at least the head sentinel, since each chain starts
        // there.
        previous[4] = next;
    }
    
    private static final Object[] evictOldest() {
        final Object[] oldest;
        // The list is empty when lruTail[0] is lruHead. The caller must subtract the evicted
        // entry's pixels itself.
        if ((oldest = (Object[])SpriteCanvas.lruTail[0]) == null || oldest == SpriteCanvas.lruHead) {
            return null;
        }
        unlinkLru(oldest);
        unlinkChain(oldest);
        return oldest;
    }
    
    private static final Object[] findEntry(final int imageIndex, final int tag) {
        Object[] entry;
        // The walk starts at the head sentinel, which never matches because its tag slot is empty.
        // Tag -2 matches any tagged entry.
        if ((entry = (Object[])SpriteCanvas.chainHeads[imageIndex])[4] != null) {
            for (; entry != null; entry = (entry[4] != null) ? (Object[])entry[4] : null) {
                final Object value;
                if ((value = entry[3]) != null && (((Integer)value).intValue() == tag || tag == -2)) {
                    return entry;
                }
            }
        }
        return null;
    }
    
    private static final void untrackSize(final Object[] entry) {
        final Image image = (Image)entry[2];
        SpriteCanvas.cacheSize -= image.getWidth() * image.getHeight();
    }
    
    /**
     * Reads the tag of any entry for the frame's image, defaulting to -1, and loads the image with
     * that tag so the size lookup that follows finds it in the cache.
     */
    private static final int getCachedTag(final int frame) {
        int tag = -1;
        final Object[] entry;
        if ((entry = findEntry(resolveImage(frame), -2)) != null) {
            tag = ((Integer)entry[3]).intValue();
        }
        loadImageEntry(frame, tag);
        return tag;
    }
}
