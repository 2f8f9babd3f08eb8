package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.JournalState
import id.astro.scalper.data.money
import id.astro.scalper.ui.components.AstroCard
import id.astro.scalper.ui.theme.AstroColors
import kotlin.math.abs

// Card listing the fund deposits and withdrawals with date, note and signed amount.
@Composable
private fun FundHistoryCard(state: JournalState) {
    AstroCard(padding = 10.dp) {
        Column {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Riwayat Dana", color = AstroColors.textStrong, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("${state.transactions.size} transaksi", color = AstroColors.muted, fontSize = 10.5.sp)
            }
            Spacer(Modifier.height(7.dp))
            state.transactions.forEach { tx ->
                val deposit = tx.type.equals("deposit", true)
                // Type matching ignores case, and any type other than deposit, including unknown
                // ones, is shown as WITHDRAW in red.
                val color = if (deposit) AstroColors.green else AstroColors.red
                Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (deposit) "DEPOSIT" else "WITHDRAW",
                        modifier = Modifier.width(78.dp),
                        color = color,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Weight takes the leftover width, keeping the amount against the right edge.
                    Column(Modifier.weight(1f)) {
                        Text(tx.date, color = AstroColors.muted, fontSize = 10.sp)
                        // A blank note or a lone "-" is treated as no note.
                        if (tx.note.isNotBlank() && tx.note != "-") Text(
                            tx.note,
                            color = AstroColors.mutedDim,
                            fontSize = 9.5.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The sign comes from the type, not the stored amount; abs keeps an amount of
                    // -50 on a withdrawal from showing as "--50".
                    Text(
                        "${if (deposit) "+" else "-"}${money(abs(tx.amount), state.currency)}",
                        color = color,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Draws a divider between rows only. It compares with equals, so a row equal to
                // the last one also gets none. On an empty list forEach never runs, so last() is
                // never called.
                if (tx != state.transactions.last()) Box(
                    Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF272D35))
                )
            }
        }
    }
}
