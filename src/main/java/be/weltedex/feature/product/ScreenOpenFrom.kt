/*
 * Restricts annotated Int values to HOME or SEARCH, which lint checks at compile time; the
 * annotation is not kept at runtime.
 */
package be.weltedex.feature.product

import androidx.annotation.IntDef

@IntDef(ScreenOpenFrom.HOME, ScreenOpenFrom.SEARCH)
@Retention(AnnotationRetention.SOURCE)
annotation class ScreenOpenFrom {
    companion object {
        const val HOME = 0
        const val SEARCH = 1
    }
}
