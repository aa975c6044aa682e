/*
 * Loads one ad description over HTTP, turns it into an Ad, and reports the outcome through Handler
 * messages. run posts any Ad cached in Config under adKey, then calls loadAdFromWeb. loadAdFromWeb
 * fetches the body with fetchStream, parses the JSON, and for ad types other than HTML and
 * STANDARD downloads the image into a cache file. It stores the Ad in Config and posts it.
 * handleMessage interprets the codes that notifyAd (1), notifyError (-1) and scheduleRefresh (2)
 * post, calling the listener and scheduling the next refresh. Config is the shared state for ads,
 * cookies and Last-Modified values.
 */
package com.talbeza.netad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.talbeza.android.util.PathUtils2;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NetAdRestClient implements Runnable {

	/**
	 * skip keeps calling the wrapped stream's skip until n bytes are skipped or a call skips
	 * nothing. For n=100, if the wrapped stream skips 40 and then 60, it returns 100; if it skips
	 * 40 and then 0, it returns 40.
	 */
	public class PatchInputStream extends FilterInputStream {

		protected PatchInputStream() {
			super(null);
		}

		@Override
		public long skip(long n) throws IOException {

			long skipped = 0L;
			while (skipped < n) {
				long count = in.skip(n - skipped);
				if (count == 0L)
					break;
				skipped += count;
			}
			return skipped;
		}
	}

	/**
	 * handleMessageInner calls abort once and clears the field before it handles each message.
	 */
	public interface InlineAbortInterface {
		void abort();
	}

	public enum ContentType {
		XML, JSON;
	}
	public static final Xml.Encoding encoding = Xml.Encoding.UTF_8;
	/**
	 * JSON selects the JSON branch of loadAdFromWeb.
	 */
	public static final ContentType contentType = ContentType.JSON;
	public final Handler handler;
	public final Context context;
	public final AdListener listener;
	public final String adKey;
	/**
	 * When set, this replaces the built-in JSON parsing, and a null result counts as a load error.
	 */
	public Ad.EnhancedCreateJsonAd jsonAdCreator = null;
	/**
	 * Volatile, so a value written on one thread is seen by the thread that handles messages.
	 */
	public volatile InlineAbortInterface inlineAbort = null;
	/**
	 * When false, loaded ads are not stored in Config and a cached image is never reused.
	 */
	public volatile boolean cacheEnabled = true;

	public NetAdRestClient(Context context, Handler handler, AdListener listener) {
		this.context = context;
		this.handler = handler;
		this.listener = listener;
		ContentType currentType = NetAdRestClient.contentType;
		ContentType type = ContentType.JSON;
		Xml.Encoding enc = Xml.Encoding.UTF_8;
		// adKey, taken from AdManager.url, is both the Config key of the last Ad and the lookup
		// key handed to the ad creator.
		adKey = AdManager.url;
	}

	/**
	 * Returns the sourceKey of the Ad cached under adKey, or adKey itself when none is cached.
	 */
	public final String getStoredUrl() {
		Config config = Config.getInstance();
		Ad ad = (Ad) config.lookup(adKey, null);
		if (ad != null) {
			return ad.sourceKey;
		} else {
			return adKey;
		}
	}

	/**
	 * Cookies and Last-Modified are kept in Config per adId. When cancelCache is true, no
	 * Last-Modified is sent, so the server returns the full body. The result is null for any
	 * non-2xx status, an exception or a missing body; both timeouts are 60000 ms, that is 60 s.
	 */
	public final InputStream fetchStream(String httpUrl, String adId, boolean cancelCache) {

		// Each adId gets its own cookie and Last-Modified entries in Config.
		String cookieKey = PathUtils2.join(adId, "CookieStore");
		String lastModifiedKey = PathUtils2.join(adId, "lastModified");
		InputStream input = null;
		String lastModified = null;
		if (!cancelCache) {
			lastModified = (String) Config.getInstance().lookup(lastModifiedKey, null);
		}
		HashMap<String, String> cookieStore = null;
		Config config = Config.getInstance();

		try {
			// The next handled message calls this abort and then clears the field.
			inlineAbort = new InlineAbortInterface() {

				@Override
				public void abort() {
					String cancelOnUserOpera = MGConnectionManager.cancelState;
				}
			};
			try {
				// A stored value that is not a HashMap is treated as having no cookies.
				cookieStore = (HashMap<String, String>) Config.getInstance().lookup(cookieKey, null);
			} catch (ClassCastException e) {
				e.printStackTrace();
				cookieStore = null;
			}
			MGConnectionManager.setCookies(cookieStore);

			MGConnectionManager.MGResponse response = MGConnectionManager.request(httpUrl, null, null, true, true, lastModified, null, null, 60000, 60000, null);
			if (response == null) {
				// A null response becomes an empty one, so the status check below still runs on an
				// object.
				response = new MGConnectionManager.MGResponse();
			}

			// Accepts 200 through 299 only, so a 304 reply or any error status ends in null.
			if (HttpURLConnection.HTTP_OK <= response.statusCode && response.statusCode < HttpURLConnection.HTTP_MULT_CHOICE) {
				if (response.lastModified != null) {
					config.store(lastModifiedKey, response.lastModified);
				}

				if (response.cookies != null) {
					config.store(cookieKey, response.cookies);
				}

				if (response.body != null) {
					input = new ByteArrayInputStream(response.body);
				}

				return input;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	/**
	 * An OutOfMemoryError during handling is passed to the listener stored in Config under
	 * "OutOfMemoryErrorListener", if there is one, and is not rethrown.
	 */
	public void handleMessage(Message message) {
		try {
			handleMessageInner(message);
		} catch (OutOfMemoryError e) {
			OutOfMemoryErrorListener listener = (OutOfMemoryErrorListener) Config.getInstance().lookup("OutOfMemoryErrorListener", null);
			if (listener != null) {
				listener.onOutOfMemoryError();
			}
		}
	}

	public final void handleMessageInner(Message message) {
		if (message == null) {
			return;
		}

		if (inlineAbort != null) {
			inlineAbort.abort();
			inlineAbort = null;
		}
		int message_what = message.what;
		switch (message_what) {
		// The package name is read once and cached in AdManager.packageName. The ad is shown
		// unless no package name can be found; an adId that differs from it is only logged.
		case 1:
			boolean pass = true;
			Ad ad = (Ad) message.obj;
			String packageName = null;
			if (ad != null) {
				if (context != null) {
					if (AdManager.packageName == null) {
						ApplicationInfo appInfo = context.getApplicationInfo();
						if (appInfo != null)
							packageName = appInfo.packageName;
						AdManager.packageName = packageName;
					} else {
						packageName = AdManager.packageName;
					}
				}
				if (packageName == null) {
					Log.e("PUBLIS", "Can not get application name from package manager.");
					pass = false;
				} else if (!ad.adId.equals(packageName)) {
					PathUtils2.log("Unknown package ", packageName, "PUBLIS");
				}

				if (pass) {
					listener.showAd(ad);
				}
			}
			// arg1 is 1 only for an ad that loadAdFromWeb has just posted; run posts the cached ad
			// with 0, so it neither schedules a refresh nor finishes.
			boolean adChanged = message.arg1 != 0;
			if (adChanged) {
				scheduleRefresh();
				listener.onAdFinished(null);
			}
			break;
		case 2:
			if (listener.canLoad()) {
				return;
			}
			return;
		// Posted by notifyError; ends the current ad and schedules the next attempt.
		case -1:
			listener.onAdFinished(null);
			scheduleRefresh();
			break;
		default:
			Log.e("PUBLIS", "unknown handle message.");
			break;
		}
	}

	/**
	 * Returns true only when an Ad was built, its image (where one is needed) was reused or saved,
	 * and the Ad was posted. Parse failures post -1 and return false.
	 */
	public final boolean loadAdFromWeb() {

		Ad ad = null;

		Config config = Config.getInstance();

		String url = getStoredUrl();
		InputStream is = fetchStream(adKey, url, true);
		String content;
		if (is == null) {
			Log.e("PUBLIS", "getStringOnWeb: is = null.");
			content = null;
		} else {
			InputStreamReader inputReader = new InputStreamReader(is);
			BufferedReader buffferedReader = new BufferedReader(inputReader);
			StringBuilder builder = new StringBuilder();
			try {
				String line;
				// readLine drops line terminators, so content is the lines joined with no
				// newlines. On an IOException, the part read so far is still used.
				while ((line = buffferedReader.readLine()) != null) {
					builder.append(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					buffferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			content = builder.toString();
		}

		if (content == null) {
			notifyError();
			return false;
		}

		if (contentType == ContentType.JSON) {
			Context context = this.context;
			String lookupUrl = adKey;
			Ad.EnhancedCreateJsonAd creator = jsonAdCreator;

			if (lookupUrl != null) {
				if (creator != null) {
					ad = creator.create(context, lookupUrl, content);
					if (ad == null) {
						notifyError();
						return false;
					}
				} else {
					JSONObject root = null;
					try {
						root = new JSONObject(content);
					} catch (JSONException e) {
						e.printStackTrace();
						root = null;
					}
					if (root != null) {
						Ad.AdType adtype = null;
						// A reply with no "type" key is treated as a standard ad.
						String adtypename = "standard";
						boolean error = false;
						String linkUrl = null;
						String imageUrl = null;
						String trackingUrl = null;
						String iconUrl = null;
						String adId = null;
						String viewText = null;

						try {
							if (root.has("type")) {
								adtypename = root.getString("type");
							}

							if (adtypename == null) {
								Log.e("PUBLIS", "Can not get adtype.");
								error = true;
							} else {
								try {
									// An unrecognized type name throws IllegalArgumentException,
									// which is caught and counted as an error.
									adtype = Ad.AdType.fromName(adtypename);
								} catch (IllegalArgumentException e) {
									Log.e("PUBLIS", "Unknown adtype.");
									error = true;
								} catch (NullPointerException e) {
									e.printStackTrace();
									error = true;
								}
								if (!error) {
									if (adtype == Ad.AdType.STANDARD) {
										// getString throws JSONException for a missing key, which
										// the outer catch turns into an error.
										linkUrl = root.getString("url");
										if (root.has("image_url")) {
											imageUrl = root.getString("image_url");
										}

										// For standard ads, line1 and line2 are kept in
										// trackingUrl and iconUrl; NetAdStandardAdView draws them
										// as title and description text.
										trackingUrl = root.getString("line1");
										iconUrl = root.getString("line2");
									} else if (adtype == Ad.AdType.HTML) {
										linkUrl = root.getString("url");
									} else if (adtype == Ad.AdType.BANNER) {
										linkUrl = root.getString("url");
										imageUrl = root.getString("image_url");
									} else {
										Log.e("PUBLIS", "Unknown adtype.");
										error = true;
									}
								}
								if (!error) {
									// "application" becomes adId, which handleMessageInner
									// compares with the app's package name; "publisher" becomes
									// the text.
									adId = root.getString("application");
									viewText = root.getString("publisher");
									if (adId == null) {
										Log.e("PUBLIS", "Can not get application name from NetAd.");
										error = true;
									} else {
										ad = new Ad();
										ad.context = context;
										ad.type = adtype;
										ad.adId = adId;
										ad.text = viewText;
										ad.linkUrl = linkUrl;
										ad.imageUrl = imageUrl;
										ad.trackingUrl = trackingUrl;
										ad.iconUrl = iconUrl;
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							error = true;
						}

						if (error) {
							ad = null;
						}
					}
				}
			}
		} else if (contentType == ContentType.XML) {
			// XML content is not parsed; ad stays null
		} else {
			Log.e("PUBLIS", "Unknown content type.");
			notifyError();
			return false;
		}

		if (ad == null) {
			notifyError();
			return false;
		}

		if (ad.type == Ad.AdType.HTML) {

		} else if (ad.type == Ad.AdType.STANDARD) {

		} else {
			// Only ad types other than HTML and STANDARD download an image here.
			boolean cancelCache = true;
			if (ad.imageUrl != null) {

				String uidOld = null;
				String uidNew = null;
				Ad prev = (Ad) config.lookup(adKey, null);
				if (prev != null && prev.imageUrl != null) {
					// The "u" query parameter identifies the image. For example, an old URL ending
					// in ?u=abc and a new one ending in ?u=abc count as the same image.
					uidOld = Uri.parse(prev.imageUrl).getQueryParameter("u");
				}

				uidNew = Uri.parse(ad.imageUrl).getQueryParameter("u");

				// reuse the cached image only when it is the same image and still available
				if (!(prev != null && !prev.hasBitmap()) && cacheEnabled && (uidOld != null)
						&& (uidOld.equals(uidNew))) {
					// Reusing the cached image: Last-Modified is sent, and the file already on
					// disk may be kept.
					cancelCache = false;
				} else {
					cancelCache = true;
				}

				// With cancelCache false, Last-Modified is sent. A not-modified reply then yields null, and
				// the cached file is kept.
				InputStream iconInputStream = fetchStream(ad.imageUrl, getStoredUrl(), cancelCache);

				System.gc();
				boolean imageSaved = false;

				if (iconInputStream != null) {
					// Holds the Ad class lock while the cache file is written, checked and
					// possibly deleted.
					synchronized (Ad.class) {
						FileOutputStream os = null;
						String filename = ad.computeCacheKey();
						// The buffer holds 51200 bytes (50 KiB). The loop ends when read returns
						// -1 at end of stream.
						byte[] buffer = new byte[51200];
						boolean written = false;

						try {
							os = new FileOutputStream(filename);

							int nbytes = 0;
							while ((nbytes = iconInputStream.read(buffer)) > 0) {
								os.write(buffer, 0, nbytes);
							}
							written = true;
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Throwable t) {
							// On any other Throwable the stream is closed, an unusable file is
							// removed, and the Throwable is rethrown.
							if (os != null)
								try {
									os.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							if (!ad.hasBitmap()) {
								File cacheFile = new File(filename);
								if (!cacheFile.isDirectory() && cacheFile.exists()) {
									cacheFile.delete();
								}
							}
							throw t;
						}

						if (os != null)
							try {
								os.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						// A written file that hasBitmap rejects is deleted. imageSaved is true only for a
						// file that was written and is usable.
						if (!ad.hasBitmap()) {
							File cacheFile = new File(filename);
							if (!cacheFile.isDirectory() && cacheFile.exists()) {
								cacheFile.delete();
							}
						} else {
							imageSaved = written;
						}
					}

					try {
						iconInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					System.gc();
				}

				// Continues when the cached image is reused or a new one was saved. A needed image
				// that was not saved returns false without posting any message.
				if (!cancelCache || imageSaved) {
				} else {
					return false;
				}
			}
		}

		// The stored Ad is what run posts first next time and what getStoredUrl reads.
		if (cacheEnabled) {
			config.store(adKey, ad);
		}

		notifyAd(ad, true);

		return true;
	}

	/**
	 * Removes pending messages with this code, so at most one of each code stays queued after the
	 * send that follows.
	 */
	public final void cancelMessages(int key) {
		boolean hasMessage = handler.hasMessages(key);
		if (hasMessage) {
			handler.removeMessages(key);
		}
	}

	public final void notifyError() {
		cancelMessages(-1);
		Message msg = new Message();
		msg.what = -1;
		handler.sendMessage(msg);
	}

	public final void notifyAd(final Ad ad, boolean updateFlag) {
		cancelMessages(1);
		Message msg = new Message();
		msg.what = 1;
		// arg1 = 1 makes handleMessageInner schedule a refresh and call onAdFinished.
		if (updateFlag) {
			msg.arg1 = 1;
		} else {
			msg.arg1 = 0;
		}
		msg.obj = ad;
		handler.sendMessage(msg);
	}

	public final void scheduleRefresh() {
		cancelMessages(2);
		Message msg = handler.obtainMessage(2);
		msg.what = 2;

		// The interval is taken as seconds; for example, 30 gives a 30000 ms delay.
		long millisec = listener.getRefreshInterval() * 1000;
		handler.sendMessageDelayed(msg, millisec);
	}

	@Override
	public void run() {
		try {
			Config config = Config.getInstance();

			// The cached ad is posted first so it can show before the network load completes.
			synchronized (this) {
				Ad prev = (Ad) config.lookup(adKey, null);
				if (prev != null) {
					notifyAd(prev, false);
				}
			}

			// The class lock lets only one client instance run loadAdFromWeb at a time.
			synchronized (NetAdRestClient.class) {
				loadAdFromWeb();
			}
		} catch (OutOfMemoryError e) {
			OutOfMemoryErrorListener listener = (OutOfMemoryErrorListener) Config.getInstance().lookup("OutOfMemoryErrorListener", null);
			if (listener != null) {
				listener.onOutOfMemoryError();
			}
		}
	}

}
