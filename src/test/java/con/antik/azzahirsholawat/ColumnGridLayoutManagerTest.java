/*
 * Checks how many columns ColumnGridLayoutManager settles on after a real layout pass. Each check
 * builds a fresh Activity and RecyclerView, asks for two columns, sets the view's width and reads
 * back the span count. On a large screen the count is expected to follow the width; on a normal
 * screen it stays at two.
 */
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Lays out a RecyclerView of that width with two columns asked for. */
    private int columnsOfAView(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        activity.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // The layout pass is only posted, so the main looper must run before the span count
        // reflects the width.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "large")
    public void picksTheColumnCountNearestTheTargetWidthOnALargeScreen() {
        // A grid twice the screen width on a large screen is expected to grow from the two asked
        // for to four columns.
        assertEquals(4, columnsOfAView(2 * DisplayUtils.getScreenWidth(RuntimeEnvironment.getApplication())));

        // Turned sideways, a grid as wide as the screen gets columns about as wide as upright
        RuntimeEnvironment.setQualifiers("+land");
        // MATCH_PARENT makes the grid exactly the landscape screen's width, and three columns are
        // expected there.
        assertEquals(3, columnsOfAView(ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Test
    public void keepsTheColumnCountOnANormalScreen() {
        // With the default (normal) qualifiers the same doubled width must leave the two columns
        // unchanged.
        assertEquals(2, columnsOfAView(2 * DisplayUtils.getScreenWidth(RuntimeEnvironment.getApplication())));
    }
}
