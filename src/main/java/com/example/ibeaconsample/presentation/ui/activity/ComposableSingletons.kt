package com.example.ibeaconsample.presentation.ui.activity

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import com.example.ibeaconsample.presentation.ui.component.ButtonVariant
import com.example.ibeaconsample.presentation.ui.component.ShadcnButton
import com.example.ibeaconsample.presentation.ui.component.ShadcnCardHeader
import com.example.ibeaconsample.presentation.ui.component.ShadcnSeparator
import com.example.ibeaconsample.presentation.ui.theme.Spacing

// Static list items of the UUID manager modal, created once and shared.
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsUUIDManagerModalKt {
    internal val lambda_1: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        808925758,
        false,
        ComposableSingletonsUUIDManagerModalKtClosure
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_2: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -1026104061, false,
        ComposableSingletonsUUIDManagerModalKtClosure2
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_3: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -1860232934, false,
        @Composable { _: LazyItemScope ->
            Spacer(modifier = Modifier.height(Spacing.spacing4))
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_4: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -570926681, false,
        @Composable { _: LazyItemScope ->
            ShadcnSeparator()
            Spacer(modifier = Modifier.height(Spacing.spacing4))
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_5: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -334756858, false,
        @Composable { _: LazyItemScope ->
            ShadcnCardHeader(
                title = "Quick Add",
            )
            Spacer(modifier = Modifier.height(Spacing.spacing3))
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_6: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -98587035, false,
        @Composable { _: LazyItemScope ->
            ShadcnButton(
                text = "Add UUIDs from Registered Beacons",
                onClick = {},
                variant = ButtonVariant.Warning,
                fullWidth = true,
            )
            Spacer(modifier = Modifier.height(Spacing.spacing3))
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_7: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        137582788, false,
        @Composable { _: LazyItemScope ->
            ShadcnButton(
                text = "Add UUID Manually",
                onClick = {},
                variant = ButtonVariant.Default,
                fullWidth = true,
            )
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>
}
