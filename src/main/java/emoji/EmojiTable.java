/*
 * A static holder only: typeface, groupCount and groups stay null or zero until other code assigns
 * them, and the start test expects 25 groups once they are loaded.
 */
package emoji;

import android.graphics.Typeface;

import brabelio.runsfast.R;

/** The emoji typeface and groups that MyApp loads, and the music played at random during play. */
public class EmojiTable {
    public static Typeface typeface;
    public static int groupCount;
    public static String[][] groups;
    public static final int[] soundIds = {R.raw.liang_zhi_lao_hu, R.raw.wo_you_yi_duan_qing};
}
