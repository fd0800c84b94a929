/*
 * Sends HTTP requests through one AndroidHttpClient shared by every instance and created lazily by
 * initClient. An instance is configured with setUrl, setBody and an optional cookie store,
 * progress listener and encryption flag, then a fetch method runs. GET and form POST both go
 * through executeRequest, which hands back the response entity only for status 200 and otherwise
 * stores statusCode and reasonPhrase on the instance. Most methods report failure as null or false
 * with the cause in the static lastException, uploadMultipart rethrows instead, and each WithRetry
 * method calls its base method up to three times.
 */
package com.cylara.mobiaudit.util;

import android.annotation.SuppressLint;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.util.Log;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.util.view.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP helper for posting forms, fetching strings and downloading or uploading files.
 */
public class HttpFetcher {
	private static final String TAG = HttpFetcher.class.getName();
	/**
	 * Static, so once initClient creates it, every instance uses the same client and settings.
	 */
	private static AndroidHttpClient client;
	/**
	 * Written by error responses in executeRequest and by successful uploads; nothing clears it.
	 */
	private String reasonPhrase;

	// maybe null
	private CookieStore cookieStore;
	/**
	 * Stays 0 until a non-200 response arrives; only error codes are stored and nothing resets it.
	 */
	private int statusCode = 0;

	/**
	 * Static, so it holds the latest exception from any instance.
	 */
	public static Exception lastException = null;

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public HttpFetcher() {
	}

	/**
	 * Sends the external-storage file as a multipart part named userfile to the current URL;
	 * errors propagate from uploadMultipart.
	 */
	public String uploadFile(String fileName, String resourceName, String contentType) {
		File _file = new File(Environment.getExternalStorageDirectory(), fileName);
		MultipartEntity _entity = new MultipartEntity();
		FileBody _body = new FileBody(_file, resourceName, contentType, null);
		_entity.addPart("userfile", _body);
		return uploadMultipart(_entity);	
	}

	public String uploadFileWithRetry(String fileName, String resourceName, String contentType) {
		String _string = null;
		for (int i = 0; i < 3; i++) {
			try {
				_string = uploadFile(fileName, resourceName, contentType);		
			} catch (Exception e) {
				lastException = e;
				e.printStackTrace();
				_string = null;
			}
			if (_string != null)
				break;
		}
		return _string;
	}


