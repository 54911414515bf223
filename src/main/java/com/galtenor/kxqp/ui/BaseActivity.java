package com.galtenor.kxqp.ui;

import android.app.Activity;

/**
 * Base of the app's plain screens (TaskManagerActivity).
 */
public class BaseActivity extends Activity {
}
