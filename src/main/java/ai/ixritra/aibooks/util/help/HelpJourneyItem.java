package ai.ixritra.aibooks.util.help;

import android.view.View;

/** One step of a help journey: the view to point at, what to say about it, and the key it is remembered by. */
public class HelpJourneyItem {
    final View target;
    final String message;
    final String key;

    public HelpJourneyItem(View target, String message, String key) {
        this.target = target;
        this.message = message;
        this.key = key;
    }
}
