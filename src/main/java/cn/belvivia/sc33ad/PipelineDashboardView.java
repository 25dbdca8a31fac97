package cn.belvivia.sc33ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

// SKELETON: replaced by the real class.
public class PipelineDashboardView extends LinearLayout {
    public interface OnNodeRun { void onRunNode(String key, String name); }
    public PipelineDashboardView(Context c, AttributeSet a) { super(c, a); }
    void setOnNodeRun(OnNodeRun r) {}
    void bind(DailyStatus s) {}
}
