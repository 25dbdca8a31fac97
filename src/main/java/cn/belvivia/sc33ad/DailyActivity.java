package cn.belvivia.sc33ad;

import android.app.Activity;

// SKELETON: replaced by the real class.
public class DailyActivity extends Activity {
}
