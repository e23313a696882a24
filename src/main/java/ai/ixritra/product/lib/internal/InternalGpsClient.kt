/*
 * Builds the cover Surface for a product from the cover Theme. It replaces the superclass default
 * whenever that theme has a non-empty id. State stored beforehand through updateGpsCoverSize and
 * the set/update methods steers how createCoverSurface sizes the cover template, places each theme
 * element and picks its source. That state covers the cover, spine and bleed sizes, the local-JSON
 * switch, per-key target rects, the asset name, folder key, background colour and element type.
 * Matched theme elements get a normalized target and possibly a Source, then go on the surface as
 * photos, backgrounds and, only for IMAGE element type, text. getCoverImageSource supplies photo
 * sources with a crop; all fields persist on the object between calls.
 */
package ai.ixritra.product.lib.internal

import ai.ixritra.product.lib.theme.internal.Box
import ai.ixritra.product.lib.theme.internal.InternalThemeEngine
import ai.ixritra.product.lib.theme.internal.PageRange
import ai.ixritra.product.lib.theme.internal.Parse
import ai.ixritra.product.lib.theme.internal.Theme
import ai.ixritra.product.lib.theme.internal.Rect as ThemeRect

import android.content.Context
import android.graphics.RectF

import com.dranoto.common.media.utils.MediaUtils
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra
import com.dranoto.v2.ixritra.CoverLayoutEngine
import com.dranoto.v2.ixritra.Log
import com.dranoto.v3.gps.GpsClient
import com.dranoto.v3.gps.model.Element
import com.dranoto.v3.gps.model.Product
import com.dranoto.v3.gps.model.Rect
import com.dranoto.v3.gps.model.Source
import com.dranoto.v3.gps.model.Surface
import com.dranoto.v3.gps.model.Template
import com.dranoto.v3.ixritra.JsonEngine

internal object InternalGpsClient : GpsClient() {

    private val TAG = InternalGpsClient::class.java.canonicalName

    /**
     * Full cover template size, read only by the BACKGROUND_IMAGE target math; the height is used
     * only in the branch without a default extra area, as the divisor of the template's aspect
     * ratio.
     */
    private var coverTemplateWidth = 0f
    private var coverTemplateHeight = 0f
    /**
     * Spine title top edge in the same units as coverHeight; when positive, the spine title's
     * target top becomes spineTop / coverHeight.
     */
    private var spineTop : Float = 0F
    private var coverWidth = 0f  //the size of one cover, not the entire template width.
    private var coverHeight = 0f //the size of one cover, not the entire template height.
    /**
     * Spine width, counted once between the two covers in every width sum such as coverWidth +
     * coverSpine + coverWidth.
     */
    private var coverSpine = 0f
    private var defaultCoverHeight = 0F //the client's default cover height
    private var defaultExtra = 0f //the client's extra area (bleed)
    /**
     * Only its sign matters here: any positive value raises cover photo elements to zIndex 100.
     */
    private var zIndex = 0
    /**
     * Bleed per side, placed around the covers in the background target and passed as the bleed of
     * the resized cover Template.
     */
    private var coverBleed = Rect()
    /**
     * Derived in updateGpsCoverSize and never set directly; it pushes the left edge of the front
     * zone rect to the right.
     */
    private var pinning: Float = 0F
    /**
     * Added to both the left and right edge of the background target in the bleed branch only,
     * which shifts it sideways without resizing it.
     */
    private var leftOffset: Float = 0F
    /**
     * When true, the cover id, the background asset name and the element targets come from
     * metadata, downloadAssetName and mapCoverTargetRect.
     */
    private var localTargetFromJSON = false
    /**
     * Zero means unset; any other value replaces the theme's cover background colour at the end of
     * createCoverSurface.
     */
    private var coverBackgroundColor = 0
    /**
     * Asset name for the background source in DOWNLOAD or local-JSON mode; every other mode uses
     * the literal coverElement1.
     */
    private var downloadAssetName = "coverElement1"
    /**
     * Copied onto the background source only in local-JSON mode with a non-empty target map.
     */
    private var folderKey:String? = null
    /**
     * Keys read are coverElement1, title1, subtitle1, spine1 and photo1. An empty map turns off
     * every override and inclusion check based on it.
     */
    private var mapCoverTargetRect: Map<String, Rect> = HashMap()
    /**
     * Type given to background elements once a cover size is known; any value other than IMAGE
     * also keeps text elements off the surface.
     */
    private var coverElementType = Element.Type.IMAGE

