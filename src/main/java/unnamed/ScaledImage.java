/*
 * Loads palette PNG resources as images enlarged 1.5 times, caching them by path while the cache
 * is enabled. load edits a copy of the palette so translucent entries become exactly 0xff00ff and
 * opaque 0xff00ff entries move off it, fixes the chunk CRC, decodes, gives 0xff00ff pixels alpha 0
 * when hasTransparency says so, then upscales with overlapping 2x2 blocks. create makes a blank
 * enlarged image for drawing through getGraphics.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ScaledImage {

    /**
     * MIDP's Image.getGraphics throws IllegalStateException for immutable images, so this suits
     * create's images, not the createRGBImage results of load.
     */
    public final GameImage getGraphics() {
        return new GameImage(image.getGraphics());
    }
    private static boolean cacheEnabled = true;
    private static Hashtable cache = new Hashtable();
    private static Vector cacheOrder = new Vector();

    public static ScaledImage create(int w, int h) {
        // Each side grows by half, rounded up: 5x4 becomes 8x6.
        Image img = Image.createImage(w + (w + 1 >> 1), h + (h + 1 >> 1));
        Image orig = Image.createImage(w, h);
        return new ScaledImage(img, orig);
    }
    public Image image;
    public final int scaledWidth;
    public final int scaledHeight;

    private ScaledImage(Image img, Image orig) {
        image = img;
        if (orig == null) {
            System.out.println("[debug]: ScaledImage(): original == null");
        }
        // Two thirds of the enlarged size gives back the source size, rounded down: width 8 gives
        // 5, width 6 gives 4.
        scaledWidth = (img.getWidth() << 1) / 3;
        scaledHeight = (img.getHeight() << 1) / 3;
    }

    /**
     * Disabling drops the cache; enabling again afterwards starts with empty tables.
     */
    public static void setCacheEnabled(boolean flag) {
        cacheEnabled = flag;
        if (flag) {
            if (cache == null) {
                cache = new Hashtable();
            }
            if (cacheOrder == null) {
                cacheOrder = new Vector();
            }
        } else {
            cacheOrder = null;
            cache = null;
        }
    }

    public static ScaledImage load(String path) {
        ScaledImage result = null;
        if (cacheEnabled) {
            result = (ScaledImage) cache.get(path);
        }
        if (result == null) {
            byte data[] = GameImage.readResource(path);
            // Edits go to a private copy, leaving the array readResource returned unchanged.
            byte copy[] = new byte[data.length];
            System.arraycopy(data, 0, copy, 0, data.length);
            data = copy;
            // PNG "PLTE" chunk
            int paletteOffset = GameImage.findChunk(data, 8, 1347179589);

            if (paletteOffset != -1) {
                // PNG "tRNS" chunk
                int alphaOffset = GameImage.findChunk(data, 8, 1951551059);
                int alphaCount = 0;
                int paletteSize = 0;
                if (alphaOffset != -1) {
                    alphaCount = GameImage.readChunkSize(data, alphaOffset);
                }
                paletteSize = GameImage.readChunkSize(data, paletteOffset);
                int colorCount = paletteSize / 3;
                // Chunk offsets point at the length field, so data starts 8 bytes on and the CRC
                // follows the data at paletteEnd.
                int entry = paletteOffset + 4 + 4;
                // Without tRNS this is 7, but alphaCount stays 0 so it is never read.
                int alphaStart = alphaOffset + 4 + 4;
                // recolour palette entries according to their alpha
                for (int index = 0; index < colorCount; index++) {
                    int rgb = GameImage.readInt(data, entry);
                    // readInt took four bytes; dropping the last keeps this entry's three.
                    rgb >>>= 8;
                    boolean opaque = true;

                    if (index < alphaCount && (data[alphaStart + index] & 0xff) != 255) {
                        opaque = false;
                    }
                    if (rgb == 0xff00ff) {
                        if (opaque) {
                            // Opaque 0xff00ff entries become bytes -2,0,-2 so the key step below
                            // leaves them visible.
                            data[entry] = -2;
                            data[entry + 1] = 0;
                            data[entry + 2] = -2;
                        }
                    } else if (!opaque) {
                        // Other translucent entries get bytes -1,0,-1, which is 0xff00ff.
                        data[entry] = -1;
                        data[entry + 1] = 0;
                        data[entry + 2] = -1;
                    }
                    entry += 3;
                }

                int paletteEnd = paletteOffset + 4 + 4 + paletteSize;
                // The palette bytes changed, so the CRC over type and data is recomputed.
                GameImage.writeInt(GameImage.chunkCrc(data, paletteOffset + 4, paletteEnd), data, paletteEnd);

                boolean transparent = GameImage.hasTransparency(data, 0);
                Image image = Image.createImage(data, 0, data.length);
                int width = image.getWidth();
                int height = image.getHeight();
                int pixels[] = new int[width * height];
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                if (transparent) {
                    for (int p = 0; p < pixels.length; p++) {
                        if ((pixels[p] & 0xffffff) == 0xff00ff) {
                            // With a zero top byte this has alpha 0, which createRGBImage applies
                            // because transparent is passed as its processAlpha.
                            pixels[p] = 0xff00ff;
                        }
                    }

                }
                int leftIndex = -1;
                int rightIndex = 1;
                int left = 0;
                int right = 0;
                int above = 0;
                int below = 0;
                int center = 0;
                // Neighbour indices advance with index; at image edges a neighbour falls back to
                // the centre pixel, so rightIndex reaching count on the last pixel is never read.
                int count = pixels.length;
                int aboveIndex = -width;
                int belowIndex = width;

                int outWidth = width + (width + 1 >> 1);

                int scaled[] = new int[outWidth * (height + (height + 1 >> 1))];

                // 1.5x upscale: each source pixel writes a 2x2 block that follows matching neighbours
                int index = 0;
                while (index < count) {
                    if (aboveIndex < 0) {
                        above = pixels[index];
                    } else {
                        above = pixels[aboveIndex];
                    }
                    // leftIndex%width == width-1 means it wrapped to the previous row: index 4 at
                    // width 4 has leftIndex 3.
                    if (leftIndex % width == width - 1 || leftIndex < 0) {
                        left = pixels[index];
                    } else {
                        left = pixels[leftIndex];
                    }
                    if (rightIndex % width == 0) {
                        right = pixels[index];
                    } else {
                        right = pixels[rightIndex];
                    }
                    if (belowIndex >= count) {
                        below = pixels[index];
                    } else {
                        below = pixels[belowIndex];
                    }
                    center = pixels[index];
                    int col = index % width;
                    int row = index / width;
                    // Source columns 0,1,2,3 land at 0,1,3,4 and blocks are two wide, so each pair
                    // fills three output columns with the second overwriting the middle one; rows
                    // work alike.
                    int out = col + (col >> 1) + (row + (row >> 1)) * outWidth;
                    try {
                        // When neither opposite pair matches, each quarter takes a neighbour's
                        // colour where the two neighbours beside it agree, e.g. left == above
                        // paints the top-left left; else the block is flat.
                        if (above != below && left != right) {
                            scaled[out] = left == above ? left : center;
                            scaled[out + 1] = above == right ? right : center;
                            scaled[out + outWidth] = left == below ? left : center;
                            scaled[out + outWidth + 1] = below == right ? right : center;
                        } else {
                            scaled[out] = center;
                            scaled[out + 1] = center;
                            scaled[out + outWidth] = center;
                            scaled[out + outWidth + 1] = center;
                        }

                    } catch (ArrayIndexOutOfBoundsException ex) {
                        // writes past the buffer are skipped
                    }

                    index++;
                    aboveIndex++;
                    rightIndex++;
                    belowIndex++;
                    leftIndex++;
                }
                Image scaledImage = Image.createRGBImage(scaled, width + (width + 1 >> 1), height + (height + 1 >> 1), transparent);
                result = new ScaledImage(scaledImage, image);
                // Only palette PNGs are cached, since the else branch throws.
                if (cacheEnabled) {
                    cache.put(path, result);
                }
            } else {
                throw new RuntimeException("Not Implemented yet. No palette!");
            }
        }
        return result;
    }
}
