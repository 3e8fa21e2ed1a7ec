/*
 * Fixed build constants, read by the flavor checks and by the tests.
 */
package be.weltedex

object BuildConfig {
    const val WORKSPACE_ID = 1L
    const val FLAVOR = "template"
}
