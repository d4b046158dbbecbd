/*
 * Shows a screen, in its own activity, for managing the UUIDs the app scans for. The activity sets
 * the themed content and makes the close action call finish(). The composable keeps the UUID list
 * as in-memory state, each entry paired with a flag marking it as a default. It builds keyed items
 * in this order: an info alert, then either an empty-state card or one card per UUID, then a
 * separator and the Quick Add actions.
 */
package com.example.ibeaconsample.presentation.ui.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.example.ibeaconsample.presentation.ui.component.AppActionDescriptionButton
import com.example.ibeaconsample.presentation.ui.component.AppAlertStaticBox
import com.example.ibeaconsample.presentation.ui.component.EmptyStateCard
import com.example.ibeaconsample.presentation.ui.component.ShadcnSeparator as Separator
import com.example.ibeaconsample.presentation.ui.component.UUIDCard
import com.example.ibeaconsample.presentation.ui.layout.AppModalLayout
import com.example.ibeaconsample.presentation.ui.theme.IBeaconTheme
import com.example.ibeaconsample.presentation.ui.theme.Spacing

class UUIDManagerModal : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            IBeaconTheme {
                // finish() ends this activity, so closing the modal returns to whatever activity
                // launched it.
                UUIDManagerScreen(
                    onClose = { finish() }
                )
            }
        }
    }
}

@Composable
internal fun UUIDManagerScreen(
    onClose: () -> Unit
) {
    // State for UUIDs list
    var uuids by remember {
        // remember keeps the list only across recompositions, so recreating the activity (for
        // example on rotation) resets it to the single default entry.
        mutableStateOf(
            listOf(
                "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0" to true
            )
        )
    }

    // The subtitle reads uuids.size, so every deletion updates it; the initial state shows "1
    // UUIDs configured".
    AppModalLayout(
        title = "Manage Scanning UUIDs",
        subtitle = "${uuids.size} UUIDs configured",
        onClose = onClose
    ) {
        item(key = "info_alert") {
            AppAlertStaticBox(
                text = "Select which device UUIDs to scan for. Only devices broadcasting these UUIDs will be discovered."
            )
        }

        // The separator and Quick Add items further down are emitted in both branches, so they
        // stay visible when the list is empty.
        if (uuids.isEmpty()) {
            item(key = "empty_state") {
                EmptyStateCard(
                    title = "No UUIDs Configured",
                    message = "Add at least one UUID to enable discovery.",
                    modifier = Modifier.padding(vertical = Spacing.spacing4 + Spacing.spacing2)
                )
            }
        } else {
            // Keys come from the UUID text, so a card keeps its identity when earlier entries are
            // removed; two equal UUIDs would produce the same key.
            uuids.forEachIndexed { index, (uuid, isDefault) ->
                item(key = "uuid_$uuid") {
                    UUIDCard(
                        uuid = uuid,
                        isDefault = isDefault,
                        0,
                        onDeleteClick = {
                            // Default UUIDs cannot be removed
                            if (!isDefault) {
                                // filterIndexed builds a new list, and assigning it to the state
                                // triggers recomposition. The index is the one captured when this
                                // item was composed; removing entry 1 of 3 recomposes the rest
                                // with fresh indices.
                                uuids = uuids.filterIndexed { i, _ -> i != index }
                            }
                        },
                    )

                    // Spacing goes only between cards. With 3 UUIDs, indices 0 and 1 get a spacer
                    // and index 2 does not, leaving the gap after the list to the dedicated spacer
                    // item.
                    if (index < uuids.size - 1) {
                        Spacer(modifier = Modifier.height(Spacing.spacing3))
                    }
                }
            }

            // This item is emitted only when cards exist; the empty-state card supplies its own
            // vertical padding instead.
            item(key = "spacer_after_uuids") {
                Spacer(modifier = Modifier.height(Spacing.spacing4))
            }
        }

        item(key = "separator") {
            Separator()
        }

        item(key = "quick_add_header") {
            Text(
                text = "Quick Add",
                style = MaterialTheme.typography.titleSmall.copy(
                    fontWeight = FontWeight.Bold
                ),
                color = MaterialTheme.colorScheme.onBackground
            )
        }

        item(key = "add_from_registered") {
            AppActionDescriptionButton(
                icon = Icons.Default.PhoneAndroid,
                text = "Add from Registered Devices",
                description = "Choose UUIDs from devices you've registered",
            ) {
            }
        }

        item(key = "add_manually") {
            AppActionDescriptionButton(
                icon = Icons.Default.Add,
                text = "Add UUID Manually",
                description = "Enter a UUID directly",
            ) {
            }
        }
    }
}
