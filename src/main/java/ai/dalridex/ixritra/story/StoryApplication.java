package ai.dalridex.ixritra.story;

import android.app.Application;

public class StoryApplication extends Application {
}
