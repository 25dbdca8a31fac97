package cn.belvivia.sc33ad;

import android.content.Context;

// SKELETON: replaced by the real class.
final class GamePatcher {
    static String findGame() { return null; }
    static int status() { return 2; }
    static String install(Context c) { return "未实现"; }
    static String restore() { return "未实现"; }
}
