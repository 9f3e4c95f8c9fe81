/*
 * Supplies three helpers to the rest of the app: a device identifier with a chain of fallbacks, a
 * background check of the app's public store listing for a newer version, and the app's first
 * install time. The update check reads the installed version from another class's static field,
 * fetches the listing page on a new thread and writes any newer version into updateVersion.
 * Callers only see the result later by reading that field; nothing is returned or signalled.
 */
package com.fentario.cags;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class NativeInterface {
	public static final String LOG_TAG = "cags";
	
	public static final String packageNotPublishedIdentifier = "We're sorry, the requested URL was not found on this server.";
	public static final String rootWeb = "https://play.google.com/store/apps/details?id=";
	public static final String htmlTagsVersion = "itemprop=\"softwareVersion\"> ";
	public static final String htmlTagsWrapped = "  </div> </div>";
	/**
	 * Matches digits and dots with optional surrounding whitespace, and also matches the empty
	 * string, which is why empty values are excluded separately before the update check.
	 */
	public static final String versionRegex = "\\s*[\\.0-9]*\\s*";
	public static boolean forceFullVersion = false;
	/**
	 * Stays empty unless a check finds a listed version strictly greater than the installed one;
	 * it is written from the background thread.
	 */
	public static String updateVersion = "";
	
	/**
	 * Each fallback runs only while the id is still empty, so the first non-empty source wins;
	 * errors from any source are swallowed and the next one is tried.
	 */
	public static String getUniqueHardwareId() {
		String id = "";

		if(id.equals(""))
		try {
			id = Settings.Secure.getString(com.april.NativeInterface.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch(Throwable e) {}

		// The null test is needed here because the secure setting lookup can return null when the
		// value is absent.
		if(id == null || id.equals(""))
		try {
			id = Build.DEVICE;
		} catch(Throwable e) {}

		if(id.equals(""))
		try {
			id = Build.MODEL;
		} catch(Throwable e) {}

		if(id.equals(""))
		try {
			id = Build.PRODUCT;
		} catch(Throwable e) {}

		// Last resort: a fixed string, so the method never returns an empty id.
		if(id.equals(""))
			id = "android_unique_hardware_id";

		return id;
	}
	
	public static void checkForUpdates() {
		// Skips the network call when the installed version is empty or not purely numeric and
		// dotted, since it could not be compared part by part.
		if(!com.april.NativeInterface.versionName.equals("") && com.april.NativeInterface.versionName.matches(versionRegex)) {
			// The page is fetched on a separate thread because Android forbids network access on
			// the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Collect website source
						URL marketPage = new URI(rootWeb + com.april.NativeInterface.activity.getPackageName()).toURL();
						HttpURLConnection urlConnection = (HttpURLConnection) marketPage.openConnection();
						try {
							BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
							String currentLine = null;
							String versionDownloadable = null;
							
							while((currentLine = reader.readLine()) != null) {
								if(currentLine.contains(htmlTagsVersion)) {
									// Takes the text after the last marker on the line and cuts it
									// at the closing tags, e.g. `...softwareVersion"> 1.2.3
									// </div> </div>` gives "1.2.3". If several lines match, the
									// last one wins.
									versionDownloadable = currentLine.substring(currentLine.lastIndexOf(htmlTagsVersion) + htmlTagsVersion.length()).split(htmlTagsWrapped)[0];
								}
							}
							
							// Check retrieved source
							if(versionDownloadable != null && versionDownloadable.matches(versionRegex)) {
								// Identical strings skip the comparison; a found version of ""
								// passes the regex but fails parsing below, so nothing is stored.
								if(!com.april.NativeInterface.versionName.equals(versionDownloadable)) {
									versionDownloadable = versionDownloadable.trim();
									
									try {
										// compare part by part, a missing part counting as 0: 1.10 is after 1.9, 1.3 after 1.2.1
										String[] current = com.april.NativeInterface.versionName.split("\\.");
										String[] downloadable = versionDownloadable.split("\\.");
										// Example: installed "2.0" against listed "1.5" differs at
										// the first part with 2 > 1, so the loop breaks without
										// storing anything.
										for(int i = 0; i < Math.max(current.length, downloadable.length); i++) {
											int c = i < current.length ? Integer.parseInt(current[i]) : 0;
											int d = i < downloadable.length ? Integer.parseInt(downloadable[i]) : 0;
											if(c != d) {
												if(c < d) {
													NativeInterface.updateVersion = versionDownloadable;
												}
												break;
											}
										}
									} catch(NumberFormatException nfe) {}
								}
							}
						} finally {
							// Disconnects whether or not reading and parsing succeeded.
							urlConnection.disconnect();
						}
					} catch(URISyntaxException e) {
						Log.e(LOG_TAG, e.toString());
					} catch(MalformedURLException e) {
						Log.e(LOG_TAG, e.toString());
					} catch(IOException e) {
						Log.e(LOG_TAG, e.toString());
					}
				}
			}).start();
		}
	}
	
	public static long getInstallTime() {
		try {
			PackageInfo pi = com.april.NativeInterface.activity.getPackageManager().getPackageInfo(com.april.NativeInterface.packageName, 0);
			return pi.firstInstallTime;
		} catch(PackageManager.NameNotFoundException e) {
			
		}
		
		// Returns 0 when the package cannot be found, so callers cannot tell that case from a real
		// timestamp of 0.
		return 0L;
	}
}
