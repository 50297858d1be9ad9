package unnamed;

// Every table literal here is a blank placeholder for the missing data: dots up to the offset,
// then a length of 0, except baseTable, whose second entry is the drawn size of the placeholder
// gem art (18: a 12x12 image at 1.5x).
public final class Palette extends Lookup {
  public static int baseFixed;
  public static int baseHalf;
  public static int[] baseTable;
  public static int[][] xFrames;
  public static int[][] yFrames;
  public static int[][] wFrames;
  public static int[][] hFrames;
  public static int[] baseSteps;
  public static int baseStep;
  public static int lookupScale;
  public static int lookupHalf;
  public static int spacing;

  static {

    lookupScale = Lookup.scaleTable[1] << 16;

    lookupHalf = lookupScale >> 1;

    xFrames = new int[][] {
        decodeInts(
            12,
            "............\0"
            ),
        decodeInts(39,
            ".......................................\0")
    };

    yFrames = new int[][] {
        decodeInts(3,
            "...\0"
            ),
        decodeInts(57,
            ".........................................................\0")
    };

    wFrames = new int[][] {
        decodeInts(48,
            "................................................\0"
            ),
        decodeInts(21,
            ".....................\0")
    };

    hFrames = new int[][] {
        decodeInts(30,
            "..............................\0"
            ),
        decodeInts(66,
            "..................................................................\0")
    };

    spacing = 4 * lookupHalf;

    // Built but never kept
    int[] spacingSteps = new int[] {spacing, 5 * lookupHalf, 6 * lookupHalf, 7 * lookupHalf};

    baseTable = decodeInts(
        0,
        "\2\0\22"
        );

    baseFixed = baseTable[1] << 16;

    baseHalf = baseFixed >> 1;

    baseStep = 4 * baseHalf;

    int fiveHalves = 5 * baseHalf;

    int sixHalves = 6 * baseHalf;

    int sevenHalves = 7 * baseHalf;

    baseSteps = new int[] {baseStep, fiveHalves, sixHalves, sevenHalves};
  }

  // The char at offset holds the length; the values follow it one char each
  public static int[] decodeInts(int offset, String data) {
    int[] result = new int[data.charAt(offset++)];

    for(int index = 0; index < result.length; ++index) {
      result[index] = data.charAt(offset++);
    }

    return result;
  }
}
