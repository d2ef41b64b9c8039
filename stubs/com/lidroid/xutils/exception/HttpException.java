// Stand-in for xUtils 2's HttpException: the failure handed to RequestCallBack.onFailure (an I/O
// error, or an HTTP status outside 2xx).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	public HttpException(String detailMessage) {
		super(detailMessage);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
