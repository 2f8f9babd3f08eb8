package id.astro.scalper.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.NewsItem
import id.astro.scalper.ui.theme.AstroColors
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

// Peringatan muncul 10 menit sebelum rilis.
private const val NEWS_ALERT_BEFORE_MINUTES = 10L
private const val NEWS_ALERT_POLL_MS = 60_000L

private val WIB_ZONE: ZoneId = ZoneId.of("Asia/Jakarta")
private val WIB_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("EEEE, dd MMM yyyy HH:mm", Locale.forLanguageTag("id-ID"))

/** Parse waktu ISO-8601 dengan offset => epoch millis, null kalau gagal. */
private fun parseNewsMillis(iso: String): Long? = try {
    // Strings without an offset fail to parse, so those items are skipped rather than read in
    // local time.
    OffsetDateTime.parse(iso.trim()).toInstant().toEpochMilli()
} catch (_: Throwable) {
    null
}

/** Format epoch millis ke teks tanggal/jam WIB. */
private fun formatWib(millis: Long): String =
    WIB_FORMATTER.format(Instant.ofEpochMilli(millis).atZone(WIB_ZONE)) + " WIB"

/**
 * Cari kelompok berita High impact yang rilis dalam 10 menit ke depan
 * ((t_rilis - 10m) <= now < t_rilis).
 *
 * Event dengan jam rilis yang sama digabung jadi satu kelompok, supaya
 * cukup satu notifikasi untuk semuanya.
 *
 * Return `Pair(epochRilis, listBerita)` untuk rilis terdekat, atau null
 * kalau tidak ada.
 */
private fun nextHighImpactGroup(news: List<NewsItem>, nowMillis: Long): Pair<Long, List<NewsItem>>? {
    val beforeMs = NEWS_ALERT_BEFORE_MINUTES * 60_000L
    val upcoming = news.mapNotNull { item ->
        if (!item.impact.equals("High", ignoreCase = true)) return@mapNotNull null
        val release = parseNewsMillis(item.time) ?: return@mapNotNull null
        val delta = release - nowMillis
        // Only releases strictly after now and at most 600,000 ms ahead count: a release at
        // now+600,000 is included, one at now+600,001 or exactly now is not.
        if (delta in 1..beforeMs) release to item else null
    }
    if (upcoming.isEmpty()) return null
    // Kelompok dengan epoch rilis sama; utamakan yang paling dekat ke now.
    val nearestRelease = upcoming.minOf { (release, _) -> release }
    val items = upcoming
        .filter { (release, _) -> release == nearestRelease }
        .map { (_, item) -> item }
    return nearestRelease to items
}

@Composable
private fun NewsAlertDialog(eventMillis: Long, items: List<NewsItem>, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Mengerti") }
        },
        title = {
            Text(
                text = "📰 Berita high impact segera rilis",
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column {
                Text(
                    text = "Dalam 10 menit akan ada rilis berita berdampak tinggi:",
                    color = AstroColors.muted,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(10.dp))
                items.forEach { item ->
                    Text(
                        text = item.title,
                        color = AstroColors.textStrong,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    text = formatWib(eventMillis),
                    color = AstroColors.gold,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Fixed text, because only High-impact items reach this dialog.
                Text(
                    text = "Dampak: High",
                    color = AstroColors.red,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        },
        containerColor = AstroColors.card,
    )
}

/**
 * Memantau [news] dan menampilkan dialog saat berita High impact akan rilis
 * dalam 10 menit. Berita dengan jam rilis sama digabung jadi satu dialog, dan
 * tiap jam rilis hanya ditampilkan sekali (dicatat di `shownTimes`).
 *
 * [onRefreshNews] dipanggil tiap [NEWS_ALERT_POLL_MS] untuk memuat ulang berita.
 */
@Composable
fun NewsAlertWatcher(news: List<NewsItem>, onRefreshNews: () -> Unit) {
    // A plain set, not state: adding to it never recomposes. It lives as long as this composable
    // stays in composition.
    val shownTimes = remember { mutableSetOf<Long>() }
    var pending by remember { mutableStateOf<Pair<Long, List<NewsItem>>?>(null) }

    // Evaluasi ulang setiap daftar berita berubah.
    LaunchedEffect(news) {
        // A changed list restarts the check at once; an unchanged one is checked again every
        // NEWS_ALERT_POLL_MS, so a release that comes within 10 minutes as time passes is caught.
        while (true) {
            val now = System.currentTimeMillis()
            val group = nextHighImpactGroup(news, now)
            if (group != null && group.first !in shownTimes) {
                // The release is marked before the dialog shows, so dismissing it never brings the
                // same release back.
                shownTimes += group.first
                pending = group
            }
            delay(NEWS_ALERT_POLL_MS)
        }
    }

    // Muat ulang berita secara berkala.
    LaunchedEffect(Unit) {
        while (true) {
            // The delay comes first, so the first refresh happens 60 s after entering composition.
            delay(NEWS_ALERT_POLL_MS)
            onRefreshNews()
        }
    }

    // A newer group replaces `pending`, so an open dialog switches to it without being dismissed.
    pending?.let { (releaseMillis, items) ->
        NewsAlertDialog(eventMillis = releaseMillis, items = items, onDismiss = { pending = null })
    }
}
