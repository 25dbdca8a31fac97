/*
 * Shows the pipeline board in a tilted perspective. onCreate builds a scrolling column with a
 * loading/error label above a PipelineDashboardView rotated about its X axis. While resumed, a
 * self-rescheduling runnable loads a DailyStatus every 3 seconds on one background thread, falling
 * back to the remote status when the local one is not ok. On the UI thread it either binds the
 * board or shows the error, switching which of the two views is visible.
 */
package cn.belvivia.sc33ad;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 流水线 3D：同一块看板加透视倾斜，每 3 秒刷新。 */
public class Dash3DActivity extends Activity {
    private final Handler h = new Handler(Looper.getMainLooper());
    private final ExecutorService ex = Executors.newSingleThreadExecutor();
    private PipelineDashboardView board;
    private TextView tvErr;
    /**
     * Set and cleared only on the main thread, in poll and in the UI callback, so at most one load
     * is pending.
     */
    private boolean loading = false;
    private final Runnable poll = new Runnable() { @Override public void run() { load(); h.postDelayed(this, 3000); } };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        float dens = getResources().getDisplayMetrics().density;
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // 24 dp of padding, converted to pixels with the screen density.
        col.setPadding((int) (24 * dens), (int) (24 * dens), (int) (24 * dens), (int) (24 * dens));
        tvErr = new TextView(this); tvErr.setText("加载中…");
        col.addView(tvErr);
        board = new PipelineDashboardView(this, null);
        // The camera distance is scaled by density so the same tilt gives a similar perspective on
        // different screens.
        board.setCameraDistance(6000 * dens);   // 透视：镜头拉远，向后倾
        board.setRotationX(18);
        col.addView(board);
        ScrollView sv = new ScrollView(this);
        sv.addView(col);
        setContentView(sv);
    }

    @Override protected void onResume() { super.onResume(); h.post(poll); }
    @Override protected void onPause() { super.onPause(); h.removeCallbacks(poll); }
    @Override protected void onDestroy() { super.onDestroy(); ex.shutdownNow(); }

    private void load() {
        if (loading) return;
        loading = true;
        ex.execute(new Runnable() { public void run() {
            DailyStatus s = DailyStatus.load();                     // 游戏本地优先，否则远程
            // The remote status is fetched only when local fails and is shown only if it is ok;
            // otherwise the local failure text is displayed.
            DailyStatus r = s.ok ? null : DailyStatus.loadRemote(false);
            final DailyStatus shown = (r != null && r.ok) ? r : s;
            runOnUiThread(new Runnable() { public void run() {
                loading = false;
                // loading is cleared before this check, so the next resume can poll again.
                if (isFinishing() || isDestroyed()) return;
                tvErr.setVisibility(shown.ok ? View.GONE : View.VISIBLE);
                board.setVisibility(shown.ok ? View.VISIBLE : View.GONE);
                if (shown.ok) board.bind(shown); else tvErr.setText("⚠ " + shown.err);
            }});
        }});
    }
}
