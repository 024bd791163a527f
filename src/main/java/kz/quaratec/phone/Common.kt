/*
 * Holds shared UI pieces: a color palette, a round avatar placeholder, settings-list headers and
 * rows, and a formatter that labels an epoch-millisecond timestamp by local calendar day. The
 * composables are stateless and take their colors from the palette declared here.
 */
package kz.quaratec.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

val Blue  = Color(0xFF0B5FFF)
val Green = Color(0xFF1FA45B)
val Red   = Color(0xFFD93025)

/**
 * BrandBlue colors SectionTitle text; BrandNavy and BrandGray color the SettingsRow title and
 * subtitle.
 */
val BrandBlue  = Color(0xFF0B66FF)
val BrandNavy  = Color(0xFF0F1F33)
val BrandGray  = Color(0xFF5F6F86)
val BrandKey   = Color(0xFFEEF3FA)
val BrandSep   = Color(0xFFE6ECF4)
val BrandAppBg = Color(0xFFF4F7FB)

@Composable
fun Avatar(size: Dp = 48.dp) {
    // Clipping before background makes the fill round; the icon takes 65% of the size, so the
    // default 48.dp gives 31.2.dp.
    Box(
        Modifier.size(size).clip(CircleShape).background(Color(0xFFDCE6F4)),
        contentAlignment = Alignment.Center
    ) {
        Icon(Icons.Filled.Person, null,
            tint = Color(0xFF8AA0BE),
            modifier = Modifier.size(size * 0.65f))
    }
}

// Day index in the given time zone's local time
private fun dayNo(tz: TimeZone, day: Long, t: Long) =
    (t + tz.getOffset(t)) / day

/**
 * dayNo shifts times by the zone offset so days split at local midnight: at UTC+5, 20:00 UTC on
 * day N counts as day N+1. A delta of 0 gives the today label and 1 gives the yesterday label;
 * anything else, including future times, shows day and month without the year.
 */
fun whenText(ms: Long): String {
    val tz = TimeZone.getDefault()
    val day = 24L*60*60*1000
    val delta = dayNo(tz, day, System.currentTimeMillis()) - dayNo(tz, day, ms)
    val hhmm = SimpleDateFormat("HH:mm", Locale("ru")).format(Date(ms))
    return when (delta) {
        0L -> "Сегодня, $hhmm"
        1L -> "Вчера, $hhmm"
        else -> SimpleDateFormat("dd.MM, HH:mm", Locale("ru")).format(Date(ms))
    }
}

@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        color = BrandBlue,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 16.dp, top = 18.dp, bottom = 2.dp)
    )
}

@Composable
fun SettingsRow(title: String, subtitle: String? = null, onClick: (() -> Unit)? = null) {
    Column(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Text(title, color = BrandNavy, fontSize = 16.sp)
        if (subtitle != null) Text(subtitle, color = BrandGray, fontSize = 14.sp)
    }
}
