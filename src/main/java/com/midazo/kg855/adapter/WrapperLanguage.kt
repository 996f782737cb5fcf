/*
 * Builds a context whose resources resolve in a chosen language.
 */
package com.midazo.kg855.adapter

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

object WrapperLanguage {
    /** A context whose resources use the language [lang]. */
    fun wrap(context: Context, lang: String): ContextWrapper {
        // This is a copy, so setting the locale leaves the caller's configuration unchanged.
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale(lang))
        return ContextWrapper(context.createConfigurationContext(config))
    }
}
