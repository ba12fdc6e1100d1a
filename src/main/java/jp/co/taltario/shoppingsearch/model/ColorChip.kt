/*
 * Maps a one-letter colour id to a drawable for a colour chip. Ids A to O each load a fixed
 * drawable resource. Y builds an oval gradient swatch from nine colour resources with a stroked
 * outline. Any other id, including the default Z, yields null. The function is marked @JvmStatic
 * so Java callers can call it on the class directly.
 */
package jp.co.taltario.shoppingsearch.model

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build

import androidx.core.content.res.ResourcesCompat

import jp.co.taltario.R

/**
 * ColorChip
 *
 * カラーチップを出力するクラス
 *
 */
class ColorChip {

    /**
     * Holds the only entry point; the class has no state, so getDrawable needs no instance.
     */
    companion object {

        /**
         * カラーIDを元にdrawableを返す
         */
        @JvmStatic
        fun getDrawable(context: Context, id: String = "Z"): Drawable? = when (id) {
            "A" -> {
                // Letters A to O each map to one drawable resource, loaded without a theme.
                // Matching is case-sensitive, so a lower-case a returns null.
                ResourcesCompat.getDrawable(context.resources, R.drawable.color_chip_a, null)
            }
            "B" -> {
                ResourcesCompat.getDrawable(context.resources, R.drawable.color_chip_b, null)
            }
            "C" -> {
                ResourcesCompat.getDrawable(context.resources, R.drawable.color_chip_c, null)
            }
            "D" -> {
                ResourcesCompat.getDrawable(context.resources, R.drawable.color_chip_d, null)
            }
            "E" -> {
                ResourcesCompat.getDrawable(context.resources, R.drawable.color_chip_e, null)
            }
            "F" -> {
                ResourcesCompat.getDrawable(context.resources, R.drawable.color_chip_f, null)
            }
            "G" -> {
                ResourcesCompat.getDrawable(context.resources, R.drawable.color_chip_g, null)
            }
            "H" -> {
                ResourcesCompat.getDrawable(context.resources, R.drawable.color_chip_h, null)
            }
            "I" -> {
                ResourcesCompat.getDrawable(context.resources, R.drawable.color_chip_i, null)
            }
            "J" -> {
                ResourcesCompat.getDrawable(context.resources, R.drawable.color_chip_j, null)
            }
            "K" -> {
                ResourcesCompat.getDrawable(context.resources, R.drawable.color_chip_k, null)
            }
            "L" -> {
                ResourcesCompat.getDrawable(context.resources, R.drawable.color_chip_l, null)
            }
            "M" -> {
                ResourcesCompat.getDrawable(context.resources, R.drawable.color_chip_m, null)
            }
            "N" -> {
                ResourcesCompat.getDrawable(context.resources, R.drawable.color_chip_n, null)
            }
            "O" -> {
                ResourcesCompat.getDrawable(context.resources, R.drawable.color_chip_o, null)
            }
            "Y" -> {
                // The nine colours are read in order 0 to 8 and become the gradient stops in that
                // order. Resources.getColor with a theme argument exists only from API 23 (M), so
                // older devices use the deprecated one-argument form; both read the same colour
                // resources.
                val colorArray = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    intArrayOf(
                            context.resources.getColor(R.color.color_chip_y_0, null),
                            context.resources.getColor(R.color.color_chip_y_1, null),
                            context.resources.getColor(R.color.color_chip_y_2, null),
                            context.resources.getColor(R.color.color_chip_y_3, null),
                            context.resources.getColor(R.color.color_chip_y_4, null),
                            context.resources.getColor(R.color.color_chip_y_5, null),
                            context.resources.getColor(R.color.color_chip_y_6, null),
                            context.resources.getColor(R.color.color_chip_y_7, null),
                            context.resources.getColor(R.color.color_chip_y_8, null)
                    )
                } else {
                    intArrayOf(
                            context.resources.getColor(R.color.color_chip_y_0),
                            context.resources.getColor(R.color.color_chip_y_1),
                            context.resources.getColor(R.color.color_chip_y_2),
                            context.resources.getColor(R.color.color_chip_y_3),
                            context.resources.getColor(R.color.color_chip_y_4),
                            context.resources.getColor(R.color.color_chip_y_5),
                            context.resources.getColor(R.color.color_chip_y_6),
                            context.resources.getColor(R.color.color_chip_y_7),
                            context.resources.getColor(R.color.color_chip_y_8)
                    )
                }
                // The same version split applies to the stroke colour; apart from that, the two
                // branches build identical drawables.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // A new GradientDrawable is created on every call. Its gradient runs
                    // diagonally from top-left to bottom-right and it is shaped as an oval, with a
                    // stroke width read in pixels from a dimension resource.
                    GradientDrawable(GradientDrawable.Orientation.TL_BR, colorArray).apply {
                        shape = GradientDrawable.OVAL
                        setStroke(context.resources.getDimensionPixelSize(R.dimen.color_chip_stroke), context.resources.getColor(R.color.color_chip_stroke, null))
                    }
                } else {
                    GradientDrawable(GradientDrawable.Orientation.TL_BR, colorArray).apply {
                        shape = GradientDrawable.OVAL
                        setStroke(context.resources.getDimensionPixelSize(R.dimen.color_chip_stroke), context.resources.getColor(R.color.color_chip_stroke))
                    }
                }
            }
            else -> {
                // Unknown ids, including the default Z, return null, so callers must handle a
                // missing chip.
                null
            }
        }
    }

}
