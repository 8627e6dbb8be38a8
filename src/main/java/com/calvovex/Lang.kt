package com.calvovex

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import java.util.Locale

/**
 * In-card language picker. Languages are labeled in their own script so a user who has
 * drifted into the wrong one can still find their way back. The saved tag governs the
 * locale; with no saved tag, the system locale is mapped onto a supported one.
 */
object Lang {
    const val EXTRA_LOCALE = "com.calvovex.extra.LOCALE"

    /**
     * Every tag here needs an entry in NATIVE, or label() throws.
     */
    val TAGS = listOf("en", "zh-Hant", "zh-Hans", "vi", "th")

    private val NATIVE = mapOf(
        "en" to "English",
        "zh-Hant" to "\u7e41\u9ad4\u4e2d\u6587",
        "zh-Hans" to "\u7b80\u4f53\u4e2d\u6587",
        "vi" to "Ti\u1ebfng Vi\u1ec7t",
        "th" to "\u0e20\u0e32\u0e29\u0e32\u0e44\u0e17\u0e22",
    )

    /**
     * getValue throws NoSuchElementException for a tag not in NATIVE.
     */
    fun label(tag: String): String = NATIVE.getValue(tag)

    // Last tag read by [wrap] or written by [set].
    @Volatile
    var current: String = ""
        private set

    /**
     * An empty string means no tag is saved; the non-null default makes the !! hold.
     */
    fun get(ctx: Context): String =
        ctx.getSharedPreferences("lang", Context.MODE_PRIVATE).getString("tag", "")!!

    fun set(ctx: Context, tag: String) {
        ctx.getSharedPreferences("lang", Context.MODE_PRIVATE).edit().putString("tag", tag).apply()
        current = tag
    }

    /** The saved tag, or the closest supported match to the system locale when none is saved. */
    fun effective(ctx: Context): String = get(ctx).ifEmpty { fromSystem() }

    /** Map a device locale onto the closest supported tag; English for anything unknown. */
    private fun fromSystem(): String {
        val loc = Resources.getSystem().configuration.locales[0]
        // && binds tighter than ||, so a Hant script alone is enough. Examples: zh-TW and
        // zh-Hant-CN map to zh-Hant, while zh-CN and plain zh map to zh-Hans.
        return when (loc.language) {
            "zh" -> if (loc.script == "Hant" || loc.script == "" &&
                setOf("TW", "HK", "MO").contains(loc.country)) "zh-Hant" else "zh-Hans"
            "vi" -> "vi"
            "th" -> "th"
            else -> "en"
        }
    }

    /** A base context pinned to the saved locale; [base] itself when none is saved. */
    fun wrap(base: Context): Context {
        val tag = get(base)
        // Set even when the tag is empty, so current reflects "no saved tag" as well.
        current = tag
        if (tag.isEmpty()) return base
        val config = Configuration(base.resources.configuration)
        // forLanguageTag reads "zh-Hant" as language zh with script Hant.
        config.setLocales(LocaleList(Locale.forLanguageTag(tag)))
        return base.createConfigurationContext(config)
    }

    /** Force [ctx]'s resources to [tag] in place; does nothing for a null or empty tag. */
    fun applyTo(ctx: Context, tag: String?) {
        if (tag.isNullOrEmpty()) return
        val res = ctx.resources
        val config = Configuration(res.configuration)
        config.setLocales(LocaleList(Locale.forLanguageTag(tag)))
        // Mutates the shared Resources object, so later lookups through it use the new locale.
        res.updateConfiguration(config, res.displayMetrics)
    }
}
