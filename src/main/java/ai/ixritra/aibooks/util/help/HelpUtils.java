package ai.ixritra.aibooks.util.help;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import ai.ixritra.aibooks.view.SpotLightView;

/**
 * Help journeys: each step spotlights a view with a message, once per key. A tap on the spotlight marks the step
 * seen (kept in the preferences {@link #PREF}) and moves to the next step not yet seen.
 */
public class HelpUtils {
    public static final String PREF = "help_journey";

    public static void startHelpJourney(Activity activity, List<HelpJourneyItem> items, SpotLightView spotLightView) {
        if (activity.isFinishing()) {
            return;
        }
        SharedPreferences preferences = activity.getSharedPreferences(PREF, Activity.MODE_PRIVATE);
        List<HelpJourneyItem> steps = new ArrayList<>();
        for (HelpJourneyItem item : items) {
            if (item.target != null && !preferences.getBoolean(item.key, false)) {
                steps.add(item);
            }
        }
        showStep(preferences, steps, 0, spotLightView);
    }

    private static void showStep(SharedPreferences preferences, List<HelpJourneyItem> steps, int index, SpotLightView spotLightView) {
        if (index >= steps.size()) {
            spotLightView.hide();
            return;
        }
        HelpJourneyItem item = steps.get(index);
        spotLightView.show(item.target, item.message, () -> {
            preferences.edit().putBoolean(item.key, true).apply();
            showStep(preferences, steps, index + 1, spotLightView);
        });
    }
}
