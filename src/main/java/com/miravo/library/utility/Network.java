package com.miravo.library.utility;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * Static HTTP helpers and URL parsers. The trusted-host state is static, so the whole process
 * shares it.
 */
public class Network {

	//region * Variables *
	static Map<String, String> mTrustedHosts = null;
	//endregion

	/**
	 * Open and return a new HttpURLConnection to the specified URL
     */
	public static HttpURLConnection getURLConnection(String urlString) throws Exception {
		try {
			General.Log.v();
		} catch (Exception ex) {
		}
		// Defaults the request method to GET.
		return getURLConnection(urlString, "GET");
	}

	/**
	 * Open and return a new HttpURLConnection to the specified URL
     */
	public static HttpURLConnection getURLConnection(String urlString, String requestMethod) throws Exception {
		try {
			General.Log.d(String.format("%s: %s", requestMethod, urlString));
		} catch (Exception ex) {
		}

		URL url = new URL(urlString);
		URI uri;
		try {
			// Strings with characters URI rejects, such as spaces, fail here. The multi-argument
			// constructor below quotes those characters instead of throwing.
			uri = new URI(urlString);
		} catch (URISyntaxException ex) {
			uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
		}
		HttpURLConnection httpURLConnection = (HttpURLConnection) uri.toURL().openConnection();
		// Allows 10 seconds to establish the connection; the read timeout is not set here.
		httpURLConnection.setConnectTimeout(10000);
		httpURLConnection.setRequestMethod(requestMethod);
		httpURLConnection.setInstanceFollowRedirects(true);
		// This static setter changes redirect handling for every HttpURLConnection created
		// afterwards, not just this one.
		HttpURLConnection.setFollowRedirects(true);
		return httpURLConnection;
	}

	/**
	 * Read the given input stream and return the data as a single string.
     */
	public static String fetch(InputStream stream) {
		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		String data = null;
		try {
			// Decodes with the platform default charset. The stream is not closed here, so the
			// caller still owns it.
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			StringBuilder sb = new StringBuilder();

			String line = null;
			// readLine drops line terminators, so lines are joined with nothing between them:
			// "a\nb" comes back as "ab". On a read error the result is null, not a partial string.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

			data = sb.toString();
		} catch (Exception ex) {
			try {
				General.Log.w(ex.getMessage());
			} catch (Exception e) {
			}
		}

		return data;
	}

	/**
	 * Return the part of the URL between "://" and the first "?"
	 * Can be used to parse the action from a SPDUI URL
     */
	public static String parseURLCommand(String url) {
		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		String command = null;
		try {
			// URL format: spdui://<action>?<parm1>=<value1>&<parm2>=<value2>...
			command = url.split("://")[1].split("\\?")[0];
		} catch (Exception ignored) {
		}

		return command;
	}

	/**
	 * Return the path of a URL as an array of strings
	 * Can be used to parse the action from a URL
     */
	public static String[] parseURLPath(String URL) {
		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		String[] pathArray = null;
		if (URL != null) {
			pathArray = URL.split("/");
		}

		return pathArray;
	}

	/**
	 * Return an array of parameter/value pairs from the URL
	 * for example: spdui://action?skewtext=The+sky+is+the+limit&feature=large_size_gifts
     */
	public static Map<String, String> parseAndDecodeURLArguments(String url) {
		return parseAndDecodeURLArguments(url, false);
	}

	/**
	 * Return an array of parameter/value pairs from the URL
	 * URLs are formatted like so:
	 * spdui://shopperdisplayadd?ad_id=123&clip_type=XXX&parameters=spdui%3A%2F%2F%3Fsw6Action%3Dspdui_showview%26spdui_timer%3D10%26spdui_viewidentifier%3Dfull_screen_image_view%3Fad_id%3Df5f3c9e1-eb05-432d-8661-59245bf2d3a6%3Fimage_file_name%3Dskews2test1.jpg
	 * The encoded portion of the URL is decoded and parsed as well
     */
	public static Map<String, String> parseDecodeAndSeperateURLArguments(String url) {
		return parseAndDecodeURLArguments(url, true);
	}

