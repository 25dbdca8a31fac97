/*
 * Keeps one overlay TextView pinned at the top-left of the screen with the VPN status text. It
 * lives in static fields, so show, update and hide work without an instance. show does nothing
 * while a view exists, hide removes the view and clears the field, and update changes the text
 * only while the view is showing.
 */
package cn.belvivia.sc33ad;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/** 悬浮窗：左上角一小块，显示免广告状态。 */
final class FloatWindow {
    private static WindowManager wm;
    private static TextView tv;

    static void show(Context c) {
        if (tv != null) return;
        // The application context keeps the overlay from holding on to an activity.
        Context a = c.getApplicationContext();
        wm = (WindowManager) a.getSystemService(Context.WINDOW_SERVICE);
        tv = new TextView(a);
        tv.setText(MainVpnService.status());
        tv.setTextSize(12);
        tv.setTextColor(0xFFFFFFFF);
        tv.setBackgroundColor(0xCC1565C0);
        tv.setPadding(12, 6, 12, 6);
        @SuppressWarnings("deprecation")
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        wm.addView(tv, lp);
    }

    static void hide() {
        if (tv == null) return;
        wm.removeView(tv);
        tv = null;
    }

    static boolean showing() { return tv != null; }

    static void update(String s) { if (tv != null) tv.setText(s); }
}
