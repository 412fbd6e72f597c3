package con.antik.azzahirsholawat;

import android.content.Context;
import android.content.res.Configuration;

public class DisplayUtils
{
    /**
     * A large screen is one whose screen-size class is large or more.
     */
    public static boolean isLargeScreen(Context context)
    {
        int size = context.getResources().getConfiguration().screenLayout &
            Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The display's width in pixels.
     */
    public static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
