package com.example.ibeaconsample.presentation.ui.activity

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.example.ibeaconsample.presentation.ui.component.ShadcnCard
import com.example.ibeaconsample.presentation.ui.theme.Spacing
import kotlin.jvm.functions.Function3

internal class BeaconDiscoveryModalBeaconDiscoveryScreenClosure2x1x1(
    private val scanComplete: State<Boolean>,
    private val timeRemaining: State<Int>,
    private val progress: State<Float>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(scope: LazyItemScope, composer: Composer?, it: Int) {
        ShadcnCard(
            content = BeaconDiscoveryModalBeaconDiscoveryScreenClosure2x1x1x1(
                scanComplete,
                timeRemaining,
                progress,
            ),
        )
        Spacer(modifier = Modifier.height(Spacing.spacing4))
    }
}
