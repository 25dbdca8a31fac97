package cn.belvivia.sc33ad;

import android.app.Activity;

// SKELETON: replaced by the real class.
public class Dash3DActivity extends Activity {
}
