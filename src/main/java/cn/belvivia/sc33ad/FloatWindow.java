package cn.belvivia.sc33ad;

import android.content.Context;

// SKELETON: replaced by the real class.
final class FloatWindow {
    static void show(Context c) {}
    static void hide() {}
    static boolean showing() { return false; }
    static void update(String s) {}
}
