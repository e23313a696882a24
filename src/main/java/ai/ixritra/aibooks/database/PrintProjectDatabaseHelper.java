/*
 * Stores print projects and their photos in two SQLite tables, linked by a project's id held in
 * each item's project_id. Every public method is static and reaches the database through db(),
 * which keeps one helper per application context and opens it writable. values() writes a project
 * whole and queryProject() reads one back, always the newest matching row. savePrintItems replaces
 * a project's photo set in one transaction, and getPrintItems reads it back in position order.
 */
package ai.ixritra.aibooks.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The print projects and their photos (print items), kept in SQLite. */
public class PrintProjectDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "print_project.db";
    private static final String T_PROJECT = "print_project";
    private static final String T_ITEM = "print_item";

    /**
     * Shared by every call. db() replaces it whenever a call comes from a different application
     * context.
     */
    private static PrintProjectDatabaseHelper instance;
    private final Context appContext;

    /**
     * Private, so instances come only from db(). The schema version is fixed at 1.
     */
    private PrintProjectDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
        appContext = context;
    }

    /**
     * Synchronized so two threads cannot both build a helper at once. It prefers the application
     * context so the helper does not hold on to an Activity. Contexts are compared by identity.
     */
    private static synchronized SQLiteDatabase db(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != app) {
            instance = new PrintProjectDatabaseHelper(app);
        }
        // Opens or creates the database file, and runs onCreate on first use. It throws if the
        // database cannot be opened.
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // state is stored as the enum's name. There is no foreign key, so items point at their
        // project only by the value of project_id.
        db.execSQL("CREATE TABLE " + T_PROJECT + " (id INTEGER PRIMARY KEY AUTOINCREMENT, product_id INTEGER, ixritra_id TEXT,"
                + " title TEXT, state TEXT, created_time INTEGER, gps_book_id TEXT)");
        // position holds the item's index in the list given to savePrintItems. portrait is stored
        // as 0 or 1.
        db.execSQL("CREATE TABLE " + T_ITEM + " (id INTEGER PRIMARY KEY AUTOINCREMENT, project_id INTEGER, position INTEGER, path TEXT,"
                + " portrait INTEGER, quantity INTEGER)");
    }

    /**
     * Empty, and never called while the version passed to the constructor stays 1. Changing the
     * schema means raising that version and migrating here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Leaves out id, so the same values serve both insert (SQLite assigns the id) and update (the
     * id goes in the where clause). state must be non-null, or name() throws.
     */
    private static ContentValues values(PrintProject project) {
        ContentValues values = new ContentValues();
        values.put("product_id", project.productId);
        values.put("ixritra_id", project.ixritraId);
        values.put("title", project.title);
        values.put("state", project.state.name());
        values.put("created_time", project.createdTime);
        values.put("gps_book_id", project.gpsBookId);
        return values;
    }

    /** Inserts the project and gives it its new id. */
    public static void saveProject(PrintProject project, Context context) {
        // insert returns the new row id, or -1 on failure, and that value becomes the project's
        // id.
        project.id = db(context).insert(T_PROJECT, null, values(project));
    }

    public static void updateProject(PrintProject project, Context context) {
        // Matches on id. A project that was never saved still has id 0, which no AUTOINCREMENT row
        // has, so the update changes nothing.
        db(context).update(T_PROJECT, values(project), "id = ?", new String[]{"" + project.id});
    }

    public static PrintProject getProject(Context context, long id) {
        return queryProject(context, "id = ?", "" + id);
    }

    /**
     * Android's SQLite rejects null bind arguments, so a null gpsBookId throws instead of matching
     * rows.
     */
    public static PrintProject getProjectByGPSBookId(Context context, String gpsBookId) {
        return queryProject(context, "gps_book_id = ?", gpsBookId);
    }

    /** The newest project of the photo book for the product, or null. */
    public static PrintProject getProjectByIxritraId(Context context, String ixritraId, int productId) {
        // productId is bound as text. Because the column has INTEGER affinity, SQLite compares the
        // values as numbers, so "7" matches 7.
        return queryProject(context, "ixritra_id = ? AND product_id = ?", ixritraId, "" + productId);
    }

    private static PrintProject queryProject(Context context, String selection, String... args) {
        // Sorting by id descending with limit 1 returns the most recently inserted match. With no
        // match the method returns null. try-with-resources closes the cursor either way.
        try (Cursor c = db(context).query(T_PROJECT, null, selection, args, null, null, "id DESC", "1")) {
            if (!c.moveToNext()) {
                return null;
            }
            PrintProject project = new PrintProject();
            // getColumnIndexOrThrow throws if a column is missing from the table.
            project.id = c.getLong(c.getColumnIndexOrThrow("id"));
            project.productId = c.getInt(c.getColumnIndexOrThrow("product_id"));
            project.ixritraId = c.getString(c.getColumnIndexOrThrow("ixritra_id"));
            project.title = c.getString(c.getColumnIndexOrThrow("title"));
            // valueOf throws IllegalArgumentException for text that is not a State name, and
            // NullPointerException for a null state.
            project.state = PrintProject.State.valueOf(c.getString(c.getColumnIndexOrThrow("state")));
            project.createdTime = c.getLong(c.getColumnIndexOrThrow("created_time"));
            project.gpsBookId = c.getString(c.getColumnIndexOrThrow("gps_book_id"));
            return project;
        }
    }

    /** The project's photos in their order. */
    public static List<PrintItem> getPrintItems(Context context, long projectId) {
        List<PrintItem> items = new ArrayList<>();
        // Sorted by position ascending. An unknown project, or one with no photos, gives an empty
        // list.
        try (Cursor c = db(context).query(T_ITEM, null, "project_id = ?", new String[]{"" + projectId}, null, null, "position")) {
            while (c.moveToNext()) {
                PrintItem item = new PrintItem(c.getString(c.getColumnIndexOrThrow("path")));
                // Any non-zero stored value reads as portrait.
                item.portrait = c.getInt(c.getColumnIndexOrThrow("portrait")) != 0;
                item.quantity = c.getInt(c.getColumnIndexOrThrow("quantity"));
                items.add(item);
            }
        }
        return items;
    }

    /** Makes the list the project's photos, in its order (photos not in it are dropped). */
    public static void savePrintItems(Context context, long projectId, List<PrintItem> items) {
        SQLiteDatabase db = db(context);
        // The delete and the inserts run in one transaction. If any step throws,
        // setTransactionSuccessful is skipped and endTransaction rolls everything back, so the old
        // items stay.
        db.beginTransaction();
        try {
            // Removes every old row first. An empty list therefore leaves the project with no
            // photos.
            db.delete(T_ITEM, "project_id = ?", new String[]{"" + projectId});
            for (int i = 0; i < items.size(); i++) {
                PrintItem item = items.get(i);
                ContentValues values = new ContentValues();
                values.put("project_id", projectId);
                // Position is the list index, so order survives a round trip: [a, b, c] is stored
                // as 0, 1, 2 and getPrintItems returns a, b, c.
                values.put("position", i);
                values.put("path", item.path);
                values.put("portrait", item.portrait ? 1 : 0);
                values.put("quantity", item.quantity);
                db.insert(T_ITEM, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
