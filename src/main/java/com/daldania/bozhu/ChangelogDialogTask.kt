/*
 * Builds and shows a scrollable dialog that lists changelog entries. Each entry is a tappable
 * header row with a collapsible notes view beneath it. run() stacks a hint, the rows, the notes
 * and the dividers in one vertical container, wraps that in a ScrollView and passes it to a
 * Material alert dialog. Each row's click listener captures only its own notes view and arrow, so
 * entries expand and collapse independently.
 */
package com.daldania.bozhu

import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.daldania.bozhu.core.ChangelogEntry

/**
 * 更新记录对话框：折叠友好 —— 初始只显示版本号 + 日期 + 折叠箭头，
 * 点击整行展开备注。支持多版本叠加，滚动查看。
 */
internal class ChangelogDialogTask(
    private val list: List<ChangelogEntry>,
    private val activity: MainActivity,
) {
    fun run() {
        // With an empty list, only a toast appears and no dialog is built.
        if (list.isEmpty()) { Toast.makeText(activity, "暂无更新记录", Toast.LENGTH_SHORT).show(); return }

        val ctx = activity
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(18), activity.dp(2), activity.dp(18), activity.dp(2))
        }

        // 顶部提示文本
        val hint = TextView(ctx).apply {
            text = "共 ${list.size} 个版本 · 点版本号展开，再点收起"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f)
            setTextColor(0xFF6B7178.toInt())
            setPadding(0, activity.dp(4), 0, activity.dp(8))
        }
        container.addView(hint)

        // For each entry, the header row is added first, then its notes, then a divider, so each
        // notes view sits directly under its own header.
        for ((i, e) in list.withIndex()) {
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(activity.dp(2), activity.dp(11), activity.dp(2), activity.dp(11))
                isClickable = true
                isFocusable = true
                val tv = android.util.TypedValue()
                // Passing resolve=true makes resourceId point at the theme's selectable
                // background. If the attribute doesn't resolve, the row has no pressed feedback.
                if (activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)) {
                    setBackgroundResource(tv.resourceId)
                }
            }
            val tvVersion = TextView(ctx).apply {
                text = "v${e.version}"
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                setTextColor(0xFFC8102E.toInt())
                setTypeface(typeface, Typeface.BOLD)
            }
            val tvDate = TextView(ctx).apply {
                text = e.date
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f)
                setTextColor(0xFF6B7178.toInt())
                setPadding(activity.dp(8), 0, 0, 0)
            }
            // Zero width with weight 1 makes the Space absorb the leftover width, which pushes the
            // arrow to the row's right end.
            val spacer = android.widget.Space(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(0, 1, 1f)
            }
            val tvToggle = TextView(ctx).apply {
                text = "▸"
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                setTextColor(0xFF6B7178.toInt())
                setPadding(activity.dp(6), 0, 0, 0)
            }
            row.addView(tvVersion); row.addView(tvDate); row.addView(spacer); row.addView(tvToggle)

            val notes = TextView(ctx).apply {
                text = e.note
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f)
                setTextColor(0xFF8A9199.toInt())
                setLineSpacing(activity.dp(2).toFloat(), 1f)
                setPadding(activity.dp(2), 0, activity.dp(2), activity.dp(8))
                // GONE takes no space, so the dialog opens with every entry collapsed.
                visibility = View.GONE
            }
            row.setOnClickListener {
                // The current state is read from the notes visibility itself, so no separate flag
                // can drift out of sync. The visibility and the arrow are flipped together.
                val expanded = notes.visibility == View.VISIBLE
                notes.visibility = if (expanded) View.GONE else View.VISIBLE
                tvToggle.text = if (expanded) "▸" else "▾"
            }
            container.addView(row)
            container.addView(notes)

            // Dividers go only between entries. With 3 entries, i = 0 and i = 1 get one and i = 2
            // does not.
            if (i < list.size - 1) {
                container.addView(View(ctx).apply {
                    // -1 is MATCH_PARENT, so the divider spans the full width at a height of one
                    // dp.
                    layoutParams = LinearLayout.LayoutParams(-1, activity.dp(1))
                    setBackgroundColor(0xFFEBEDEF.toInt())
                })
            }
        }

        // The container is the ScrollView's single child, so a long history scrolls inside the
        // dialog.
        val sv = ScrollView(ctx).apply {
            addView(container)
            setPadding(0, 0, 0, activity.dp(4))
        }

        MaterialAlertDialogBuilder(ctx)
            .setTitle("更新记录")
            .setView(sv)
            .setPositiveButton("知道了") { _, _ -> }
            .show()
    }
}
