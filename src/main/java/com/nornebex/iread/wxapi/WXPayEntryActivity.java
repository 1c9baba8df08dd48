/*
 * Passes the intent that launched this activity to WeChatLibModule.handleIntent and finishes
 * immediately, so no screen stays open.
 */
package com.nornebex.iread.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.wechatlib.WeChatLibModule;

public class WXPayEntryActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WeChatLibModule.handleIntent(getIntent());
    finish();
  }

}
