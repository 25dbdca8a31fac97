/*
 * A vertical list that bind rebuilds from a DailyStatus. It shows an optional bold run line, then
 * one row per DailyStatus.PIPELINE entry with the p[1] and p[2] texts, an optional state-coloured
 * pipeSub line, and a rounded state pill. p[0] is the key for pipeState and pipeSub, and it is
 * passed with p[1] to the OnNodeRun listener when the row is tapped; with no listener set, taps do
 * nothing.
 */
package cn.belvivia.sc33ad;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 流水线看板：PIPELINE 每行一个节点（名称/频率/账本小结 + 状态胶囊），点节点补跑。 */
public class PipelineDashboardView extends LinearLayout {
    public interface OnNodeRun { void onRunNode(String key, String name); }

    // pipeState 0..4 的文字与颜色
    static final String[] STATE = {"待执行", "执行中", "部分完成", "完成", "被拒"};
    /**
     * Same 0..4 indexing as STATE; any state used as an index must stay in that range.
     */
    static final int[] COLOR = {0xFF9E9E9E, 0xFF1565C0, 0xFFEF6C00, 0xFF2E7D32, 0xFFC62828};

    private OnNodeRun onRun;

    public PipelineDashboardView(Context c, AttributeSet a) { super(c, a); setOrientation(VERTICAL); }

    void setOnNodeRun(OnNodeRun r) { onRun = r; }

    void bind(DailyStatus s) {
        // Each bind replaces all previous rows.
        removeAllViews();
        String run = s.runText();
        if (!run.isEmpty()) {
            TextView h = text(run, 14, 0xFF222222); h.setTypeface(null, Typeface.BOLD);
            h.setPadding(0, dp(4), 0, dp(6));
            addView(h);
        }
        for (final String[] p : DailyStatus.PIPELINE) {
            int st = s.pipeState(p[0]);
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(6), 0, dp(6));
            LinearLayout texts = new LinearLayout(getContext());
            texts.setOrientation(VERTICAL);
            texts.addView(text(p[1], 14, 0xFF222222));
            texts.addView(text(p[2], 11, 0xFF888888));
            String sub = s.pipeSub(p[0]);
            if (!sub.isEmpty()) texts.addView(text(sub, 11, COLOR[st]));
            // Width 0 with weight 1 lets the text column take the remaining width and keeps the
            // pill at the right; -2 is WRAP_CONTENT.
            row.addView(texts, new LayoutParams(0, -2, 1));
            TextView pill = text(STATE[st], 12, 0xFFFFFFFF);
            pill.setPadding(dp(12), dp(6), dp(12), dp(6));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(12)); bg.setColor(COLOR[st]);
            pill.setBackground(bg);
            row.addView(pill);
            // onRun is read at tap time, so a listener set after bind still receives taps.
            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                if (onRun != null) onRun.onRunNode(p[0], p[1]); } });
            addView(row);
        }
    }

    private TextView text(String t, int size, int color) {
        TextView tv = new TextView(getContext()); tv.setText(t); tv.setTextSize(size); tv.setTextColor(color);
        return tv;
    }

    /**
     * Converts dp to pixels with truncation.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
}
