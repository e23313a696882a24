package ai.dalridex.ixritra.utils;

import android.content.Context;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;

/** The print projects of photo books. */
public class PrintProjectUtils {

    /** The id of the book's print project for the selected product, or null when it has none. */
    public static String getProjectId(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        PrintProject project = PrintProjectDatabaseHelper.getProjectByIxritraId(context, ixriTra.getIxriTraId(), ProductUtils.getProductIdForSelectedProduct(context));
        return project != null ? String.valueOf(project.getId()) : null;
    }
}
