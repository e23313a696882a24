/*
 * Pairs an optional drawable with a source crop rectangle that defaults to (0,0)-(1,1).
 */
package com.dranoto.asset.ixritra.ui.items

import android.graphics.RectF
import android.graphics.drawable.Drawable

class ImageItem {
    /**
     * 图像
     */
    var drawable: Drawable? = null

    /**
     * 初始图像的源截取范围
     */
    var sourceBounds: RectF = RectF(0.0f, 0.0f, 1.0f, 1.0f)
}
