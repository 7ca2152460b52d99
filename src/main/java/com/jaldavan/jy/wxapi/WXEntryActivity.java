/*
 * Callback activity whose entire behaviour comes from DCloud's AbsWXCallbackActivity.
 */
package com.jaldavan.jy.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