	/**
	 * Return an array of parameter/value pairs from the URL
	 * URLs are formatted like so:
	 * spdui://shopperdisplayadd?ad_id=123&clip_type=XXX&parameters=spdui%3A%2F%2F%3Fsw6Action%3Dspdui_showview%26spdui_timer%3D10%26spdui_viewidentifier%3Dfull_screen_image_view%3Fad_id%3Df5f3c9e1-eb05-432d-8661-59245bf2d3a6%3Fimage_file_name%3Dskews2test1.jpg
	 * When separateArguments is set, the whole URL is decoded first and every "?"-separated section is parsed
     */
	private static Map<String, String> parseAndDecodeURLArguments(String url, boolean separateArguments) {
		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		// The result is never null; a parse failure leaves it empty or partly filled.
		Map<String, String> URLParametersMap = new HashMap<>();
		try {
			String[] URLParameters = null;

			if (separateArguments) {
				ArrayList<String> URLParametersList = new ArrayList<>();
				// Decoding the whole URL first turns encoded "?" and "&" inside values into
				// separators, so a nested URL contributes its own pairs. Section 0, the scheme and
				// action, is skipped.
				String[] splitParameters = URLDecoder.decode(url).split("\\?");
				for (int i = 1; i < splitParameters.length; i++) {
					String[] tempArray = splitParameters[i].split("&");
					for (int j = 0; j < tempArray.length; j++) {
						URLParametersList.add(tempArray[j]);
					}
				}
				URLParameters = URLParametersList.toArray(new String[URLParametersList.size()]);
			} else {
				// Only the text between the first and second "?" is read. With no "?" this throws,
				// and an empty map is returned.
				URLParameters = url.split("\\?")[1].split("&");
			}

			// Each entry is split on every "=", so a value containing "=" keeps only the text
			// before the second "=". Entries with no "=" or an empty value are dropped, and a
			// repeated name keeps its last value.
			for (int i = 0; i < URLParameters.length; i++) {
				// Split into name/value pairs
				String[] parameter = URLParameters[i].split("=");

				// Decode the parameter value (as it could be URL encoded) and add to map
				if (parameter.length >= 2) {
					URLParametersMap.put(parameter[0], URLDecoder.decode(parameter[1]));
				}
			}
		} catch (Exception ex) {
			try {
				General.Log.w(ex.getMessage());
			} catch (Exception e) {
			}
		}

		return URLParametersMap;
	}

	/**
	 * If the given URL uses the HTTPS protocol
	 * add its host to the hosts accepted for HTTPS connections
     */
	public static void trust(String sourceURL) {
		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		try {
			URL url = new URL(sourceURL);
			// Only HTTPS hosts are recorded; other schemes and malformed URLs leave the trusted
			// set unchanged.
			if (url.getProtocol().equals("https")) {
				trustHost(url.getHost());
			}
		} catch (Exception ex) {
			try {
				General.Log.w(ex.getMessage());
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Adds the host to the list of hosts accepted by the HTTPS host name verifier
     */
	private static void trustHost(String hostname) throws KeyManagementException, NoSuchAlgorithmException {
		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		// The first call replaces the process-wide default socket factory and host name verifier.
		// From then on, HTTPS connections using the default verifier succeed only for hosts passed
		// to trust() that also pass the platform check.
		if (mTrustedHosts == null) {
			mTrustedHosts = new HashMap<>();

			// Install a TLS context that uses the platform's default trust managers
			SSLContext ctx = SSLContext.getInstance("TLS");
			// Null arguments select the default key managers, trust managers and random source.
			ctx.init(null, null, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());

			final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					// Reads the map on every check, so hosts added later are accepted without
					// reinstalling the verifier.
					return mTrustedHosts.containsKey(hostname) && defaultVerifier.verify(hostname, session);
				}
			});
		}

		// The map is used as a set; stored values are always null.
		if (!mTrustedHosts.containsKey(hostname)) {
			mTrustedHosts.put(hostname, null);
		}
	}
}
