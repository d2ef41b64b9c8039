package com.drarorel.android.util;

/**
 * The app's name for the reader's GeneralUtil: every static member (ParseInt, SHA1, CalcMd5,
 * TimeInterval, getTodayString, FormatParse, CloseSoftInput, isNetworkConnected, IsWifiConnect)
 * is inherited from it.
 */
public class GeneralUtil extends com.drarorel.android.cajreader.utils.GeneralUtil {
}
