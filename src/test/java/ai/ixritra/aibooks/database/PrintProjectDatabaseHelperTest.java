/*
 * Checks the print project store on a Robolectric application: projects are saved, then found by
 * book id with product id, and by the print server's book id after an update. Three projects share
 * one book id, which shows which match a lookup returns when several have the same book and
 * product.
 */
package ai.ixritra.aibooks.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrintProjectDatabaseHelperTest {

    /**
     * Creates and saves a project with only the book id and product id set; the test compares
     * looked-up ids against the returned object.
     */
    private static PrintProject saved(Context context, String ixritraId, int productId) {
        PrintProject project = new PrintProject();
        project.setIxritraId(ixritraId);
        project.setProductId(productId);
        PrintProjectDatabaseHelper.saveProject(project, context);
        return project;
    }

    @Test
    public void projectsAreFoundByBookAndProductAndByPrintServerBook() {
        Context context = RuntimeEnvironment.getApplication();
        PrintProject book = saved(context, "book", 1);
        PrintProject calendar = saved(context, "book", 3);
        // A second project for book "book" and product 1, so the lookup below must return this
        // later one rather than the first.
        PrintProject newerBook = saved(context, "book", 1);

        assertEquals(newerBook.getId(), PrintProjectDatabaseHelper.getProjectByIxritraId(context, "book", 1).getId());
        assertEquals(calendar.getId(), PrintProjectDatabaseHelper.getProjectByIxritraId(context, "book", 3).getId());
        assertNull(PrintProjectDatabaseHelper.getProjectByIxritraId(context, "other", 1));

        book.setGpsBookId("gps-7");
        book.setState(PrintProject.State.ADDED_TO_CART);
        // The update stores the server book id and the cart state on the first project, and the
        // lookup by server id below returns both.
        PrintProjectDatabaseHelper.updateProject(book, context);
        PrintProject found = PrintProjectDatabaseHelper.getProjectByGPSBookId(context, "gps-7");
        assertEquals(book.getId(), found.getId());
        assertEquals(PrintProject.State.ADDED_TO_CART, found.getState());
        assertNull(PrintProjectDatabaseHelper.getProjectByGPSBookId(context, "gps-8"));
    }
}
