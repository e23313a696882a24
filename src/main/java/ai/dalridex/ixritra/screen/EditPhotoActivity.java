/*
 * Crops the application's current edit page photo inside the cover's photo slot. onCreate reads
 * the page from StoryApplication, places the slot as the view's target bounds within a two-cover
 * spread, and restores the page's stored crop, flip and rotation. Done writes the view's source
 * bounds back to the page as its preferred rect, stores the page and returns RESULT_OK. Cancel
 * finishes without saving. The page must be set on the application before this activity starts.
 */
package ai.dalridex.ixritra.screen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.CoverControlBuilder;
import com.dranoto.asset.ixritra.ui.view.EditPhotoView;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.products.ProductUtils;

/**
 * Crops one cover photo (the application's current edit page) to the cover's photo slot; Done stores the crop.
 * Extra {@code edit_photo_type}: {@code front_cover} or {@code back_cover}.
 */
public class EditPhotoActivity extends AppCompatActivity {
    private EditPhotoView editPhotoView;
    private CollectionMediaDescriptorDatabase.Page page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_photo);
        editPhotoView = findViewById(R.id.editPhotoView);
        page = ((StoryApplication) getApplication()).getCurrentEditPage();
        // With no page or no file path there is nothing to crop, so the activity closes, and the
        // return skips the rest of the setup.
        if (page == null || page.getFilePath() == null) {
            finish();
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(page.getFilePath());
        // the slot in spread units: one unit high, the back cover then the front cover side by side
        float aspect = ProductUtils.getCoverAspectRatioForSelectedProduct(this);
        // The photo rect of the current cover template's cover section, as fractions of one cover:
        // its left and right are scaled by aspect below, and its top and bottom are used as they
        // are.
        RectF slot = CoverControlBuilder.getPhotoRect(TemplateUtil.getCoverSection(this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()));
        // Any extra other than "back_cover", including a missing one, edits the front cover.
        boolean front = !"back_cover".equals(getIntent().getStringExtra("edit_photo_type"));
        // The front cover is on the right in a left-to-right book and on the left in a
        // right-to-left one, and the back cover is the reverse; for example, front and not RTL
        // gives true != false, so true.
        boolean frontOnRight = front != ProductUtils.isRTLBookForSelectedProduct(this);
        float left = frontOnRight ? aspect : 0;
        // Scales the slot's x by the cover width (aspect) and shifts it by the cover's start; for
        // example, with aspect 0.75, front on the right and slot x 0.1 to 0.9, the target runs
        // from 0.825 to 1.425.
        editPhotoView.setTargetBounds(new RectF(left + slot.left * aspect, slot.top, left + slot.right * aspect, slot.bottom));
        CollectionMediaDescriptorDatabase.Page.Rect rect = page.getPreferRect();
        // Without a stored crop, the whole image (0 to 1 each way) is the source.
        editPhotoView.setSourceBounds(rect != null ? new RectF(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom()) : new RectF(0, 0, 1, 1));
        // Reads only the part of the flip string before the first "|"; a null flip means no flip.
        editPhotoView.setFlip(page.getFlip() != null && page.getFlip().split("\\|")[0].equals("true"));
        editPhotoView.setUserRotation(page.getRotate() != null ? Float.parseFloat(page.getRotate()) : 0);
        editPhotoView.setImageBitmap(bitmap);
        editPhotoView.setEnableCropping(true);

        findViewById(R.id.tvEditPhotoDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RectF crop = editPhotoView.getSourceBounds();
                // Stored in the same units onCreate reads back, so the next open starts from this
                // crop.
                page.setPreferRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(crop.left).setTop(crop.top).setRight(crop.right).setBottom(crop.bottom));
                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(EditPhotoActivity.this, page);
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.tvEditPhotoCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
