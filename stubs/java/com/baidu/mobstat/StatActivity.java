// Stand-in for the Baidu Mobile Statistics SDK (com.baidu.mobstat, Baidu Mobstat jar).
// The real class reports page views from its lifecycle methods; here it is a plain Activity.
package com.baidu.mobstat;

import android.app.Activity;

public class StatActivity extends Activity {
}
