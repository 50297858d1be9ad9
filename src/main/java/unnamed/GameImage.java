package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class in three roles: the model of a screen (every menu and dialog), a drawing surface over
 * an lcdui Graphics, and a font. Its statics read resources and PNG chunks.
 */
public final class GameImage {
    // attributes: [0] type, [1] screen id, [2] selected item, [3] left and [4] right soft key
    // targets, [5] timeout and [6] tick interval in ms (-1 is off).
    private final int[] attributes = new int[7];
    private char[][] bodyText;
    private char[][] titleText;
    private Object data;
    private char[] leftSoftKey;
    private char[] rightSoftKey;
    private char[][][] itemTexts = new char[0][][];
    private int[] itemValues = new int[0];
    private int[] targets = new int[0];
    private Graphics graphics;
    private Font font;

    public GameImage() {
    }

    public GameImage(Graphics graphics) {
        this.graphics = graphics;
    }

    public GameImage(Font font) {
        this.font = font;
    }

    public final int[] getAttributes() {
        return this.attributes;
    }

    public final int getType() {
        return this.attributes[0];
    }

    public final void setType(int type) {
        this.attributes[0] = type;
    }

    public final int getScreenId() {
        return this.attributes[1];
    }

    public final void setScreenId(int id) {
        this.attributes[1] = id;
    }

    public final int getTimeout() {
        return this.attributes[5];
    }

    public final void setTimeout(int timeout) {
        this.attributes[5] = timeout;
    }

    public final int getTickInterval() {
        return this.attributes[6];
    }

    public final void setTickInterval(int interval) {
        this.attributes[6] = interval;
    }

    /**
     * Starts the selection over at the first item.
     */
    public final void refresh() {
        this.attributes[2] = 0;
    }

    public final char[][] getBodyText() {
        return this.bodyText;
    }

    public final void setBodyText(char[][] lines) {
        this.bodyText = lines;
    }

    public final void setTitleText(char[][] lines) {
        this.titleText = lines;
    }

    public final void setData(Object data) {
        this.data = data;
    }

    public final void setLeftSoftKey(char[] label, int target) {
        this.leftSoftKey = label;
        this.attributes[3] = target;
    }

    public final void setRightSoftKey(char[] label, int target) {
        this.rightSoftKey = label;
        this.attributes[4] = target;
    }

    public final char[] getLeftSoftKey() {
        return this.leftSoftKey;
    }

    public final char[] getRightSoftKey() {
        return this.rightSoftKey;
    }

    /**
     * The target of the soft key with this label; -3, no action, when neither key has it.
     */
    public final int getSoftKeyTarget(char[] label) {
        if (label != null && label == this.leftSoftKey) {
            return this.attributes[3];
        }
        if (label != null && label == this.rightSoftKey) {
            return this.attributes[4];
        }
        return -3;
    }

    public final void setItemCount(int count) {
        this.itemTexts = new char[count][][];
        this.itemValues = new int[count];
        this.targets = new int[count];
    }

    public final void setItem(int index, char[][] lines, int value) {
        this.itemTexts[index] = lines;
        this.itemValues[index] = value;
    }

    public final void setItemTarget(int index, int target) {
        this.targets[index] = target;
    }

    public final char[][][] getItemTexts() {
        return this.itemTexts;
    }

    public final int[] getItemValues() {
        return this.itemValues;
    }

    public final int[] getTargets() {
        return this.targets;
    }

    public final int getSelectedIndex() {
        return this.attributes[2];
    }

    public final void setSelectedIndex(int index) {
        this.attributes[2] = index;
    }

    // The selection wraps around at both ends of the list.
    public final void selectNext() {
        if (this.targets.length > 0) {
            this.attributes[2] = (this.attributes[2] + 1) % this.targets.length;
        }
    }

    public final void selectPrevious() {
        if (this.targets.length > 0) {
            this.attributes[2] = (this.attributes[2] + this.targets.length - 1) % this.targets.length;
        }
    }

    public final void setColor(int rgb) {
        this.graphics.setColor(rgb);
    }

    public final void fillRect(int x, int y, int width, int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    public final void drawRect(int x, int y, int width, int height) {
        this.graphics.drawRect(x, y, width, height);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public final void setClip(int x, int y, int width, int height) {
        this.graphics.setClip(x, y, width, height);
    }

    public final void drawImage(Image image, int x, int y) {
        this.graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final int getFontHeight() {
        return this.font.getHeight();
    }

    public final int charsWidth(char[] chars, int offset, int length) {
        return this.font.charsWidth(chars, offset, length);
    }

    public final void drawChars(GameImage target, char[] chars, int offset, int length, int x, int y, int anchor) {
        target.graphics.setFont(this.font);
        target.graphics.drawChars(chars, offset, length, x, y, anchor);
    }

    /**
     * The bytes of a resource of the MIDlet's jar, or null when there is none.
     */
    public static byte[] readResource(String path) {
        InputStream in = GameImage.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            return readData(in);
        } finally {
            try {
                in.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads the stream to its end; null if reading fails.
     */
    public static byte[] readData(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } catch (Exception ex) {
            return null;
        }
        return out.toByteArray();
    }

    /**
     * The offset of the length field of the first chunk of this type at or after from, or -1.
     */
    public static int findChunk(byte[] data, int from, int type) {
        for (int at = from; at + 8 <= data.length; at += 12 + readChunkSize(data, at)) {
            if (readInt(data, at + 4) == type) {
                return at;
            }
            if (readChunkSize(data, at) < 0) {
                break;
            }
        }
        return -1;
    }

    public static int readChunkSize(byte[] data, int at) {
        return readInt(data, at);
    }

    // Four bytes big-endian, so an RGB triple lands in the top 24 bits.
    public static int readInt(byte[] data, int at) {
        return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | data[at + 3] & 0xff;
    }

    /**
     * The CRC-32 that PNG keeps after a chunk, over the bytes from from up to to (type and data).
     */
    public static int chunkCrc(byte[] data, int from, int to) {
        int crc = -1;
        for (int i = from; i < to; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1));
            }
        }
        return ~crc;
    }

    public static void writeInt(int value, byte[] data, int at) {
        data[at] = (byte) (value >> 24);
        data[at + 1] = (byte) (value >> 16);
        data[at + 2] = (byte) (value >> 8);
        data[at + 3] = (byte) value;
    }

    /**
     * Whether the PNG that starts at offset has a tRNS chunk.
     */
    public static boolean hasTransparency(byte[] data, int offset) {
        return findChunk(data, offset + 8, 1951551059) != -1;
    }
}