    /**
     * Falls back to the superclass only when the cover theme id is empty. Otherwise it rewrites
     * the product's cover template and cover id, and for THEME backgrounds the page and spread
     * backgrounds, then returns a new COVER surface. Each element's target passes through up to
     * four stages in order: base placement, background extra/bleed rect, spine top shift and
     * local-JSON map override, so a later stage wins. Most stages catch and print their own
     * exceptions, which leaves the element with the target it had before that stage.
     */
    override fun createCoverSurface(context: Context?, ixriTra: IxriTra?, product: Product?, localTest: Boolean): Surface {

        // With no ixriTra this gives 0 pages and lastPage -1. The cover is addressed as the
        // single-page range at the last page index.
        var numberOfPages = ixriTra?.numberOfPages?.toInt() ?: 0
        val lastPage = numberOfPages - 1

        Log.i(TAG, "createCoverSurface numberOfPages = $lastPage")

        // The !! throws when context, ixriTra or coverTemplate is null, so ixriTra is non-null
        // for the rest of this method.
        var coverTheme: Theme = InternalThemeEngine.get(context!!, ixriTra?.coverTemplate!!, ixriTra?.productId, localTargetFromJSON)
        Log.i(TAG, "createCoverSurface > theme.id = ${coverTheme}.id")
        // Checked before product!! below, so a null product reaches the superclass untouched on
        // this path.
        if (coverTheme.id.count() == 0) {
            // cover theme is empty, so return superclass's processing
            return super.createCoverSurface(context, ixriTra, product, localTest)
        }
        // Theme-engine template for the single last-page range; it is replaced next when a cover
        // size is known.
        product!!.targetTemplate["cover"] = InternalThemeEngine.get(context, PageRange(lastPage, lastPage), ixriTra?.productId)

        // Width is two covers plus the spine, each truncated on its own: 220.6 and 10.9 give 220 *
        // 2 + 10 = 450. If building the Template throws, the theme-engine template stays in place.
        if (coverWidth > 0 && coverHeight > 0) {
            try {
                android.util.Log.i(TAG, "createCoverSurface: coverWidth: $coverWidth, coverHeight: $coverHeight")
                product.targetTemplate["cover"] = Template(
                    coverWidth.toInt() * 2 + coverSpine.toInt(),
                    coverHeight.toInt(),
                    coverBleed
                )
            } catch (ignored: Throwable) {
                ignored.printStackTrace()
            }
        }
        val surface = Surface()
        surface.surfaceIndex = "1"
        surface.type = Surface.Type.COVER
        // metadata supplies the gpsId for DOWNLOAD and local-JSON covers and the coverPhotoRatio
        // that is parsed for cover photo placement.
        val metadata = CoverLayoutEngine.getCoverLayout(context, ixriTra?.coverTemplate)
        // The theme gpsId is the default. It is replaced in local-JSON mode or, outside it, for
        // DOWNLOAD covers; if getCoverType throws, the theme id stays.
        product.coverId = coverTheme.gpsId

        if (localTargetFromJSON) {
            product.coverId = metadata.gpsId
        } else {
            try {
                if (CoverLayoutEngine.getCoverType(ixriTra?.coverTemplate) == CoverLayoutEngine.COVER_TYPE.DOWNLOAD) {
                    product.coverId = metadata.gpsId
                }
            } catch (ignored: Throwable) {
                ignored.printStackTrace()
            }
        }


        // The ?. skips page or spread templates the product does not hold.
        if (ixriTra?.bookAllPageBackground == CollectionMediaDescriptorDatabase.ColorOption.THEME) {
            product.targetTemplate["page"]?.background = "THEME"
            product.targetTemplate["spread"]?.background = "THEME"

            Log.i(TAG, "createCoverSurface >> bakground = THEME")
        }


        // Only the COVER entry of the theme, filtered to the last-page range, is laid out.
        coverTheme.filtered(listOf(PageRange(lastPage, lastPage)))["COVER"]
            .also{ coverSurface ->
                if (coverSurface.background.isNotEmpty()) {
                    // Theme background colour first; a non-zero coverBackgroundColor replaces it
                    // after all elements are built.
                    surface.backgroundColor = GpsClient.intToColor(coverSurface.background[0].intColor)
                }

                // title, sub title and spine elements, in layout order
                val textElements = arrayListOf<Element>()
                // Cover photos that received a non-null image source.
                val photoElements = arrayListOf<Element>()
                // Background images; in local-JSON mode with a non-empty map they also need a
                // coverElement1 entry.
                val backgroundImages = arrayListOf<Element>()

                // sortedBy puts elements whose first tag index is null ahead of all indexed ones,
                // and ties keep their original order.
                coverSurface.flatElements().sortedBy { it.tag.index.firstOrNull() }.forEach { it ->

                    val element = Element()
                    // Every element starts as IMAGE; only background images may switch to
                    // coverElementType later. An element that matches none of the branches below
                    // still gets a target but is never added to a list, so it is dropped.
                    element.type = Element.Type.IMAGE

                    // source stays null for a title, subtitle or spine when getCoverSource returns
                    // null, and for a cover photo without an image source.
                    var source: Source? = null
                    // Set for front title, front subtitle and cover photo; on a sized cover it
                    // selects the front-zone placement for them.
                    var isFrontCoverElement = false
                    // Branches are tried in this order and the first match wins. The it.parent!!
                    // checks throw, uncaught, for any element that is not a background image and
                    // has no parent.
                    if (it.tag.type.contains("BACKGROUND_IMAGE")) {

                        Log.i(TAG, "createCoverSurface >>> adding coverElement1")


                        // In local-JSON mode with a non-empty map, the background is kept only
                        // when the map has coverElement1; an empty map keeps it.
                        if (localTargetFromJSON) {
                            if (mapCoverTargetRect.size > 0) {
                                val coverTargetRect = mapCoverTargetRect["coverElement1"]

                                android.util.Log.i(TAG, "createCoverSurface: target: $coverTargetRect")

                                if (coverTargetRect != null) {
                                    backgroundImages.add(element)
                                } else {
                                    android.util.Log.i(
                                        TAG,
                                        "createCoverSurface: target is null! no need to add coverElement1 to the layout.json"
                                    )
                                }
                            } else {
                                backgroundImages.add(element)
                            }

                        } else {
                            backgroundImages.add(element)
                        }

                        // downloadAssetName also defaults to coverElement1, so both choices match
                        // until updateDownloadAssetname changes it.
                        if (CoverLayoutEngine.getCoverType(ixriTra?.coverTemplate) == CoverLayoutEngine.COVER_TYPE.DOWNLOAD || localTargetFromJSON) {
                            source = Source.AssetSource(downloadAssetName)

                        } else {
                            source = Source.AssetSource("coverElement1")
                        }

                    } else if (it.parent!!.tag.type.contains("FRONT_COVER") && it.tag.type.contains("TITLE")) {

                        Log.i(TAG, "createCoverSurface FRONT_COVER TITLE: ")

                        // Added before the source is known, so a null source still leaves the
                        // element on the surface, just without a source.
                        textElements.add(element)

                        // getCoverSource is keyed by title here and by sub.title and spine in the
                        // sibling branches; a null result skips the crop below.
                        source = getCoverSource(context, ixriTra, "title")

                        isFrontCoverElement = true
                        source?.run {

                            // A crop from 0,0 to 1,1 keeps the whole source area.
                            val rect = Rect()
                            rect.left = 0.0
                            rect.top = 0.0
                            rect.right = 1.0
                            rect.bottom = 1.0

                            this.crop = rect
                        }
                    } else if (it.parent!!.tag.type.contains("FRONT_COVER") && it.tag.type.contains("SUB_TITLE")) {

                        Log.i(TAG, "createCoverSurface FRONT_COVER SUB_TITLE: ")


                        textElements.add(element)
                        isFrontCoverElement = true
                        source = getCoverSource(context, ixriTra, "sub.title")
                        source?.run {
                            val rect = Rect()
                            rect.left = 0.0
                            rect.top = 0.0
                            rect.right = 1.0
                            rect.bottom = 1.0

                            this.crop = rect
                        }

                    } else if (it.parent!!.tag.type.contains("SPINE") && it.tag.type.contains("TITLE")) {

                        Log.i(TAG, "createCoverSurface SPINE: ")


                        // Same local-JSON inclusion rule as the background, keyed by spine1. The
                        // spine is never marked as a front element, so it never takes the
                        // front-zone placement.
                        if (localTargetFromJSON) {
                            if (mapCoverTargetRect.size > 0) {
                                val coverTargetRect = mapCoverTargetRect["spine1"]

                                android.util.Log.i(TAG, "createCoverSurface: SPINE target: $coverTargetRect")

                                if (coverTargetRect != null) {
                                    textElements.add(element)
                                } else {
                                    android.util.Log.i(
                                        TAG,
                                        "createCoverSurface: target is null! no need to add spine1 to the layout.json"
                                    )
                                }
                            } else {
                                textElements.add(element)
                            }

                        } else {
                            textElements.add(element)
                        }

                        source = getCoverSource(context, ixriTra, "spine")
                        source?.run {
                            val rect = Rect()
                            rect.left = 0.0
                            rect.top = 0.0
                            rect.right = 1.0
                            rect.bottom = 1.0

                            this.crop = rect
                        }

                    } else if (it.tag.type.contains("COVER_IMAGE")) {

                        Log.i(TAG, "createCoverSurface FRONT_COVER COVER_IMAGE: ")

                        Log.i(
                            TAG,
                            "COVER_IMAGE: it.targetRect(): ${it.targetRect().left}, ${it.targetRect().top}, ${it.targetRect().right}, ${it.targetRect().bottom}"
                        )

                        // Every cover-photo path gets its source from getCoverImageSource; the
                        // paths differ only in the rect passed, which matters only when the page
                        // has no stored crop.
                        if (CoverLayoutEngine.getCoverType(ixriTra?.coverTemplate) != CoverLayoutEngine.COVER_TYPE.DOWNLOAD && !localTargetFromJSON) {
                            if (coverWidth > 0 && coverHeight > 0) {
                                val targetRect = ThemeRect()
                                // Front zone left edge as a fraction of the full width. With a 220
                                // x 200 cover and spine 10, pinning is 20 and left = (220 + 10 +
                                // 20) / 450 ≈ 0.556, leaving a 200-wide zone, as wide as the cover
                                // is tall, at the right edge. With pinning 0 the zone starts at
                                // the front cover's edge, 230 / 450 ≈ 0.511.
                                targetRect.left =
                                    (1.0 * coverWidth + coverSpine + pinning) / (coverWidth + coverSpine + coverWidth)
                                targetRect.top = 0.0
                                targetRect.right = 1.0
                                targetRect.bottom = 1.0
                                val imageSource: Source? = getCoverImageSource(
                                    context,
                                    ixriTra, it.tag.index[0],
                                    targetRect,
                                    product
                                )
                                if (imageSource != null) {
                                    // Any positive configured zIndex raises the photo to a fixed
                                    // 100; zero or less leaves the element's default.
                                    if (zIndex > 0) {
                                        element.zIndex = 100
                                    }
                                    photoElements.add(element)
                                    source = imageSource
                                }
                            } else {
                                // Without a cover size, the theme's own target for the element
                                // drives the default crop.
                                val imageSource: Source? = getCoverImageSource(
                                    context,
                                    ixriTra,
                                    it.tag.index[0],
                                    it.targetRect(),
                                    product
                                )

                                if (imageSource != null) {
                                    photoElements.add(element)
                                    source = imageSource
                                }
                            }
                        } else {

                            // DOWNLOAD or local-JSON cover with a cover size: the same front zone
                            // as the non-download path.
                            if (coverWidth > 0 && coverHeight > 0) {
                                var targetRect = ThemeRect()
                                targetRect.left =
                                    (1.0 * coverWidth + coverSpine + pinning) / (coverWidth + coverSpine + coverWidth)
                                targetRect.top = 0.0
                                targetRect.right = 1.0
                                targetRect.bottom = 1.0
                                val imageSource: Source? = getCoverImageSource(
                                    context,
                                    ixriTra,
                                    it.tag.index[0],
                                    targetRect,
                                    product
                                )
                                if (imageSource != null) {
                                    if (zIndex > 0) {
                                        element.zIndex = 100
                                    }
                                    photoElements.add(element)
                                    source = imageSource
                                }
                            } else {

                                // coverPhotoRatio is parsed into a Box whose rectFloat is read as
                                // left, top, right, bottom.
                                val coverPhotoRatio = metadata.coverPhotoRatio
                                val box: Box = Parse(coverPhotoRatio)
                                Log.i(
                                    TAG,
                                    "COVER_IMAGE: coverLayout.coverPhotoRatio: ${metadata.coverPhotoRatio}"
                                )
                                val rect = box.rectFloat
                                val targetRect = ThemeRect()
                                targetRect.left = rect[0].toDouble()
                                targetRect.top = rect[1].toDouble()
                                targetRect.right = rect[2].toDouble()
                                targetRect.bottom = rect[3].toDouble()

                                // The theme element's targetRect is computed with the parsed box
                                // as its argument, and that result drives the default crop.
                                val imageSource: Source? = getCoverImageSource(
                                    context,
                                    ixriTra,
                                    it.tag.index[0],
                                    it.targetRect(targetRect),
                                    product
                                )

                                if (imageSource != null) {
                                    if (zIndex > 0) {
                                        element.zIndex = 100
                                    }
                                    photoElements.add(element)
                                    source = imageSource
                                }
                            }
                        }
                        // Set for every cover photo, even one whose source was null and that was
                        // therefore not added.
                        isFrontCoverElement = true
                    }

                    // && binds tighter than ||, so this branch takes every non-photo element and,
                    // outside DOWNLOAD and local-JSON mode, cover photos too. The two branches
                    // below handle only cover photos in DOWNLOAD or local-JSON mode, split on
                    // whether a cover size is set.
                    if (CoverLayoutEngine.getCoverType(ixriTra?.coverTemplate) != CoverLayoutEngine.COVER_TYPE.DOWNLOAD && !localTargetFromJSON
                        || !it.tag.type.contains("COVER_IMAGE")
                    ) {
                        try {

                            android.util.Log.i(TAG, "createCoverSurface: isFrontCoverElement: $isFrontCoverElement, it.tag.type: ${it.tag.type}")
                            // On a sized cover, a front element's target first copied from the
                            // theme is replaced by the rect targetRectByUpdatedParent returns for
                            // the front zone. If that call throws, the catch leaves the plain
                            // theme target in place.
                            if (coverWidth > 0 && coverHeight > 0 && isFrontCoverElement) {
                                var resizedTargetRect = it.targetRect()
                                val target = Rect()
                                target.left = resizedTargetRect.left
                                target.top = resizedTargetRect.top
                                target.right = resizedTargetRect.right
                                target.bottom = resizedTargetRect.bottom
                                element.target = target

                                var targetRect2 = ThemeRect()
                                targetRect2.left =
                                    (1.0 * coverWidth + coverSpine + pinning) / (coverWidth + coverSpine + coverWidth)
                                targetRect2.top = 0.0
                                targetRect2.right = 1.0
                                targetRect2.bottom = 1.0

                                val updatedRect = it.targetRectByUpdatedParent(
                                    targetRect2
                                )

                                val target1 = Rect()
                                target1.left = updatedRect.left
                                target1.top = updatedRect.top
                                target1.right = updatedRect.right
                                target1.bottom = updatedRect.bottom
                                element.target = target1

                                android.util.Log.i(
                                    TAG,
                                    "createCoverSurface: FRONT_COVER, it.tag.type: ${it.tag.type}, pinning: ${pinning}, parentTargetRect: ${targetRect2.left}, ${targetRect2.top}, ${targetRect2.right}, ${targetRect2.bottom}, targetRectByUpdatedParent: ${updatedRect.left}, ${updatedRect.top}, ${updatedRect.right}, ${updatedRect.bottom}"

                                )

                            } else {

                                // Every other element reaching this branch takes the theme target
                                // unchanged; background and spine targets may still be replaced by
                                // the later steps.
                                val resizedTargetRect = it.targetRect()
                                val target = Rect()
                                target.left = resizedTargetRect.left
                                target.top = resizedTargetRect.top
                                target.right = resizedTargetRect.right
                                target.bottom = resizedTargetRect.bottom
                                element.target = target
                            }

                        } catch (ignored: Exception) {
                            ignored.printStackTrace()
                        }
                    } else if (coverWidth > 0 && coverHeight > 0 && isFrontCoverElement) {
                        try {
                            val coverPhotoRatio = metadata.coverPhotoRatio
                            val box: Box = Parse(coverPhotoRatio)
                            val rect = box.rectFloat
                            val targetRect = ThemeRect()
                            targetRect.left = rect[0].toDouble()
                            targetRect.top = rect[1].toDouble()
                            targetRect.right = rect[2].toDouble()
                            targetRect.bottom = rect[3].toDouble()

                            var assetRect = it.targetRect(targetRect)
                            val target = Rect()
                            target.left = assetRect.left
                            target.top = assetRect.top
                            target.right = assetRect.right
                            target.bottom = assetRect.bottom
                            element.target = target

                            var targetRect2 = ThemeRect()
                            targetRect2.left =
                                (1.0 * coverWidth + coverSpine + pinning) / (coverWidth + coverSpine + coverWidth)
                            targetRect2.top = 0.0
                            targetRect2.right = 1.0
                            targetRect2.bottom = 1.0

                            val updatedRect = it.targetRectByUpdatedParent(
                                targetRect2
                            )
                            val target1 = Rect()
                            target1.left = updatedRect.left
                            target1.top = updatedRect.top
                            target1.right = updatedRect.right
                            target1.bottom = updatedRect.bottom
                            element.target = target1

                            android.util.Log.i(
                                TAG,
                                "createCoverSurface: FRONT_COVER, it.tag.type: ${it.tag.type}, pinning: ${pinning}, parentTargetRect: ${targetRect2.left}, ${targetRect2.top}, ${targetRect2.right}, ${targetRect2.bottom}, targetRectByUpdatedParent: ${updatedRect.left}, ${updatedRect.top}, ${updatedRect.right}, ${updatedRect.bottom}"

                            )
                        } catch (ignored: Throwable) {
                            ignored.printStackTrace()
                        }

                    } else {
                        // Unsized cover photo in DOWNLOAD or local-JSON mode: the target is the
                        // theme rect computed against the parsed coverPhotoRatio box.
                        try {
                            val coverPhotoRatio = metadata.coverPhotoRatio
                            val box: Box = Parse(coverPhotoRatio)
                            val rect = box.rectFloat
                            val targetRect = ThemeRect()
                            targetRect.left = rect[0].toDouble()
                            targetRect.top = rect[1].toDouble()
                            targetRect.right = rect[2].toDouble()
                            targetRect.bottom = rect[3].toDouble()

                            var assetRect = it.targetRect(targetRect)
                            val target = Rect()
                            target.left = assetRect.left
                            target.top = assetRect.top
                            target.right = assetRect.right
                            target.bottom = assetRect.bottom
                            element.target = target

                            Log.i(
                                TAG,
                                "COVER_IMAGE: targetRect: ${assetRect.left}, ${assetRect.top}, ${assetRect.right}, ${assetRect.bottom}"
                            )
                        } catch (ignored: Throwable) {
                            ignored.printStackTrace()
                        }
                    }

                    try {
                        // Background target math runs only after updateGpsCoverSize has set a
                        // positive cover size; otherwise the theme target from above stays. The
                        // default extra area applies only when both defaultCoverHeight and
                        // defaultExtra are positive.
                        if (it.tag.type.contains("BACKGROUND_IMAGE")) {
                            if (coverWidth > 0 && coverHeight > 0) {
                                if (defaultCoverHeight > 0 && defaultExtra > 0) {
                                    // scale the client's default extra area to the current cover height
                                    val resizingRate = coverHeight / defaultCoverHeight
                                    val resizedExtraH = defaultExtra * resizingRate
                                    val resizedExtraRight = defaultExtra * resizingRate
                                    val resizedExtraBottom = defaultExtra * resizingRate

                                    // Example: coverHeight 200, defaultCoverHeight 100,
                                    // defaultExtra 5, coverWidth 220, spine 10 and
                                    // coverTemplateWidth 240 give rate 2, extra 10, coverWidthF
                                    // 460 and extraLeft 480 - 460 = 20. The target becomes -0.044,
                                    // -0.05, 1.022, 1.05, and values outside 0..1 reach past the
                                    // trimmed cover.
                                    val coverWidthF = coverWidth + coverSpine + coverWidth + resizedExtraRight

                                    // All template width left over after covers, spine and right
                                    // extra goes on the left; a scaled template narrower than
                                    // coverWidthF makes this negative and moves the left edge
                                    // inside the cover.
                                    val extraLeft = coverTemplateWidth * resizingRate - coverWidthF

                                    val rect = Rect()
                                    rect.left = -extraLeft / (coverWidth + coverSpine + coverWidth).toDouble()
                                    rect.top = -resizedExtraH / coverHeight.toDouble()
                                    rect.right = (coverWidth + coverSpine + coverWidth + resizedExtraRight) / (coverWidth + coverSpine + coverWidth).toDouble()
                                    rect.bottom = (coverHeight + resizedExtraBottom) / coverHeight.toDouble()

                                    element.target = rect

                                    android.util.Log.i(TAG, "createCoverSurface: coverWidth: $coverWidth, coverHeight: $coverHeight, coverSpine: $coverSpine, defaultCoverHeight: $defaultCoverHeight, defaultExtra: $defaultExtra, coverBleed: ${coverBleed.left}, ${coverBleed.top}, ${coverBleed.right}, ${coverBleed.bottom}")
                                    android.util.Log.i(TAG, "createCoverSurface: resizingRate: $resizingRate, extraLeft: $extraLeft, extraTop: $resizedExtraH, extraRight: $resizedExtraRight, extraBottom: $resizedExtraBottom")
                                    android.util.Log.i(TAG, "createCoverSurface:  element.target: ${element.target.left}, ${element.target.top}, ${element.target.right}, ${element.target.bottom}")

                                } else {
                                    // fit the template to the cover height including bleed
                                    val resizedTemplateWidth =
                                        coverTemplateWidth / coverTemplateHeight * (coverHeight + coverBleed.top + coverBleed.bottom)

                                    val resizedTemplateHeight =
                                        coverHeight + coverBleed.top + coverBleed.bottom

                                    val finalCoverWidth =
                                        coverBleed.left + coverWidth + coverSpine + coverWidth + coverBleed.right
                                    val finalCoverHeight =
                                        coverBleed.top + coverHeight + coverBleed.bottom

                                    // Example: template 500 x 220, cover 220 x 200, spine 10 and
                                    // bleed 10 on each side give a resized template of 500 x 220,
                                    // finalCoverWidth 470 and leftExtra 30. The target is then
                                    // left -(10 + 30) / 450 ≈ -0.089, top -0.05, right 460 / 450 ≈
                                    // 1.022 and bottom 1.05, before leftOffset.
                                    val leftExtra = resizedTemplateWidth - finalCoverWidth

                                    val rect = Rect()
                                    // leftOffset is added after the division, so it is a fraction
                                    // of the two-cover-plus-spine width, not a length in cover
                                    // units.
                                    rect.left = (-(coverBleed.left + leftExtra) / (coverWidth + coverSpine + coverWidth).toDouble()) + leftOffset
                                    rect.top = -coverBleed.top / coverHeight.toDouble()
                                    rect.right = ((coverBleed.right + coverWidth + coverSpine + coverWidth) / (coverWidth + coverSpine + coverWidth).toDouble()) + leftOffset
                                    rect.bottom = (coverBleed.bottom + coverHeight) / coverHeight.toDouble()

                                    element.target = rect

                                    android.util.Log.i(
                                        TAG,
                                        "createCoverSurface: coverTemplateWidth: $coverTemplateWidth, resizedTemplateHeight: $resizedTemplateHeight, coverWidth: $coverWidth, coverHeight: $coverHeight, coverSpine: $coverSpine, coverBleed: ${coverBleed.left}, ${coverBleed.top}, ${coverBleed.right}, ${coverBleed.bottom}"
                                    )

                                    android.util.Log.i(
                                        TAG,
                                        "createCoverSurface: resizedTemplateHeight: $resizedTemplateHeight, resizedTemplateWidth: $resizedTemplateWidth, finalCoverWidth: $finalCoverWidth, finalCoverHeight: $finalCoverHeight, leftExtra: $leftExtra, element.target: ${element.target.left}, ${element.target.top}, ${element.target.right}, ${element.target.bottom}"

                                    )

                                }
                                // A background's type switches to coverElementType only on a sized
                                // cover, in either extra-area branch.
                                element.type = coverElementType
                            }
                        }

                    } catch (ignored: Throwable) {
                        ignored.printStackTrace()
                    }


                    try {
                        if (it.parent != null) {
                            if (it.parent!!.tag.type.contains("SPINE") && it.tag.type.contains(
                                    "TITLE"
                                )
                            ) {
                                // Spine top shift: spineTop 30 on coverHeight 200 gives top 0.15,
                                // while left, right and bottom are kept. In local-JSON mode with a
                                // non-empty map, the spine1 override below still replaces this.
                                if (spineTop > 0) {
                                    val targetTop = spineTop / coverHeight
                                    android.util.Log.i(
                                        TAG,
                                        "createCoverSurface: update SPINE target: before: element.target: ${element.target.left}, ${element.target.top}, ${element.target.right}, ${element.target.bottom}, spineTop: $spineTop, coverHeight: $coverHeight, targetTop: ${targetTop.toDouble()}"
                                    )
                                    val rect = Rect()
                                    rect.left = element.target.left
                                    rect.top = targetTop.toDouble()
                                    rect.right = element.target.right
                                    rect.bottom = element.target.bottom
                                    element.target = rect
                                    android.util.Log.i(
                                        TAG,
                                        "createCoverSurface: update SPINE target: after: element.target: ${element.target.left}, ${element.target.top}, ${element.target.right}, ${element.target.bottom}"
                                    )

                                }
                            }
                        }
                    } catch (ignored: Exception) {
                        ignored.printStackTrace()
                    }

                    try {
                        // Local-JSON overrides run last, so a map entry beats every computed
                        // target. A missing key assigns null as the target, for example for a
                        // cover photo when photo1 is absent.
                        if (localTargetFromJSON) {
                            if (mapCoverTargetRect.size > 0) {
                                android.util.Log.i(
                                    TAG,
                                    "createCoverSurface: >> update value to server's value, size: ${mapCoverTargetRect.size}"
                                )

                                if (it.parent != null) {
                                    if (it.parent!!.tag.type.contains("FRONT_COVER") && it.tag.type.contains(
                                            "TITLE"
                                        )
                                    ) {
                                        element.target = mapCoverTargetRect["title1"]

                                        android.util.Log.i(
                                            TAG,
                                            "createCoverSurface: >> updated title1 target"
                                        )
                                    }
                                    if (it.parent!!.tag.type.contains("FRONT_COVER") && it.tag.type.contains(
                                            "SUB_TITLE"
                                        )
                                    ) {
                                        element.target = mapCoverTargetRect["subtitle1"]

                                        android.util.Log.i(
                                            TAG,
                                            "createCoverSurface: >> updated subtitle1 target"
                                        )
                                    }

                                    if (it.parent!!.tag.type.contains("SPINE") && it.tag.type.contains(
                                            "TITLE"
                                        )
                                    ) {
                                        element.target = mapCoverTargetRect["spine1"]

                                        android.util.Log.i(
                                            TAG,
                                            "createCoverSurface: >> updated spine1 target"
                                        )
                                    }

                                    if (it.tag.type.contains("COVER_IMAGE")) {
                                        element.target = mapCoverTargetRect["photo1"]

                                        android.util.Log.i(
                                            TAG,
                                            "createCoverSurface: >> updated photo1 target"
                                        )
                                    }
                                }

                                // Checked outside the parent test, so a parentless background,
                                // which passed the branch chain above, is still overridden.
                                if (it.tag.type.contains("BACKGROUND_IMAGE")) {
                                    element.target = mapCoverTargetRect["coverElement1"]

                                    android.util.Log.i(
                                        TAG,
                                        "createCoverSurface: >> updated coverElement1 target"
                                    )

                                    if (source != null && folderKey != null)
                                        source.folderKey = folderKey

                                }

                            }
                        }

                    } catch (ignored: Throwable) {
                        ignored.printStackTrace()
                    }


                    // A null source leaves the element's own default source, even though the
                    // element may already be in a list.
                    if (source != null) {
                        element.source = source
                    }
                }


                try {
                    // Applied after the theme colour, so a non-zero setting always wins; an exact
                    // 0 cannot be forced because 0 means unset.
                    if (coverBackgroundColor != 0) {
                        surface.backgroundColor = GpsClient.intToColor(coverBackgroundColor)
                    }
                } catch (ignored: Throwable) {
                    ignored.printStackTrace()
                }


                // Photos first, then backgrounds, then text; within each group the elements keep
                // the sorted theme order.
                surface.elements.addAll(photoElements)
                surface.elements.addAll(backgroundImages)


                android.util.Log.i(TAG, "createCoverSurface: coverElementType: $coverElementType")
                // Text elements are built, sourced and placed in every mode but reach the surface
                // only when coverElementType is IMAGE.
                if (coverElementType == Element.Type.IMAGE) {
                    surface.elements.addAll(textElements)
                }


            }


        // With a non-empty theme id, the product has been modified in place by this point as well.
        return surface
    }

