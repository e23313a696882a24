/*
 * Draws a view into a bitmap, resizes it against a 512-pixel bound and writes it as PNG or JPEG to
 * captured/<folderName> under the app's files directory, and can later delete such a folder.
 * Saving goes through a new single-thread executor whose only task posts the capture onto the
 * view's own queue after a delay, so the drawing runs where the view runs. Both methods return at
 * once and report failures only as stack traces. The captured root directory is the state they
 * share.
 */
package com.dranoto.asset.ixritra.ui.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import android.view.View
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlin.io.deleteRecursively

class CaptureUtils {
    companion object {
        private const val TAG = "CaptureUtils"

        @JvmStatic
        fun saveBitmapFromView(
            view: View,
            compressFormat: Bitmap.CompressFormat,
            folderName: String,
            fileName: String,
            delayMillis: Long
        ) {
            try {
                val exec = Executors.newSingleThreadExecutor()
                // The executor thread does no drawing itself; it only schedules the runnable on
                // the view after delayMillis.
                exec.execute {
                    view.postDelayed({
                        try {
                            Log.i(TAG, "saveBitmapFromView: compressFormat: $compressFormat, folderName: $folderName, fileName: $fileName")
                            // A view with zero width or height is only logged, and no file is
                            // written.
                            if (view.width > 0 && view.height > 0) {
                                val it = android.graphics.Bitmap.createBitmap(
                                    view.width, view.height, Bitmap.Config.ARGB_8888
                                )
                                val canvas = Canvas(it)

                                // The background is painted first so the view's content lands on
                                // top of it.
                                view.background?.draw(canvas)
                                view.draw(canvas)

                                var resBitmap: Bitmap = it
                                try {
                                    // 输出尺寸默认 512x512，超出时按长边等比缩放到 512
                                    var dstWidth = 512f
                                    var dstHeight = 512f
                                    if (view.width > 512 || view.height > 512) {
                                        if (view.width > view.height) {
                                            dstWidth = 512f
                                            dstHeight = 512 * (view.height * 1.0f) / (view.width * 1.0f)
                                        } else if (view.height > view.width) {
                                            dstHeight = 512f
                                            dstWidth = 512 * (view.width * 1.0f) / (view.height * 1.0f)
                                        } else {
                                            dstWidth = 512f
                                            dstHeight = 512f
                                        }
                                    }
                                    // Scaling uses no filtering; if it throws, the unscaled
                                    // capture is saved instead.
                                    resBitmap = Bitmap.createScaledBitmap(resBitmap, dstWidth.toInt(), dstHeight.toInt(), false)
                                } catch (e: Throwable) {
                                    e.printStackTrace()
                                }

                                // The path is filesDir/captured/folderName, which
                                // deleteCapturedImageFolder removes.
                                val dir = File(view.context.filesDir, "captured")
                                if (!dir.exists()) {
                                    dir.mkdirs()
                                }
                                val parentDir = File(dir, folderName)
                                if (!parentDir.exists()) {
                                    parentDir.mkdirs()
                                }
                                // For example, "a/b:c" becomes "abc"; the package name and an
                                // underscore are then put in front.
                                val fileNameInValid = Regex("[\\\\/:*?\"<>|]").replace(fileName, "") // 删除非法文件字符
                                val fileOutName = view.context.packageName + "_" + fileNameInValid
                                var fileOut = File(parentDir, "${fileOutName}.png")
                                // Every format other than JPEG gets a .png extension.
                                if (compressFormat == Bitmap.CompressFormat.JPEG) {
                                    fileOut = File(parentDir, "${fileOutName}.jpg")
                                }
                                Log.i(TAG, "saveBitmapFromView: fileOut: $fileOut")
                                val fos = FileOutputStream(fileOut)
                                // Quality 90 applies to lossy formats; PNG output ignores it.
                                resBitmap.compress(compressFormat, 90, fos)
                                fos.close()

                                resBitmap.recycle()
                            } else {
                                Log.i(TAG, "saveBitmapFromView: view size is wrong!")
                            }
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }, delayMillis)
                }
                // shutdown still lets the already-queued task run, then ends the thread.
                exec.shutdown()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun deleteCapturedImageFolder(context: Context, folderName: String) {
            try {
                val exec = Executors.newSingleThreadExecutor()
                exec.execute {
                    Log.i(TAG, "deleteCapturedImageFolder: folderName: $folderName")
                    val rootDir = File(context.filesDir, "captured")
                    if (rootDir.exists()) {
                        val subFolder = File(rootDir, folderName)
                        if (subFolder.exists()) {
                            Log.i(TAG, "deleteCapturedImageFolder: remove subFolder: ${subFolder.absolutePath}")
                            subFolder.deleteRecursively()
                        }
                    } else {
                        Log.i(TAG, "deleteCapturedImageFolder: $folderName is not exist!")
                    }
                }
                exec.shutdown()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }
}
