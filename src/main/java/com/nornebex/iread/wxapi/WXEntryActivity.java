/*
 * Hands the intent that launched this activity to WeChatLibModule.handleIntent, then finishes at
 * once without showing anything.
 */
package com.nornebex.iread.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.wechatlib.WeChatLibModule;

public class WXEntryActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WeChatLibModule.handleIntent(getIntent());
    finish();
  }
}
