package com.brideria.ewklf

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// “同意”按钮的文字（TextButton 内容）
internal val privacyAcceptText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.privacy_accept),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodyMedium,
    )
}

// “拒绝”按钮的文字（TextButton 内容）
internal val privacyDeclineText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.privacy_decline),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        style = MaterialTheme.typography.bodyMedium,
    )
}