    /**
     * Builds a photo source for the cover page at index and sets its rotation, flip and crop. The
     * crop is the page's preferRect, else its sourceRect, else a centred crop matching the shape
     * of targetRect, and it is clamped to 0..1. Returns null when getSource yields no source.
     */
    private fun getCoverImageSource(
        context: Context?,
        ixriTra: IxriTra?,
        index: Int, targetRect: ThemeRect,
        product: Product?
    ): Source? {

        // The ixriTra!! and context!! below throw on null.
        val page = Pages.queryCoverPage(context, ixriTra?.ixriTraId, index)

        // Last page index is numberOfPages - 1, the same single-page cover range
        // createCoverSurface uses.
        val numberOfPages = ixriTra!!.numberOfPages.toInt()
        val lastPage = numberOfPages - 1

        InternalThemeEngine.get(context!!, PageRange(lastPage, lastPage), ixriTra.productId)

        // also is inline, so the return inside the lambda returns from getCoverImageSource itself;
        // the null return at the end is reached only when source is null.
        getSource(context, page).also { source ->
            if (source != null) {
                // preferRect wins over sourceRect when both exist.
                var rect: Page.Rect? = page.sourceRect
                if (page.preferRect != null) {
                    rect = page.preferRect
                }

                // Rotation and horizontal flip come from the page's userRotation and flip values
                // read through JsonEngine.PageX.
                val cpx = JsonEngine.PageX(page)
                source.rotate = cpx.userRotation
                source.flipHorizontal = cpx.flip

                val element = Element()
                element.type = Element.Type.IMAGE
                element.source = source

                // The size matters only when no stored rect exists; imageSize!! then throws if
                // decoding returned null.
                val imageSize = MediaUtils.decodeImageFileForSize(context, page.filePath)

                if (rect == null) {
                    // center a crop of the target zone's aspect ratio inside the image
                    val mLayoutScale = 2.0f
                    val targetZoneRect = RectF(
                        targetRect.left.toFloat() * mLayoutScale,
                        targetRect.top.toFloat(),
                        targetRect.right.toFloat() * mLayoutScale,
                        targetRect.bottom.toFloat()
                    )
                    // ratio scales the zone up to the largest size that fits inside the image: for
                    // a 4000 x 3000 image and that zone, ratio = min(4000, 3000) = 3000, so w = h
                    // = 3000.
                    val ratio: Float = Math.min(
                        (imageSize!!.width() * 1.0f) / targetZoneRect.width(),
                        (imageSize.height() * 1.0f) / targetZoneRect.height()
                    )
                    val w: Int = Math.min(targetZoneRect.width() * ratio, imageSize.width())
                        .toInt()
                    val h: Int = Math.min(targetZoneRect.height() * ratio, imageSize.height())
                        .toInt()
                    // Dividing the image size by mLayoutScale, which is 2, gives its centre, here
                    // 2000, 1500. The box then spans 500..3500 by 0..3000 and normalizes to 0.125,
                    // 0, 0.875, 1.
                    val newRect = RectF(
                        imageSize.width() / mLayoutScale - (w / 2).toFloat(),
                        imageSize.height() / mLayoutScale - (h / 2).toFloat(),
                        imageSize.width() / mLayoutScale + (w / 2).toFloat(),
                        imageSize.height() / mLayoutScale + (h / 2).toFloat()
                    )

                    newRect.left /= imageSize.width()
                    newRect.top /= imageSize.height()
                    newRect.right /= imageSize.width()
                    newRect.bottom /= imageSize.height()

                    rect = Page.Rect().setLeft(newRect.left)
                        .setTop(newRect.top)
                        .setRight(newRect.right).setBottom(newRect.bottom)
                }

                // Clamping keeps each edge inside the image, whether the rect was stored or
                // computed.
                if (rect != null) {
                    source.crop = Rect(
                        Math.max(0.0, rect.left.toDouble()),
                        Math.max(0.0, rect.top.toDouble()),
                        Math.min(1.0, rect.right.toDouble()),
                        Math.min(1.0, rect.bottom.toDouble())
                    )
                }

                return source
            }
        }

        return null
    }


