/*
 * Renders the body of the one-app limit sheet inside a column: a default-limit field, three
 * list-action chips, and the app's weekly rules with add, edit and delete. It holds no state of
 * its own. The caller owns all four MutableState holders, seeds them from the app and reads them
 * back when the sheet is saved, so every edit here is only a write into them. Editing or adding a
 * rule just sets editingRule; the caller watches it, opens the rule editor, and writes the result
 * back into rules. The action value gates the limit field and the add button, while `saving` gates
 * only the rule buttons.
 */
package com.brivafen.parent.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.brivafen.common.data.remote.dto.AppLimitRuleDto
import com.brivafen.common.ui.component.SnSecondaryButton
import com.brivafen.common.ui.component.SnSoftCard
import com.brivafen.common.ui.component.SnTextField
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography
import com.brivafen.parent.ui.pause.LockOptionChip

/** One-app limit sheet: a blank/0 default limit plus a weekly rule editor. */
@Composable
internal fun ColumnScope.AppLimitSheetContent(
    limit: Int?,
    saving: Boolean,
    limitText: MutableState<String>,
    action: MutableState<String>,
    rules: MutableState<List<AppLimitRuleDto>>,
    editingRule: MutableState<AppRuleEditTarget?>,
) {
    // Keeps only digits, and at most 4 of them, so the limit tops out at 9999 minutes; pasting
    // "1a20" yields "120".
    SnTextField(
        value = limitText.value, onValueChange = { input -> limitText.value = input.filter { it.isDigit() }.take(4) },
        label = "默认每日限额（分钟）", placeholder = "留空或填 0 = 不限",
        keyboardType = KeyboardType.Number,
        enabled = action.value != "blacklist",
    )
    // This hint shows when the passed-in limit is 0 or the field is blank, but never for
    // blacklist, where the limit field is disabled.
    if (action.value != "blacklist" && (limit == 0 || limitText.value.isBlank())) {
        // `limit` is the stored value, not the typed one. With a stored 0 and "30" typed, the hint
        // stays visible. With a stored null and "30" typed, it disappears.
        Spacer(Modifier.height(SnDimen.space4))
        Text(
            "默认限额不分星期，每天都按它算；留空或 0 都表示不限。要设「这几天完全不能玩」，用下面的按星期规则。",
            style = SnTypography.typography.labelSmall, color = SnColors.textSecondary,
        )
    }

    Spacer(Modifier.height(SnDimen.space16))
    // Whatever string `action` holds when the sheet is confirmed is passed unchanged to the
    // caller's save callback, "none" included.
    Text("名单设置", style = SnTypography.typography.labelMedium, color = SnColors.textSecondary)
    Spacer(Modifier.height(SnDimen.space8))
    Row(
        horizontalArrangement = Arrangement.spacedBy(SnDimen.space8),
        verticalAlignment = Alignment.Top,
    ) {
        // The action strings "none", "whitelist" and "blacklist" are compared literally throughout
        // this sheet, so each value must match exactly.
        LockOptionChip("不限", action.value == "none") { action.value = "none" }
        LockOptionChip("白名单", action.value == "whitelist") { action.value = "whitelist" }
        LockOptionChip("黑名单", action.value == "blacklist") { action.value = "blacklist" }
    }
    Spacer(Modifier.height(SnDimen.space8))
    Text(
        "白名单应用始终可用；黑名单应用会被立即关闭。",
        style = SnTypography.typography.labelSmall, color = SnColors.textDisabled,
    )

    Spacer(Modifier.height(SnDimen.space20))
    Text("按星期规则", style = SnTypography.typography.labelMedium, color = SnColors.textSecondary)
    Spacer(Modifier.height(SnDimen.space4))
    Text(
        "例：只配「周一~周五 完全不能玩」，周末自然就能玩（某天没有规则命中，那天就不受规则限制）。",
        style = SnTypography.typography.labelSmall, color = SnColors.textDisabled,
    )
    Spacer(Modifier.height(SnDimen.space8))
    // Deleting the last rule empties the list, so the next recomposition swaps the rows for this
    // placeholder card.
    if (rules.value.isEmpty()) {
        SnSoftCard {
            Text(
                "还没有规则 —— 所有天都按上面的默认限额来",
                style = SnTypography.typography.bodyMedium, color = SnColors.textSecondary,
            )
        }
    } else {
        // Edit and delete both address a rule by its list index, so identical rules stay separate;
        // delete assigns a new list, which the state observes.
        rules.value.forEachIndexed { index, rule ->
            AppRuleRow(
                rule = rule,
                saving = saving,
                onEdit = { editingRule.value = AppRuleEditTarget(index, rule) },
                onDelete = { rules.value = rules.value.filterIndexed { i, _ -> i != index } },
            )
        }
    }
    // Rule rows pass `saving` straight to their buttons, so under blacklist the existing rules can
    // still be edited or deleted; only this add button also checks the action.
    Spacer(Modifier.height(SnDimen.space8))
    // A target with a null index and a null rule means adding a new rule rather than editing one.
    SnSecondaryButton(
        "添加按星期规则",
        onClick = { editingRule.value = AppRuleEditTarget(null, null) },
        modifier = Modifier.fillMaxWidth(), enabled = !saving && action.value != "blacklist",
    )
    // Switching to blacklist leaves existing rules in the list; it only blocks adding more.
    if (action.value == "blacklist") {
        Spacer(Modifier.height(SnDimen.space8))
        Text(
            "黑名单应用会被立即关闭，按星期规则对它没有意义；改成白名单或不限后才能添加。",
            style = SnTypography.typography.labelSmall, color = SnColors.textSecondary,
        )
    }
    Spacer(Modifier.height(SnDimen.space8))
    Text(
        "同一天命中多条规则时，按最严格的那条执行。",
        style = SnTypography.typography.labelSmall, color = SnColors.textDisabled,
    )
}
