// Stand-in for xUtils 2's HttpHandler: the handle HttpUtils returns for a running request. The app
// only keeps it in a field.
package com.lidroid.xutils.http;

public class HttpHandler<T> {
}
