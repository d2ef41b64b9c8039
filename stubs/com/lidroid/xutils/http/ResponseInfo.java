// Stand-in for xUtils 2's ResponseInfo: the result of a request (the body text for send, the
// written File for download).
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
