/*
 * Renders a lock-screen wallpaper with a gradient background and a white rounded card, then
 * applies it to the lock screen only. The card holds a title, a QR code for a given URL and a scan
 * hint. apply and clear both run on one shared single-thread executor, so a render and a clear
 * never overlap and run in call order. Only apply reports back, posting success or failure to the
 * main thread. render does all the drawing, sizing the card and QR as fractions of the screen
 * width.
 */
package ai.talrarix.kiosk

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

/**
 * Lockscreen "passport": a wallpaper with a title, the device QR and a scan
 * hint, set only as the lock-screen wallpaper (FLAG_LOCK; the home wallpaper
 * stays untouched).
 */
object LockPassport {

    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /** Renders and applies the wallpaper; [done] is called on the main thread. */
    fun apply(context: Context, url: String, done: (Boolean) -> Unit) {
        // Only the application context is kept, so the background job holds no reference to an
        // Activity.
        val app = context.applicationContext
        executor.execute {
            // Any failure, while rendering, encoding the QR or setting the wallpaper, yields false
            // instead of propagating.
            val ok = try {
                val bitmap = render(app, url)
                @Suppress("DEPRECATION")
                WallpaperManager.getInstance(app).setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK)
                true
            } catch (t: Exception) {
                false
            }
            main.post { done(ok) }
        }
    }

    /** Removes the lock-screen wallpaper. */
    fun clear(context: Context) {
        val app = context.applicationContext
        executor.execute {
            try {
                @Suppress("DEPRECATION")
                WallpaperManager.getInstance(app).clear(WallpaperManager.FLAG_LOCK)
            } catch (t: Exception) {
                // Best effort: nothing to do if the system refuses.
            }
        }
    }

    private fun render(context: Context, url: String): Bitmap {
        val metrics = context.resources.displayMetrics
        // The canvas is at least 720 px wide and at least twice as tall as it is wide. A 1080×1920
        // screen gives a 1080×2160 bitmap.
        val width = max(metrics.widthPixels, 720)
        val height = max(metrics.heightPixels, width * 2)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Palette: vertical blue gradient background, red title.
        val blue = Color.parseColor("#0D2B5E")
        val brightBlue = Color.parseColor("#0055FF")
        val red = Color.parseColor("#C8102E")

        val w = width.toFloat()
        val h = height.toFloat()

        val bgPaint = Paint().apply {
            shader = LinearGradient(0f, 0f, 0f, h, blue, brightBlue, Shader.TileMode.CLAMP)
        }
        canvas.drawRect(0f, 0f, w, h, bgPaint)

        // For w = 1080: inset is 97.2, cardWidth 885.6, qrSize 690 and pad 70.8. Every size scales
        // with width only.
        val inset = w * 0.09f
        val cardWidth = w - inset * 2f
        val qrSize = (cardWidth * 0.78f).toInt()
        val pad = cardWidth * 0.08f

        val titleText = context.getString(R.string.k_lockqr_title)
        val bodyText = context.getString(R.string.k_lockqr_scan)

        val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = red
            textSize = w * 0.062f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = blue
            textSize = w * 0.045f
        }
        val textWidth = (cardWidth - pad * 2).toInt()
        val title = StaticLayout.Builder
            .obtain(titleText, 0, titleText.length, titlePaint, textWidth)
            .setAlignment(Layout.Alignment.ALIGN_CENTER).build()
        val body = StaticLayout.Builder
            .obtain(bodyText, 0, bodyText.length, bodyPaint, textWidth)
            .setAlignment(Layout.Alignment.ALIGN_CENTER).build()

        // The card height is the sum of its stacked parts: padding, the title, a 0.6×pad gap, the
        // QR, another gap, the body and closing padding.
        val cardHeight = pad + title.height + pad * 0.6f + qrSize + pad * 0.6f + body.height + pad
        // The card starts 12% of the height above the bottom. It is then pushed down to no higher
        // than 40% of the height. The final min wins, so it always keeps at least an inset of
        // space below, even if it must rise above the 40% line.
        var top = h - cardHeight - h * 0.12f
        top = max(h * 0.40f, top)
        top = min(top, h - cardHeight - inset)

        // Rounded white card holding the text and the QR.
        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        val cardRect = RectF(inset, top, w - inset, top + cardHeight)
        canvas.drawRoundRect(cardRect, w * 0.06f, w * 0.06f, cardPaint)

        var y = top + pad
        canvas.save()
        // StaticLayout draws from the origin, so the canvas is shifted to the card's inner left
        // edge and current y. save/restore undoes the shift.
        canvas.translate(inset + pad, y)
        title.draw(canvas)
        canvas.restore()
        y += title.height + pad * 0.6f

        // QR code drawn pixel by pixel into a bitmap.
        val matrix = QRCodeWriter().encode(
            url, BarcodeFormat.QR_CODE, qrSize, qrSize,
            mapOf(EncodeHintType.MARGIN to 1)
        )
        // The matrix is requested at qrSize square with a one-module margin and copied one pixel
        // at a time. RGB_565 is enough because the QR has no transparency.
        val qrBitmap = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.RGB_565)
        val dark = Color.parseColor("#050838")
        for (x in 0 until qrSize) {
            for (py in 0 until qrSize) {
                qrBitmap.setPixel(x, py, if (matrix.get(x, py)) dark else Color.WHITE)
            }
        }
        // Centering on the full width lines the QR up with the middle of the card, because the
        // card's insets are equal on both sides.
        canvas.drawBitmap(qrBitmap, (width - qrSize) / 2f, y, null)
        y += qrSize + pad * 0.6f

        canvas.save()
        canvas.translate(inset + pad, y)
        body.draw(canvas)
        canvas.restore()

        return bitmap
    }
}
