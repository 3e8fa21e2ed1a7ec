/*
 * Flavor checks that compare strings with BuildConfig.FLAVOR, currently "template".
 */
package be.weltedex.template.utils

import be.weltedex.BuildConfig

fun isAppTemplate() = BuildConfig.FLAVOR == "template"

fun isAppGroup() = BuildConfig.FLAVOR == "group"
