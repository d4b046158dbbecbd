/*
 * Shows a modal activity that lists beacon events and network events in two tabs. The activity
 * lazily builds two use cases from AppModule and passes them to EventLogScreen, whose close action
 * finishes the activity. The screen collects both event flows as lifecycle-aware state and keeps
 * the selected tab index in remembered state. That one index picks the subtitle count, the clear
 * button's label and action, and which list items are emitted. Clearing runs in a
 * composition-scoped coroutine on the IO dispatcher.
 */
package com.example.ibeaconsample.presentation.ui.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.usecase.ObserveEventsUseCase
import com.example.ibeaconsample.domain.usecase.ObserveNetworkEventsUseCase
import com.example.ibeaconsample.presentation.ui.component.ButtonSize
import com.example.ibeaconsample.presentation.ui.component.ButtonVariant
import com.example.ibeaconsample.presentation.ui.component.ShadcnButton
import com.example.ibeaconsample.presentation.ui.component.ShadcnTabBar
import com.example.ibeaconsample.presentation.ui.component.TabItem
import com.example.ibeaconsample.presentation.ui.layout.AppModalLayout
import com.example.ibeaconsample.presentation.ui.theme.IBeaconTheme
import com.example.ibeaconsample.presentation.ui.theme.Spacing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EventLogModal : ComponentActivity() {
    
    /**
     * Lazy delegation defers reading applicationContext until first use inside setContent, after
     * onCreate has run; a plain initializer would run during construction, before the activity's
     * context is attached.
     */
    private val observeEventsUseCase: ObserveEventsUseCase by lazy {
        AppModule.provideObserveEventsUseCase(applicationContext)
    }
    private val observeNetworkEventsUseCase: ObserveNetworkEventsUseCase by lazy {
        AppModule.provideObserveNetworkEventsUseCase(applicationContext)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            IBeaconTheme {
                EventLogScreen(
                    observeEventsUseCase = observeEventsUseCase,
                    observeNetworkEventsUseCase = observeNetworkEventsUseCase,
                    onDismiss = { finish() }
                )
            }
        }
    }
}

@Suppress("LongMethod")
@Composable
internal fun EventLogScreen(
    observeEventsUseCase: ObserveEventsUseCase,
    observeNetworkEventsUseCase: ObserveNetworkEventsUseCase,
    onDismiss: () -> Unit,
) {
    // Until the flow first emits, the value is the empty list, so the empty state shows. The State
    // object is kept as well as its delegated value because each event row receives it.
    val beaconEventsState = observeEventsUseCase.observeEvents().collectAsStateWithLifecycle(emptyList())
    val events by beaconEventsState
    val networkEventsState = observeNetworkEventsUseCase.observeEvents().collectAsStateWithLifecycle(emptyList())
    val networkEvents by networkEventsState
    // Index 0 is the beacon tab and 1 the network tab. Plain remember does not survive activity
    // recreation, so the selection returns to 0 then.
    var selectedTab by remember { mutableIntStateOf(0) }
    val coroutineScope = rememberCoroutineScope()

    // For example, with the network tab selected and three network events, the subtitle reads "3
    // events recorded". Any other index gives 0.
    val tabCount = when (selectedTab) {
        0 -> events.size
        1 -> networkEvents.size
        else -> 0
    }

    AppModalLayout(
        title = "Event Log",
        subtitle = "$tabCount events recorded",
        onClose = onDismiss,
    ) {
        // Tab Bar
        item(key = "tab_bar") {
            // The badge counts on both tabs always come from both lists, whichever tab is
            // selected.
            ShadcnTabBar(
                selectedIndex = selectedTab,
                onTabSelected = { selectedTab = it },
                tabs = listOf(
                    TabItem("전체", count = events.size, icon = Icons.Default.List),
                    TabItem("네트워크", count = networkEvents.size, icon = Icons.Default.Info),
                ),
            )
            Spacer(modifier = Modifier.height(Spacing.spacing3))
        }

        // Clear Button
        item(key = "clear_button") {
            ShadcnButton(
                text =
                    when (selectedTab) {
                        0 -> "Clear All Events"
                        1 -> "Clear Network Logs"
                        else -> "Clear"
                    },
                onClick = {
                    coroutineScope.launch(Dispatchers.IO) {
                        // selectedTab is read when the coroutine body runs. Any index other than 0
                        // or 1 clears nothing.
                        when (selectedTab) {
                            0 -> observeEventsUseCase.clearAllEvents()
                            1 -> observeNetworkEventsUseCase.clearAllEvents()
                        }
                    }
                },
                variant = ButtonVariant.Destructive,
                size = ButtonSize.Medium,
                icon = Icons.Default.Delete,
                fullWidth = true,
            )
            Spacer(modifier = Modifier.height(Spacing.spacing4))
        }

        // Content based on selected tab
        when (selectedTab) {
            // Item keys are prefixed per tab and built from each event's id, so beacon and network
            // rows never share a key. Two events in one list with the same id would produce the
            // same key.
            0 -> {
                if (events.isEmpty()) {
                    item(key = "empty_state_beacon") {
                        EmptyState()
                    }
                } else {
                    events.forEachIndexed { index, event ->
                        item(key = "beacon_event_${event.id}") {
                            // The call returns a lambda, which is invoked with the current item
                            // scope as its receiver. The row index and the whole list state are
                            // passed along with the event.
                            BeaconEventItem(event, index, beaconEventsState)(this)
                        }
                    }
                }
            }
            1 -> {
                if (networkEvents.isEmpty()) {
                    item(key = "empty_state_network") {
                        NetworkEmptyState()
                    }
                } else {
                    networkEvents.forEachIndexed { index, event ->
                        item(key = "network_event_${event.id}") {
                            NetworkEventItem(event, index, networkEventsState)(this)
                        }
                    }
                }
            }
        }
    }
}

// Empty state of the event log list
@Composable
private fun EmptyState() {
    // The fully qualified name is needed because this private function shadows the layout's
    // EmptyState; an unqualified call would recurse into itself.
    com.example.ibeaconsample.presentation.ui.layout.EmptyState(Icons.Default.List, "No events yet", "Beacon events will appear here\nas they occur")
}

// Empty state of the network log list
@Composable
private fun NetworkEmptyState() {
    // Qualified for the same reason as EmptyState above, with the network tab's icon and text.
    com.example.ibeaconsample.presentation.ui.layout.EmptyState(Icons.Default.Info, "No network logs", "API requests and responses\nwill appear here")
}
