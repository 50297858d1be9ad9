/*
 * Shared static integer tables and constants are built once, when the class initializes. The
 * tables come from decodeInts. Most scalars are whole numbers shifted left by 16, and some are
 * derived from the second entry of scaleTable.
 */
package unnamed;

// Every table literal here is a blank placeholder for the missing data: dots up to the offset,
// then a length of 0, except scaleTable, which holds the two zero entries that the code indexes.
public class Lookup {
  public static int halfScale;
  public static int quarterStep;
  public static int unitFixed;
  public static int[] pitchTable;
  public static int scaleFixed;
  public static int[] sinTable;
  public static int[] rollTable;
  public static int offsetFixed;
  public static int[] ditherTable = decodeInts(48,
      "................................................\0");
  public static int[] cosTable;
  /**
   * Field initializers run in textual order before the static block, so scaleTable is already
   * decoded when the block reads scaleTable[1].
   */
  public static int[] scaleTable = decodeInts(
      24,
      "........................\2\0\0"
      );
  public static int minusFourFixed;
  public static int[] yawTable;
  public static int[] zeroTableC;
  public static int negOffset;
  /**
   * This is the only final field, so the static block must assign it exactly once.
   */
  public static final int mask;
  public static int offsetE;
  public static int[] zeroTable;
  public static int unitBig;
  static {

    // Equals 3 << 16, the same 16-bit shift that scaleFixed uses below.
    unitFixed = 196608;

    scaleFixed = scaleTable[1] << 16;

    halfScale = scaleFixed >> 1;

    int scaleEntry = scaleTable[1];

    // For example, an entry of 2 gives (2 << 16) - 1 = 131071, which sets every bit below
    // scaleFixed, and an entry of 0 gives -1.
    mask = (scaleEntry << 16) - 1;

    // The following local tables are decoded but never kept
    int[][] pairAt39 = new int[][] {
        decodeInts(
            39,
            ".......................................\0"
            ), new int[0]};

    int[][] pairAt5 = new int[][] {
        decodeInts(
            5,
            ".....\0"
            ), new int[0]};

    int[][] pairAt68 = new int[][] {decodeInts(
            68,
            "....................................................................\0"
            ), new int[0]};

    int[][] pairAt54 = new int[][] {
        decodeInts(54,
            "......................................................\0"
            ), new int[0]};

    sinTable = decodeInts(77,
            ".............................................................................\0");

    cosTable = decodeInts(63,
            "...............................................................\0");

    int[][] pairAt14And29 = new int[][] {
        decodeInts(14,
            "..............\0"
            ), decodeInts(
            29,
            ".............................\0"
            )};

    // halfScale is an exact half because scaleFixed is a multiple of 65536, so this equals 2 *
    // scaleFixed.
    quarterStep = 4 * halfScale;

    int fiveHalves = 5 * halfScale;

    int sixHalves = 6 * halfScale;

    int sevenHalves = 7 * halfScale;

    int[] quarterSteps = new int[] {
        quarterStep, fiveHalves, sixHalves, sevenHalves};

    pitchTable = decodeInts(
            87,
            ".......................................................................................\0");

    yawTable = decodeInts(
            82,
            "..................................................................................\0");

    rollTable = decodeInts(
            92,
            "............................................................................................\0");

    // Equals -20 << 16. offsetE holds the same value, and negOffset is -2 << 16.
    offsetFixed = -1310720;

    negOffset = -131072;

    zeroTable = decodeInts(
            0,
            "\0"
            );

    // Equals -4 << 16.
    minusFourFixed = -262144;

    zeroTableC = decodeInts(
            0,
            "\0"
            );

    // Equals 30 << 16.
    unitBig = 1966080;

    offsetE = -1310720;
  }

  // The char at offset holds the length; the values follow it one char each
  public static int[] decodeInts(int offset, String data) {
    // The post-increment reads the length at offset and moves to the first value. Chars are
    // unsigned, so the length and each value lie in 0 to 65535.
    int[] result = new int[data.charAt(offset++)];

    for(int index = 0; index < result.length; ++index) {
      // For example, offset 1 in "x\2\5\7" gives {5, 7}. A string shorter than offset + 1 + length
      // throws an IndexOutOfBoundsException.
      result[index] = data.charAt(offset++);
    }

    return result;
  }
}
