/*
 * Composes the privacy consent body: a title, a paragraph in which the service agreement and
 * privacy policy names each appear twice as tinted links, and accept and decline buttons. Each
 * link span carries its URL as a string annotation, and a tap is mapped back through those
 * annotations and opened with ACTION_VIEW through the passed context. Accept and decline only
 * invoke the caller's callbacks.
 */
package com.brideria.ewklf

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

@Composable
internal fun PrivacyConfirmDialogContent(
    context: Context,
    onAccept: () -> Unit,
    onDecline: () -> Unit
) {
    Column(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.privacy_title),
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
        )
        Spacer(modifier = Modifier.height(12.dp))

        val agreementTitle = stringResource(R.string.privacy_service_agreement)
        val privacyTitle = stringResource(R.string.privacy_privacy_policy)
        val agreementUrl = stringResource(R.string.privacy_service_agreement_url)
        val privacyUrl = stringResource(R.string.privacy_privacy_policy_url)
        // Text is assembled in the order prefix, agreement, and, policy, middle, agreement, and,
        // policy, suffix, so each document link appears twice.
        val privacyText = buildAnnotatedString {
            append(stringResource(R.string.privacy_body_prefix))

            // The annotation spans exactly the styled title; the pop after withStyle closes it,
            // and without that pop the annotation would cover all later text and make it
            // clickable.
            pushStringAnnotation(tag = "service", annotation = agreementUrl)
            withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary)) {
                append(agreementTitle)
            }
            pop()

            append(stringResource(R.string.privacy_body_and))

            pushStringAnnotation(tag = "privacy", annotation = privacyUrl)
            withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary)) {
                append(privacyTitle)
            }
            pop()

            append(stringResource(R.string.privacy_body_middle))

            pushStringAnnotation(tag = "service", annotation = agreementUrl)
            withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary)) {
                append(agreementTitle)
            }
            pop()

            append(stringResource(R.string.privacy_body_and))

            pushStringAnnotation(tag = "privacy", annotation = privacyUrl)
            withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary)) {
                append(privacyTitle)
            }
            pop()

            append(stringResource(R.string.privacy_body_suffix))
        }

        // The tap offset is a character index, and asking for annotations from offset to offset
        // returns those covering that character, so a tap on plain text finds none and does
        // nothing. Tags are never checked, so for example a tap inside either agreement title
        // opens agreementUrl.
        ClickableText(
            text = privacyText,
            style = MaterialTheme.typography.bodySmall.copy(textAlign = TextAlign.Start),
            onClick = { offset ->
                privacyText.getStringAnnotations(start = offset, end = offset)
                    .firstOrNull()
                    ?.let { annotation ->
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(annotation.item)))
                    }
            }
        )

        Spacer(modifier = Modifier.height(16.dp))

        // The buttons stack under the text and are centred by the column's horizontal alignment.
        TextButton(onClick = onAccept, content = privacyAcceptText)
        Spacer(modifier = Modifier.height(4.dp))
        TextButton(onClick = onDecline, content = privacyDeclineText)
    }
}
