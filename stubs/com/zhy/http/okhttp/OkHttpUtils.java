// Stand-in for the okhttputils library's OkHttpUtils (com.zhy): one shared com.squareup.okhttp.OkHttpClient
// that the app configures here (debug logging tag, connect timeout, trusted certificates) and that
// the download code takes through getOkHttpClient().
package com.zhy.http.okhttp;

import android.util.Log;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class OkHttpUtils {
	private static OkHttpUtils instance;
	private final OkHttpClient client = new OkHttpClient();
	private volatile String debugTag;

	private OkHttpUtils() {
		// logs each request and its status under the tag set by debug()
		client.interceptors().add(new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				Request request = chain.request();
				Response response = chain.proceed(request);
				String tag = debugTag;
				if (tag != null)
					Log.d(tag, request.method() + " " + request.urlString() + " -> " + response.code());
				return response;
			}
		});
	}

	public static synchronized OkHttpUtils getInstance() {
		if (instance == null)
			instance = new OkHttpUtils();
		return instance;
	}

	public OkHttpUtils debug(String tag) {
		debugTag = tag;
		return this;
	}

	public void setConnectTimeout(long timeout, TimeUnit unit) {
		client.setConnectTimeout(timeout, unit);
	}

	/**
	 * Makes the client trust exactly the given X.509 certificates for HTTPS. With none given, the
	 * platform's trusted certificates stay in use.
	 */
	public void setCertificates(InputStream... certificates) {
		if (certificates == null || certificates.length == 0)
			return;
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null);
			for (int i = 0; i < certificates.length; i++) {
				keyStore.setCertificateEntry("cert" + i, factory.generateCertificate(certificates[i]));
				certificates[i].close();
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			client.setSslSocketFactory(context.getSocketFactory());
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public OkHttpClient getOkHttpClient() {
		return client;
	}
}
