/*
 * Checks ColumnGridLayoutManager and CustomCheckboxPreference inside a plain activity whose
 * content is one FrameLayout. Views are added at fixed pixel sizes and laid out by idling the main
 * looper; at mdpi one dp is one pixel, so the 1080dp width is 1080 pixels.
 */
package com.pelvenor.bnz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The two controls for other screens, on a screen 1080 pixels wide. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class ControlsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout screen = new FrameLayout(activity);

    {
        // Views added to screen are attached to the activity, so they receive real layout passes.
        activity.setContentView(screen);
    }

    private RecyclerView addRecyclerView(Context context, int width) {
        RecyclerView view = new RecyclerView(context);
        screen.addView(view, new ViewGroup.LayoutParams(width, 100));
        return view;
    }

    private void layOut() {
        // Advancing the main looper by 100 ms runs pending layout passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void theSpanCountFollowsTheWidth() {
        RecyclerView laidOut = addRecyclerView(activity, 1600);
        layOut();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        laidOut.setLayoutManager(manager);
        // A view already laid out 1600 pixels wide lets the manager raise its base of 2 to 3 as
        // soon as it is set.
        assertEquals(3, manager.getSpanCount());

        RecyclerView notYet = addRecyclerView(activity, 1600);
        ColumnGridLayoutManager later = new ColumnGridLayoutManager(activity, 2);
        notYet.setLayoutManager(later);
        // Before the view's first layout the count is still the base 2, and it becomes 3 after
        // layout.
        assertEquals(2, later.getSpanCount());
        layOut();
        assertEquals(3, later.getSpanCount());

        screen.removeView(notYet);
        screen.addView(notYet);
        layOut();
        // Detaching and reattaching the view leaves the count at 3.
        assertEquals(3, later.getSpanCount());
    }

    @Test
    public void withTheAdaptiveGridOffTheBaseStays() {
        Context fixedGrid = new ContextWrapper(activity) {
            private final Resources resources = new Resources(activity.getAssets(),
                    activity.getResources().getDisplayMetrics(), activity.getResources().getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    // Reports adaptive_grid as false and passes every other boolean through.
                    return id != R.bool.adaptive_grid && super.getBoolean(id);
                }
            };

            @Override
            public Resources getResources() {
                return resources;
            }
        };
        RecyclerView view = addRecyclerView(fixedGrid, 1600);
        layOut();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        // Only the view is built on the wrapped context; the manager gets the activity, and the
        // count stays at its base 2 despite the 1600-pixel width.
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    public void aLongPreferenceTitleWraps() {
        LinearLayout item = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        item.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A preference title far too long to stand on one line of a narrow screen");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        // Binding clears single-line mode on the android.R.id.title view, so a long title can
        // wrap.
        assertFalse(title.isSingleLine());
    }
}
