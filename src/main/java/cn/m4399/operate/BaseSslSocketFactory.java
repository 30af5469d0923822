/*
 * Abstract base for SSL socket factories that holds the platform's default HTTPS factory for
 * subclasses.
 */
package cn.m4399.operate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public abstract class BaseSslSocketFactory extends SSLSocketFactory {

	protected SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

}
