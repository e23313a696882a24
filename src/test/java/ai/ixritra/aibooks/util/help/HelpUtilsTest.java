/*
 * Runs one two-step help journey three times on the same spotlight view and checks its visibility
 * after taps. Across the runs, a step that has already been shown is not shown again when the
 * journey restarts.
 */
package ai.ixritra.aibooks.util.help;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import ai.ixritra.aibooks.view.SpotLightView;

/** A help journey shows its steps one tap at a time, and each step only once. */
@RunWith(RobolectricTestRunner.class)
public class HelpUtilsTest {
    @Test
    public void eachStepIsShownOnceAcrossJourneys() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        SpotLightView spotlight = new SpotLightView(activity, null);
        View first = new View(activity);
        View second = new View(activity);
        root.addView(first);
        root.addView(second);
        // Added last, so the spotlight is drawn above both target views.
        root.addView(spotlight);
        activity.setContentView(root);
        List<HelpJourneyItem> steps = Arrays.asList(new HelpJourneyItem(first, "First", "test_first"), new HelpJourneyItem(second, "Second", "test_second"));

        HelpUtils.startHelpJourney(activity, steps, spotlight);
        spotlight.performClick();
        // After one tap the journey has moved on to its second step, so the spotlight stays up.
        assertEquals(View.VISIBLE, spotlight.getVisibility());

        HelpUtils.startHelpJourney(activity, steps, spotlight);
        spotlight.performClick();
        // The second run does not start again at the first step, so a single tap ends it.
        assertEquals(View.GONE, spotlight.getVisibility());

        HelpUtils.startHelpJourney(activity, steps, spotlight);
        // Both steps have now been shown, so starting the journey again shows nothing.
        assertEquals(View.GONE, spotlight.getVisibility());
    }
}
