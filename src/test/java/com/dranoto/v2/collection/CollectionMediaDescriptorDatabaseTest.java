/*
 * Exercises the collection database helpers against Robolectric's application context: collections
 * with their photo lists, overlap queries by time range and type, photo books linked to a
 * collection, and pages keyed by book id and page index. Each test reads back through the query
 * methods what the insert and update methods wrote, including updates made after the first insert.
 */
package com.dranoto.v2.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collection;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collections;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CollectionMediaDescriptorDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void collectionsKeepTheirPhotosOnceAndFindOverlapsAndBooks() {
        // Collection a spans times 1000 to 2000 and b 5000 to 6000, both of the basic type.
        Collection a = Collections.createNewCollection(context, 1000, 2000, "collection_type_basic");
        a.getMediaList().add(new CollectionMediaDescriptorDatabase.Media(a.getCollectionId(), "/a.jpg"));
        a.getMediaList().add(new CollectionMediaDescriptorDatabase.Media(a.getCollectionId(), "/b.jpg"));
        Collections.insertOrUpdate(context, a);
        CollectionMediaDescriptorDatabase.Medias.insert(context, a.getMediaList());
        // The same list is inserted twice; the count of 2 below shows each photo is kept once per
        // collection.
        CollectionMediaDescriptorDatabase.Medias.insert(context, a.getMediaList());
        Collection b = Collections.createNewCollection(context, 5000, 6000, "collection_type_basic");
        Collections.insertOrUpdate(context, b);

        assertEquals(2, Collections.query(context, a.getCollectionId(), true).getMediaList().size());
        // The range 1500 to 5500 overlaps both collections, and b comes first in the result.
        List<Collection> overlapping = Collections.queryForDuplicate(context, 1500, 5500, "collection_type_basic");
        assertEquals(2, overlapping.size());
        assertEquals(b.getCollectionId(), overlapping.get(0).getCollectionId());
        // 2001 to 4999 falls inside the gap between the two, so nothing overlaps.
        assertEquals(0, Collections.queryForDuplicate(context, 2001, 4999, "collection_type_basic").size());
        // The same range with another type finds nothing, so the type is part of the match.
        assertEquals(0, Collections.queryForDuplicate(context, 1500, 5500, "collection_type_location").size());

        IxriTra book = new IxriTra();
        book.setSourceCollectionId(a.getCollectionId());
        book.setProductId("7");
        // The product id is stored as the string "7", yet getSavedIxriTra below finds the book by
        // the number 7 and not by 8.
        CollectionMediaDescriptorDatabase.PhotoBooks.insertOrUpdate(context, book);
        CollectionMediaDescriptorDatabase.CollectionWithIxriTra stored = Collections.query(context, a.getCollectionId(), true);
        assertEquals(book.getIxriTraId(), stored.getSavedIxriTra(7).getIxriTraId());
        assertNull(stored.getSavedIxriTra(8));
        assertEquals(CollectionMediaDescriptorDatabase.CollectionStatus.NEW, stored.getCurrentStatus());

        // updateTitle writes through to the database, since queryAll returns the new title.
        stored.editor().updateTitle(context, "Trip");
        Collections.delete(context, b.getCollectionId());
        List<Collection> all = Collections.queryAll(context);
        assertEquals(1, all.size());
        assertEquals("Trip", all.get(0).getTitle());

        // the engine saving its copy of the collection again keeps the state the analysis stored
        stored.editor().updateAnalysis(context, CollectionMediaDescriptorDatabase.CollectionStatus.COMPLETED, 100, 1);
        Collections.insertOrUpdate(context, a);
        assertEquals(1, Collections.query(context, a.getCollectionId(), false).getSelectedPhotoCount());
    }

    @Test
    public void pagesGetTheirNewIdAndAreFoundByPageIndex() {
        Page first = new Page();
        first.setIxriTraId("book");
        first.setPageIndex(1L);
        first.setPageType(CollectionMediaDescriptorDatabase.PageType.BOOK);
        first.setSourceRect(new Page.Rect().setLeft(0.1f).setRight(0.9f).setBottom(1f));
        Pages.insertOrUpdate(context, first);
        Page cover = new Page();
        cover.setIxriTraId("book");
        cover.setPageIndex(0L);
        cover.setPageType(CollectionMediaDescriptorDatabase.PageType.COVER);
        cover.setFilePath("/cover.jpg");
        Pages.insertOrUpdate(context, cover);
        // insertOrUpdate sets a new id on the object passed in, different for each page.
        assertNotEquals(0, first.getId());
        assertNotEquals(first.getId(), cover.getId());

        first.setFilter("sepia");
        Pages.insertOrUpdate(context, first);
        // queryAll filters by book id and by the listed page indexes, so only index 1 comes back,
        // with the filter set after the first insert.
        List<Page> pages = Pages.queryAll(context, "book", new int[]{1});
        assertEquals(1, pages.size());
        assertEquals("sepia", pages.get(0).getFilter());
        // The source rect is stored and read back with its right edge exactly 0.9.
        assertEquals(0.9f, pages.get(0).getSourceRect().getRight(), 0f);

        IxriTra book = new IxriTra();
        book.setIxriTraId("book");
        // The cover photo is found through the book id alone, as the file path saved on the COVER
        // page.
        assertEquals("/cover.jpg", book.getBookCoverPhoto(context, 0));
        Pages.delete(context, first.getId());
        // After the delete the same query returns an empty list, not null.
        assertEquals(Arrays.asList(), Pages.queryAll(context, "book", new int[]{1}));
    }
}