    /**
     * Stores the cover geometry that createCoverSurface reads. Until this is called with positive
     * coverWidth and coverHeight, every size-dependent branch there is skipped. All sizes share
     * one unit, except leftOffset, which is added to normalized fractions.
     */
    fun updateGpsCoverSize(
        coverTemplateWidth: Float,
        coverTemplateHeight: Float,
        coverWidth: Float, coverHeight: Float,
        coverSpine: Float,
        defaultCoverHeight: Float,
        defaultExtra: Float,
        zIndex: Int,
        spineTop: Float,
        leftOffset: Float,
        coverBleed: Rect
    ) {

        this.coverTemplateWidth = coverTemplateWidth
        this.coverTemplateHeight = coverTemplateHeight
        this.coverWidth = coverWidth
        this.coverHeight = coverHeight
        this.coverSpine = coverSpine
        this.defaultCoverHeight = defaultCoverHeight
        this.defaultExtra = defaultExtra
        this.zIndex = zIndex
        this.spineTop = spineTop
        this.leftOffset = leftOffset
        this.coverBleed = coverBleed

        // pinning is how much wider than tall the cover is, e.g. 220 x 200 gives 20. When the
        // cover is not wider than tall, pinning is 0.
        if (coverWidth > coverHeight) {
            pinning = coverWidth - coverHeight
        } else {
            pinning = 0F
        }
    }

