package con.antik.azzahirsholawat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Lays out a RecyclerView twice the screen's width with two columns asked for. */
    private int columnsOfAViewTwiceTheScreenWide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        activity.setContentView(view, new ViewGroup.LayoutParams(
                2 * DisplayUtils.getScreenWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "large")
    public void picksTheColumnCountNearestTheTargetWidthOnALargeScreen() {
        assertEquals(4, columnsOfAViewTwiceTheScreenWide());
    }

    @Test
    public void keepsTheColumnCountOnANormalScreen() {
        assertEquals(2, columnsOfAViewTwiceTheScreenWide());
    }
}
