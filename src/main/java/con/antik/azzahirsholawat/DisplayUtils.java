/*
 * Static helpers that read the screen-size class and pixel size of a Context's display.
 */
package con.antik.azzahirsholawat;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DisplayUtils
{
    /**
     * A large screen is one whose screen-size class is large or more.
     */
    public static boolean isLargeScreen(Context context)
    {
        // The mask keeps only the size bits of screenLayout, so both large and extra-large pass
        // the test.
        int size = context.getResources().getConfiguration().screenLayout &
            Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The display's width in pixels when it is held upright: the shorter of its two sides.
     */
    public static int getScreenWidth(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side is the same in either orientation; 1920x1080 and 1080x1920 both give
        // 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