	/**
	 * Returns the body of a 200 response. Any other status is logged and stored, then an exception
	 * carrying the code and body is thrown; every exception is recorded, the entity drained, and
	 * the same exception rethrown unchecked through sneakyThrow. The cookie store is not applied
	 * here.
	 */
	public String uploadMultipart(MultipartEntity multipart) {
		String _buff = null;
		initClient();

		HttpEntity _entity = null;
		try {
			HttpPost _post = new HttpPost(getUrl());
			_post.setHeader("Connection", "keep-alive");
			_post.setEntity(multipart);

			// make request
			HttpResponse _resp = client.execute(_post);
			int _code = _resp.getStatusLine().getStatusCode();
			if (_code != 200) {
				_entity = _resp.getEntity();
				_buff = IOUtils.toString(_entity.getContent());
				Log.e(TAG, "HTTP: " + _code + "URL: " + url + "\n" + _buff);
				statusCode = _code;
				_entity.consumeContent();
				throw new Exception("HTTP " + _code + " " + _buff);
			}

			// get content
			_entity = _resp.getEntity();
			_buff = IOUtils.toString(_entity.getContent());
			reasonPhrase = _resp.getStatusLine().getReasonPhrase();

			_entity.consumeContent();
		} catch (Exception e) {
			lastException = e;
			e.printStackTrace();
			if (_entity != null) {
				try {
					_entity.consumeContent();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			throw HttpFetcher.<RuntimeException>sneakyThrow(e);
		}

		return _buff;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at run time, so the original exception object is thrown unchanged;
		// the caller picks T as RuntimeException so no throws clause is needed, and the return
		// type lets it write throw for the compiler.
		throw (T) thrown;
	}

	/*************************** INSTANCE ****************************/

	String method = "GET";
	String url;
	String body;
	private boolean encryptionEnabled = false;

	/**
	 * Set the request URL to fetch
	 */
	public HttpFetcher setUrl(String url) {
		this.url = url;
		return this;
	}
	
	/**
	 * Sent as a UTF-8 string entity by the POST methods; getString and downloadFile ignore it.
	 */
	public HttpFetcher setBody(String body) {
		this.body = body;
		return this;
	}

	/**
	 * Create and configure the shared {@link AndroidHttpClient} used by all
	 * {@link HttpFetcher} instances.
	 */
	private void initClient() {
		// 30-second connect timeout, 90-second socket timeout and redirect following, applied only
		// when the client is first built.
		if (client == null) {
			client = AndroidHttpClient.newInstance(MobiAuditApplication.getUserAgent());
			// Set default connection parameters
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 90000);

			HttpClientParams.setRedirecting(client.getParams(), true);
		}
	}

	/**
	 * Returns null for a non-200 status, a failed request or a failed read; any entity received is
	 * drained either way.
	 */
	public String getString() {
		String _string = null;
		HttpEntity _entity = getEntity(url);
		if (_entity != null) {
			try {
				_string = IOUtils.toString(_entity.getContent());
			} catch (Exception e) {
				lastException = e;
				e.printStackTrace();
			}
			try {
				_entity.consumeContent();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return _string;
	}

	public String getUrl() {
		return url;
	}

	private HttpEntity getEntity(String url) {
		return executeRequest(url, null, false);
	}

	private HttpEntity postEntity(String url, String body) {
		return executeRequest(url, body, true);
	}

	/**
	 * Returns the unread entity for status 200 only, leaving the caller to consume it. Every
	 * request, GET included, carries a form-urlencoded Content-Type. A set cookie store is
	 * attached through a new context for each request, so the client reads and saves cookies in
	 * it.
	 */
	private HttpEntity executeRequest(String url, String body, boolean postData) {
		HttpEntity _entity = null;
		try {
			// Prepare client and request
			initClient();
			HttpRequestBase _req;
			if (postData) {
				_req = new HttpPost(url);
				((HttpPost) _req).setEntity(new StringEntity(body, "UTF-8"));
			} else {
				_req = new HttpGet(url);
			}

			// Set headers
			_req.setHeader("Content-Type", "application/x-www-form-urlencoded");
			_req.setHeader("Connection", "Keep-Alive");

			// Make request
			HttpResponse _resp = null;
			if (cookieStore != null) {
				HttpContext _ctx = new BasicHttpContext();
				_ctx.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
				_resp = client.execute(_req, _ctx);
			} else {
				_resp = client.execute(_req);
			}

			// Fetch content and return reader
			if (_resp.getStatusLine().getStatusCode() != 200) {
				HttpEntity _errorEntity = _resp.getEntity();
				String _buff = IOUtils.toString(_errorEntity.getContent());
				Log.e(TAG, "HTTP: " + _resp.getStatusLine().getStatusCode() + "URL: " + url + "\n" + _buff);
				statusCode = _resp.getStatusLine().getStatusCode();
				reasonPhrase = _resp.getStatusLine().getReasonPhrase();
				_errorEntity.consumeContent();
			} else {
				// compression stats
				Header originalLengthHeader = _resp.getFirstHeader("Content-Length-Original");
				Header gzipLengthHeader = _resp.getFirstHeader("Content-Length");
				// Logs the compression ratio when both length headers exist: 1000 original and 250
				// sent bytes log 75. A header that is not an integer throws NumberFormatException,
				// which the catch turns into a null result even for status 200.
				if (originalLengthHeader != null && gzipLengthHeader != null) {
					Log.i(TAG, "SI: url=" + url);
					Log.i(TAG, "SI: org=" + originalLengthHeader.getValue());
					Log.i(TAG, "SI: zip=" + gzipLengthHeader.getValue());
					int originalLength = Integer.parseInt(originalLengthHeader.getValue());
					int gzipLength = Integer.parseInt(gzipLengthHeader.getValue());

					DecimalFormat df = new DecimalFormat("#.##");
					Log.i(TAG, "SI: r=" + df.format((1 - ((float) gzipLength / (float) originalLength)) * 100));
				}
				_entity = _resp.getEntity();
			}
		} catch (Exception e) {
			lastException = e;
			e.printStackTrace();
		}
		return _entity;
	}

	/**
	 * Download the content of this {@link HttpFetcher}'s URL into the given
	 * file on external storage; returns true on success.
	 */
	public boolean downloadFile(String outputFile) {
		// Streams the GET body into the external-storage file, overwriting any earlier content;
		// true only after the copy is flushed and closed.
		boolean _result = false;
		HttpEntity _entity = null;
		OutputStream _output = null;
		try {
			_entity = getEntity(url);
			if (_entity != null) {
				// Stream response into file as entities are read
				InputStream _input = _entity.getContent();
				if (!FileStorage.ensureParentDirs(outputFile)) {
					Log.i(TAG, "WTF: createDirs failed: " + outputFile);
					_entity.consumeContent();
				} else {
					File _file = new File(Environment.getExternalStorageDirectory(), outputFile);
					_output = new FileOutputStream(_file);

					long _length = _entity.getContentLength();
					// getContentLength is negative when unknown, so progress reporting needs a
					// known positive length as well as a listener.
					if (_length > 0 && progressListener != null) {
						_output = new ProgressOutputStream(_length, _output, progressListener);
					}
					IOUtils.copy(_input, _output);
					_output.flush();
					_output.close();

					_entity.consumeContent();
					_result = true;
				}
			}
		} catch (Exception e) {
			lastException = e;
			e.printStackTrace();
			IOUtils.closeQuietly(_output);
			if (_entity != null) {
				try {
					_entity.consumeContent();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		return _result;
	}

	public boolean downloadFileWithRetry(String outputFile) {
		boolean _result = false;
		for (int i = 0; i < 3; i++) {
			_result = downloadFile(outputFile);
			if (_result)
				break;
		}
		return _result;
	}


	/**
	 * Returns the POST response text, or null on a non-200 status or any failure.
	 */
	public String postString() {
		HttpEntity _entity = null;
		String _string = null;
		try {
			_entity = postEntity(url, body);
			if (_entity != null) {
				InputStream _stream = null;
				// Inflater(true) reads raw deflate data without a zlib header; a response with no
				// Content-Type makes getContentType() null, and the resulting exception is caught,
				// giving null.
				if (_entity.getContentType().getValue().startsWith("application/x-zip-compressed")) {
					_stream = _entity.getContent();
					_stream = new InflaterInputStream(_stream, new Inflater(true));
				} else {
					_stream = _entity.getContent();
				}
				_string = IOUtils.toString(_stream);
				_entity.consumeContent();
			}
		} catch (Exception e) {
			lastException = e;
			e.printStackTrace();
			if (_entity != null) {
				try {
					_entity.consumeContent();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		return _string;
	}

	public String getStringWithRetry() {
		String _string = null;
		for (int i = 0; i < 3; i++) {
			_string = getString();
			if (_string != null)
				break;
		}
		return _string;
	}

	/**
	 * && binds before ||, so the loop ends on a body or once statusCode and reasonPhrase are both
	 * set; since neither is reset, an error left by an earlier call on this instance also ends it
	 * after one try.
	 */
	public String postStringWithRetry() {
		String _string = null;
		for (int i = 0; i < 3; i++) {
			_string = postString();
			// stop once the server has answered with an error status
			if (_string != null || statusCode != 0 && reasonPhrase != null)
				break;
		}
		return _string;
	}

	public boolean downloadZipToFileWithRetry(String outputFile) {
		boolean _result = false;
		for (int i = 0; i < 3; i++) {
			_result = downloadZipToFile(outputFile);
			if (_result)
				break;
		}
		return _result;
	}

	/**
	 * Like downloadFile but POSTs the body and inflates a zip-typed response. When encryption
	 * applies, the plain file stream is kept in _encryptedFileOutput so it is flushed and closed
	 * after the cipher stream; without it the inflated bytes are written as received.
	 */
	@SuppressLint("NewApi")
	public boolean downloadZipToFile(String outputFile) {
		OutputStream _encryptedFileOutput = null;
		boolean _result = false;
		HttpEntity _entity = null;
		OutputStream _output = null;
		try {
			_entity = postEntity(url, body);
			if (_entity != null) {
				// Stream response into file as entities are read
				InputStream _input;
				if (_entity.getContentType().getValue().startsWith("application/x-zip-compressed")) {
					_input = _entity.getContent();
					_input = new InflaterInputStream(_input, new Inflater(true));
				} else {
					_input = _entity.getContent();
				}
				if (!FileStorage.ensureParentDirs(outputFile)) {
					Log.i(TAG, "WTF: createDirs failed: " + outputFile);
					_entity.consumeContent();
				} else {
					File _file = new File(Environment.getExternalStorageDirectory(), outputFile);
					_output = new FileOutputStream(_file);

					// Needs both the application-wide setting and setEncryptionEnabled(true).
					if (MobiAuditApplication.getInstance().isEncrypted() && encryptionEnabled) {
						_encryptedFileOutput = _output;
						_output = CipherFileIo.encryptStream(_output);
					}

					IOUtils.copy(_input, _output);
					_output.flush();
					_output.close();

					if (_encryptedFileOutput != null) {
						_encryptedFileOutput.flush();
						_encryptedFileOutput.close();
					}
					_entity.consumeContent();
					_result = true;
				}
			}
		} catch (Exception e) {
			lastException = e;
			e.printStackTrace();
			IOUtils.closeQuietly(_output);
			IOUtils.closeQuietly(_encryptedFileOutput);
			if (_entity != null) {
				try {
					_entity.consumeContent();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		return _result;
	}


	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

	/**
	 * Used only by downloadFile.
	 */
	private ProgressListener progressListener;

	public void setProgressListener(ProgressListener listener) {
		this.progressListener = listener;
	}

	public void setEncryptionEnabled(boolean encryptionEnabled) {
		this.encryptionEnabled = encryptionEnabled;
	}
}
