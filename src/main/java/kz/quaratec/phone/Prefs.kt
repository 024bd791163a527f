/*
 * Reads and writes app settings and one-time hint flags in a private SharedPreferences file, which
 * is reopened on each call.
 */
package kz.quaratec.phone

import android.content.Context
import android.content.SharedPreferences

// App-wide settings and one-time hint flags.
object Prefs {
    private fun p(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("quaratec_settings", Context.MODE_PRIVATE)

    fun vibrateInSilent(ctx: Context): Boolean =
        p(ctx).getBoolean("vibrate_silent", true)

    fun setVibrateInSilent(ctx: Context, v: Boolean) {
        // apply() updates memory at once and writes to disk in the background.
        p(ctx).edit().putBoolean("vibrate_silent", v).apply()
    }

    /**
     * Hint flags default to false, and this object only ever sets them to true.
     */
    fun batteryHintShown(ctx: Context): Boolean =
        p(ctx).getBoolean("battery_hint", false)

    fun setBatteryHintShown(ctx: Context) {
        p(ctx).edit().putBoolean("battery_hint", true).apply()
    }

    fun overlayHintShown(ctx: Context): Boolean =
        p(ctx).getBoolean("overlay_hint", false)

    fun setOverlayHintShown(ctx: Context) {
        p(ctx).edit().putBoolean("overlay_hint", true).apply()
    }
}