    /**
     * Only the background source in DOWNLOAD or local-JSON mode uses this name.
     */
    fun updateDownloadAssetname(assetName: String) {
        android.util.Log.i(TAG, "updateDownloadAssetname: assetName: $assetName")
        this.downloadAssetName = assetName
    }

    /**
     * Replaces the map as a whole. In local-JSON mode, a non-empty map lacking a key drops the
     * background or spine element, or sets a null target for the other keyed elements.
     */
    fun updateMapCoverTargetRect(mapCoverTargetRect: Map<String, Rect>) {
        this.mapCoverTargetRect = mapCoverTargetRect
    }

    /**
     * Also forwards the flag to InternalTextRender, so text rendering follows the same mode.
     */
    fun setLocalTargetFromJSON(localTargetFromJSON: Boolean) {
        this.localTargetFromJSON = localTargetFromJSON
        InternalTextRender.setLocalTargetFromJSON(localTargetFromJSON)
    }

    /**
     * Passing 0 restores the theme colour on the next cover, since 0 means unset.
     */
    fun setCoverBackgroundColor(coverBackgroundColor: Int) {
        this.coverBackgroundColor = coverBackgroundColor
    }

    /**
     * Once given, the key stays set; nothing here clears it back to null.
     */
    fun setCoverFolderKey(folderKey: String) {
        this.folderKey = folderKey
    }

    /**
     * Any value other than IMAGE also keeps all text elements off the cover surface.
     */
    fun setCoverElementType(coverElementType: Element.Type) {
        this.coverElementType = coverElementType
    }

}
