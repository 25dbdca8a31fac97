/*
 * Base activity that gives list pages their status colours and small view builders. Every builder
 * appends to content, so a subclass must assign content before calling any of them. addHeader and
 * addNote add single text lines. addRow adds a row with a weighted text column and an optional
 * rounded pill, followed by a one-pixel divider. pill and dp are the shared pieces that set the
 * badge look and convert sizes.
 */
package cn.belvivia.sc33ad;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 列表页（ControlActivity、DailyActivity）共用的状态色与 UI 小构件，都加到 content 里。 */
class RowsActivity extends Activity {

    /**
     * Pill colours. C_ING doubles as the default when addRow is given actionColor 0.
     */
    static final int C_BLOCK = 0xFFC62828;
    static final int C_CLAIM = 0xFFEF6C00;
    static final int C_DONE = 0xFF2E7D32;
    static final int C_ING = 0xFF1565C0;
    static final int C_TODO = 0xFF9E9E9E;

    /**
     * Container that all builders append to; while it is null, every add method fails on addView
     * with a NullPointerException.
     */
    LinearLayout content;

    // ── UI 小构件 ──
    void addHeader(String t) {
        TextView tv = new TextView(this); tv.setText(t); tv.setTextSize(15);
        tv.setTextColor(0xFF222222); tv.setTypeface(null, Typeface.BOLD);
        tv.setPadding(0, dp(14), 0, dp(4));
        content.addView(tv);
    }

    void addNote(String t) {
        // A null or empty note adds no view at all, so no blank gap appears.
        if (t == null || t.isEmpty()) return;
        TextView tv = new TextView(this); tv.setText(t); tv.setTextSize(12);
        tv.setTextColor(0xFF757575); tv.setPadding(0, dp(2), 0, dp(2));
        content.addView(tv);
    }

    /**
     * Each call adds exactly two children to content: the row and its divider. The title always
     * shows, the description line only when non-empty, and the pill only when action is non-empty;
     * the listener goes on the pill alone, so tapping the rest of the row does nothing.
     */
    void addRow(String title, String desc, String action, int actionColor, View.OnClickListener act) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(6), 0, dp(6));
        row.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView t1 = new TextView(this); t1.setText(title); t1.setTextSize(14); t1.setTextColor(0xFF222222);
        texts.addView(t1);
        if (desc != null && !desc.isEmpty()) {
            TextView t2 = new TextView(this); t2.setText(desc); t2.setTextSize(11); t2.setTextColor(0xFF888888);
            t2.setPadding(0, dp(2), 0, 0);
            texts.addView(t2);
        }
        // Width 0 with weight 1 gives the text column all space the pill leaves over, so long text
        // wraps instead of pushing the pill off the row; -2 is WRAP_CONTENT.
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));

        if (action != null && !action.isEmpty()) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.leftMargin = dp(8);
            // 0 counts as "no colour given", so a fully transparent colour can never be chosen
            // here; it falls back to C_ING.
            TextView pill = pill(action, actionColor == 0 ? C_ING : actionColor);
            if (act != null) pill.setOnClickListener(act);
            row.addView(pill, lp);
        }
        content.addView(row);
        // The divider is MATCH_PARENT (-1) wide and 1 pixel high, not 1 dp, in black at a low
        // alpha of 0x11.
        View div = new View(this); div.setBackgroundColor(0x11000000);
        content.addView(div, new LinearLayout.LayoutParams(-1, 1));
    }

    TextView pill(String text, int color) {
        TextView tv = new TextView(this);
        tv.setText(text); tv.setTextSize(12); tv.setTextColor(0xFFFFFFFF);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(12), dp(6), dp(12), dp(6));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(12)); bg.setColor(color);
        tv.setBackground(bg);
        return tv;
    }

    /**
     * Truncates toward zero, e.g. density 2.75 turns dp(14) = 38.5 into 38.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
}
