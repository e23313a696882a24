package com.dranoto.director.item;

import com.dranoto.mddb.MediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One shot of a story: its photos in order, the director's tags and, once drawn, the path of its page. */
public class DirectorItem {
    private final List<MediaDescriptorDatabase.Media> mediaList;
    private final List<DirectorItemTag> tagList;
    private String layoutPath;

    public DirectorItem(List<MediaDescriptorDatabase.Media> mediaList, DirectorItemTag... tags) {
        this.mediaList = mediaList;
        this.tagList = new ArrayList<>(Arrays.asList(tags));
    }

    public List<MediaDescriptorDatabase.Media> getMediaList() {
        return mediaList;
    }

    public List<DirectorItemTag> getTagList() {
        return tagList;
    }

    public MediaDescriptorDatabase.Media getFirstMedia() {
        return mediaList.get(0);
    }

    public String getLayoutPath() {
        return layoutPath;
    }

    public void setLayoutPath(String layoutPath) {
        this.layoutPath = layoutPath;
    }
}
