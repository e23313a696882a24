package ai.dalridex.ixritra;

import android.Manifest;

import com.dranoto.v3.ixritra.style.Font;

import java.util.HashMap;
import java.util.Map;

import ai.dalridex.ixritra.screen.EditCoverActivity;
import ai.ixritra.aibooks.screen.ArrangeActivity;

public class Constants {
    /** Runtime permissions the app needs before it reads the photo library. */
    public static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};

    /** The title fonts a book offers; the first is the system default. */
    public enum FontType {
        DEFAULT(new Font.AssetFont("")),
        SERIF_DISPLAY(new Font.AssetFont("fonts/DejaVuSerifDisplay.ttf"));

        private final Font font;

        FontType(Font font) {
            this.font = font;
        }

        public Font getFont() {
            return font;
        }
    }

    /** The order of the editing screens. */
    public static class ScreenJourney {
        /** The screen that follows each screen's Next. */
        public static final Map<Class<?>, Class<?>> NEXT_SCREEN = new HashMap<>();

        static {
            NEXT_SCREEN.put(EditCoverActivity.class, ArrangeActivity.class);
        }
    }
}
