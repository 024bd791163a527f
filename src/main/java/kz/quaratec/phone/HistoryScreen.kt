/*
 * Shows the call history as a scrollable list under a top bar that has a keypad button, or a
 * centred placeholder when the list is empty. Entries come from SipEngine's history, read once
 * when the screen first composes. Each row shows the name or number, a direction icon and the
 * start time, and tapping a row starts a call to that number through SipEngine.
 */
package kz.quaratec.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallMissed
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HistoryScreen(
    userName: String,
    onKeypad: () -> Unit,
    onDial: (String) -> Unit
) {
    // remember has no keys, so the history value is read on first composition and the same list is
    // reused on every recomposition after that.
    val items = remember { SipEngine.history.value }

    Scaffold(
        containerColor = BrandAppBg,
        topBar = {
            WhiteBar(
                title = "Звонки",
                userName = userName,
                actions = {
                    IconButton(onClick = onKeypad) {
                        Icon(Icons.Filled.Dialpad, "Набор номера", tint = BrandBlue)
                    }
                }
            )
        }
    ) { padding ->
        if (items.isEmpty()) {
            // Scaffold padding goes on the Box, so the placeholder is centred in the area below
            // the top bar rather than in the whole screen.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("● Недавних звонков нет", color = BrandGray, fontSize = 15.sp)
            }
        } else {
            // The background comes before the padding, so the app colour fills the area under the
            // top bar while the rows start below it.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(BrandAppBg)
                    .padding(padding)
            ) {
                items(items) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { SipEngine.call(it.number) }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Avatar()
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            // A blank or empty name falls back to the number.
                            Text(it.name.ifBlank { it.number },
                                 color = if (it.missed) Red else BrandNavy,
                                 fontSize = 17.sp, fontWeight = FontWeight.Medium,
                                 maxLines = 1)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Missed is tested first, so a missed entry shows the red missed
                                // icon even if it is also incoming; only entries that are not
                                // missed are split into received or made.
                                val (icon, tint) = when {
                                    it.missed   -> Icons.Filled.CallMissed   to Red
                                    it.incoming -> Icons.Filled.CallReceived to WaGreen
                                    else        -> Icons.Filled.CallMade     to WaGreen
                                }
                                Icon(icon, null, Modifier.size(16.dp), tint)
                                Spacer(Modifier.width(4.dp))
                                Text(whenText(it.startMs), color = BrandGray, fontSize = 14.sp)
                            }
                        }
                        Icon(Icons.Filled.Call, "Позвонить", Modifier.size(24.dp), BrandBlue)
                    }
                }
            }
        }
    }
}
