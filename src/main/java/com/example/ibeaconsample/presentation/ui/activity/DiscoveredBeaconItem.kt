/*
 * Renders one discovered beacon as a lazy-list row, marking it registered when any registered
 * beacon shares its identifier and routing its register button to the view model. Both list states
 * are read during composition, so a change to either recomposes the item. The spacer below it
 * depends on the item's position in the sorted list.
 */
package com.example.ibeaconsample.presentation.ui.activity

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.presentation.ui.component.DiscoveredBeaconRow
import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.viewmodel.BeaconDiscoveryViewModel

internal class DiscoveredBeaconItem(
    private val beacon: BeaconInfo,
    private val viewModel: BeaconDiscoveryViewModel,
    private val index: Int,
    private val registeredBeacons: State<List<RegisteredBeacon>>,
    private val sortedBeacons: State<List<BeaconInfo>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val isRegistered =
            registeredBeacons.value.any { registered ->
                registered.identifier == beacon.identifier
            }

        // Keying on viewModel and beacon keeps one callback instance across recompositions, so the
        // row gets a new lambda only when either key changes.
        val onRegisterClick =
            remember(viewModel, beacon) {
                {
                    viewModel.registerBeacon(beacon)
                }
            }

        DiscoveredBeaconRow(
            beacon = beacon,
            isRegistered = isRegistered,
            onRegisterClick = onRegisterClick,
        )

        // The spacer goes only between rows: with three beacons, indices 0 and 1 get one and index
        // 2, the last, does not.
        if (index < sortedBeacons.value.size - 1) {
            Spacer(modifier = Modifier.height(Spacing.spacing3))
        }
    }
}
