package cn.belvivia.sc33ad;

import android.net.VpnService;

import java.util.ArrayList;
import java.util.List;

// SKELETON: replaced by the real class.
public class MainVpnService extends VpnService {
    static boolean isRunning() { return false; }
    static String status() { return "未启动"; }
    static List<String> logs() { return new ArrayList<String>(); }
    static String tunnelLogTail() { return ""; }
}
