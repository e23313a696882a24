package ai.dalridex.ixritra.story;

import android.content.Context;

import com.dranoto.v3.collection.CollectionEngine;

import ai.dalridex.ixritra.R;

/**
 * The app's collection titles (named in assets/CollectionEngineParameters.json): the default book
 * title, and each title key as the string resource of the same name with '_' for '.'.
 */
public class StoryTitleAdapter implements CollectionEngine.CollectionEngineParameters.TitleAdapter {
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.txt_my_book);
    }

    @Override
    public String getTranslatedTitle(Context context, String key) {
        int id = context.getResources().getIdentifier(key.replace('.', '_'), "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
