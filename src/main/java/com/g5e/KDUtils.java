/*
 * Static helpers for device queries and platform objects: storage paths with hand-built fallbacks
 * when a Context call throws, a device identifier from one of three sources, URL query parsing,
 * cached display metrics with a tablet check built on them, manifest meta-data lookup, view and
 * mail intents, and fullscreen UI flags. The only shared state is the cached DisplayMetrics,
 * guarded by the class lock. invalidateDisplayMetrics clears it so the next getDisplayMetrics call
 * measures again. intentForURL relies on getQueryParameter to pull the mail body out of a mailto
 * URL.
 */
package com.g5e;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class KDUtils 
{
	static native String getLocalized(String _key);

	/**
	 * Returns false at the first entry not equal to PERMISSION_GRANTED, so {GRANTED, DENIED}
	 * yields false.
	 */
	public static boolean verifyPermissions(int[] grantResults) {
		// At least one result must be checked.
		if(grantResults.length < 1){
			return false;
		}
		// Verify that each required permission has been granted, otherwise return false.
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
		}

	/**
	 * Uses the Context directory when it can be read. If that call throws, it builds
	 * data-dir/data/<package>/files/ by hand, which, unlike the normal result, ends in a slash.
	 */
	public static String getInternalDataPath(Context _context)
	{
		String path;
		try
		{
			path = _context.getFilesDir().getAbsolutePath();
		}
		catch (Throwable t)
		{
			path = Environment.getDataDirectory().getAbsolutePath() + "/data/" + _context.getPackageName() + "/files/";
		}
		return path;
	}
	
	public static String getInternalCachePath(Context _context)
	{
		String path;
		try
		{
			path = _context.getCacheDir().getAbsolutePath();
		}
		catch (Throwable t)
		{
			path = Environment.getDataDirectory().getAbsolutePath() + "/data/" + _context.getPackageName() + "/cache/";
		}
		return path;
	}

	/**
	 * getExternalFilesDir returns null when external storage is unavailable, so getAbsolutePath
	 * throws and the path is built from the external storage root instead.
	 */
	public static String getExternalDataPath(Context _context)
	{
		String path;
		try
		{
			path = _context.getExternalFilesDir(null).getAbsolutePath();
		}
		catch (Throwable t)
		{
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + _context.getPackageName() + "/files/";
		}
		return path;
	}

	public static String getExternalCachePath(Context _context)
	{
		String path;
		try
		{
			path = _context.getExternalCacheDir().getAbsolutePath();
		}
		catch (Throwable t)
		{
			// Falls back to the internal cache rather than building an external path.
			path = getInternalCachePath(_context);
		}
		return path;
	}
	
	/**
	 * Tries sources in order. First is the secure ANDROID_ID. If that is null or equals one fixed
	 * value treated as unusable, the telephony device ID is tried, with any failure swallowed. If
	 * that also gives nothing, a string stored in a private preferences file is read. The result
	 * is null when none of them yields a value.
	 */
	public static String getUDID(Context _context)
	{
		String result = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		if ((result == null) || result.equals("9774d56d682e549c"))
		{
			try
			{
				TelephonyManager tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
				String deviceId = tm.getDeviceId();
				if (deviceId != null)
					return deviceId;
			}
			catch(Throwable t)
			{
			}
			android.content.SharedPreferences prefs =_context.getSharedPreferences("com.arellomobile.android.push.deviceid", android.content.Context.MODE_PRIVATE);
			result = prefs.getString("deviceid", null);
		}
		return result;
	}

	/**
	 * Matches the percent-encoded name only at the start of the text after the first '?' or right
	 * after '&', and only when '=' follows. It then decodes the value up to the next '&'. Returns
	 * null when there is no '?' or no such match.
	 */
	public static String getQueryParameter(String url, String parameter)
	{
	    String query = null;
	    String result = null;
	    int queryIndex = url.indexOf('?');
	    if(queryIndex != -1)
	    {
	        query = url.substring(queryIndex + 1);
	        String encodedParameter = Uri.encode(parameter, null);
	        int encodedParameterLength = encodedParameter.length();
	        int maxIndex = query.length() - (encodedParameterLength + 1);

	        for(int index = 0 ; index <= maxIndex ; )
	        {
	            int parameterIndex = query.indexOf(encodedParameter, index);
	            if(parameterIndex == -1)
	                break;
	            int afterParameterIndex = parameterIndex + encodedParameterLength;
	            if(afterParameterIndex >= query.length()) // Malformed
	                break;
	            if(query.charAt(afterParameterIndex) != '=') // Does not have a value
	            {
	                index = afterParameterIndex + 1; // Move forward
	                continue; // Could be the value for a previous parameter
	            }

	            if(parameterIndex != 0 && query.charAt(parameterIndex - 1) != '&') // Is the non-first part of a different parameter
	            {
	                index = afterParameterIndex + 1; // Move forward
	                continue; // Non matching parameter, keep moving along
	            }

	            // For query "subject=Hi&body=x%20y" and name "body", the match at 11 is preceded
	            // by '&' and followed by '='. No '&' follows, so "x%20y" is decoded to "x y".
	            int endDelimiterIndex = query.indexOf('&', afterParameterIndex);
	            if(endDelimiterIndex == -1)
	                endDelimiterIndex = query.length();
	            result = Uri.decode(query.substring(afterParameterIndex + 1, endDelimiterIndex));
	            break;
	        }
	    }

	return result;
	}


	private static DisplayMetrics m_DisplayMetrics; 

	public synchronized static void invalidateDisplayMetrics(Context _context)
	{
		m_DisplayMetrics = null;
	}

	/**
	 * Returns the cached object if present. Otherwise it measures the default display, taking the
	 * full physical size via getRealMetrics from KitKat on and the app area before that.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public synchronized static DisplayMetrics getDisplayMetrics(Context _context)
	{
		if (m_DisplayMetrics != null)
			return m_DisplayMetrics;
		
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            display.getRealMetrics(metrics);
        }
        else
        {
        	display.getMetrics(metrics);
        }
        
        
		// For an activity locked to landscape or portrait, width and height are swapped when the
		// reading disagrees, so 1080x1920 for a landscape activity becomes 1920x1080. Only
		// unswapped activity results are cached; swapped results and non-activity contexts are
		// measured afresh on each call.
		if (_context instanceof Activity)
		{
			boolean isLandscape;
			boolean isPortrait;
			{
				int requestedOrientation = ((Activity) _context).getRequestedOrientation();
				isLandscape = (requestedOrientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) ||
							  (requestedOrientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				isPortrait = (requestedOrientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ||
							 (requestedOrientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}

        
	        if ( (isLandscape && metrics.widthPixels < metrics.heightPixels) ||
	        	 (isPortrait && metrics.widthPixels > metrics.heightPixels))
	        {
	            int temp = metrics.widthPixels;
	            metrics.widthPixels = metrics.heightPixels;
	            metrics.heightPixels = temp;
	        }
	        else
	        {
	        	m_DisplayMetrics = metrics;
	        }
		}

        // On one device model both densities are set to 312 dpi, which changes the inch size
        // isTabletDisplay computes. This is the same object that may have just been cached.
        if (Build.MODEL.equals("HTC One X"))
        {
        	metrics.ydpi = 312;
        	metrics.xdpi = 312;
        }

        
        return metrics;
	}
	
	/**
	 * The diagonal in inches is sqrt(w²+h²)/sqrt(xdpi·ydpi), rounded to the nearest whole inch, so
	 * anything from 6.5 up counts. For example, 1200x1920 at 240 dpi gives about 9.4.
	 */
	public static boolean isTabletDisplay(Context _context)
	{
	    DisplayMetrics metrics = KDUtils.getDisplayMetrics(_context);
	    double inches = Math.sqrt((metrics.widthPixels * metrics.widthPixels + metrics.heightPixels * metrics.heightPixels) / (metrics.xdpi * metrics.ydpi));

	    return (Math.floor(inches + 0.5) >= 7.0);
	}

	/**
	 * Checks the activity's own manifest meta-data first when given an activity, then the
	 * application's. A missing bundle or key throws on null and falls through, ending in null.
	 * Values of any type come back via toString, so an integer entry returns its decimal text.
	 */
	public static String getMetaDataString(Context _context, String _key)
	{
		if (_context instanceof Activity)
		{
			try 
			{
				return _context.getPackageManager().getActivityInfo(((Activity)_context).getIntent().getComponent(), PackageManager.GET_META_DATA).metaData.get(_key).toString();
			} 
			catch (Throwable t) 
			{ 
			}			
		}

		try 
		{
			return _context.getPackageManager().getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA).metaData.get(_key).toString();
		} 
		catch (Throwable t) 
		{
		}
		return null;
	}

	public static Intent intentForURL(String _url)
	{
		Uri uri = Uri.parse(_url);
		Intent result = new Intent(Intent.ACTION_VIEW, uri);
	
		if (MailTo.isMailTo(_url))
		{
			String body = KDUtils.getQueryParameter(_url, "body");
		    if (body == null)
		        return result;
	        // A body starting with "<html>" is sent as text/html with both styled text and the raw
	        // HTML. On one manufacturer's devices from Jelly Bean on, only the raw string goes
	        // into EXTRA_TEXT.
	        boolean isHtml = body.startsWith("<html>");
	        boolean isAmazonJellyBean = (Build.MANUFACTURER.equalsIgnoreCase("amazon") && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN));
	        result.setAction(Intent.ACTION_SEND);
	        result.setType(isHtml ? "text/html" : "text/plain");
	        
	        MailTo mailTo = MailTo.parse(_url);
	        String param;
	        param = mailTo.getTo();
	        if ((param != null) && !param.isEmpty())
	        	result.putExtra(Intent.EXTRA_EMAIL, new String[] { param });
	        param = mailTo.getCc();
	        if ((param != null) && !param.isEmpty())
	        	result.putExtra(Intent.EXTRA_CC, new String[] { param });
	        param = mailTo.getSubject();
	        if ((param != null) && !param.isEmpty())
	        	result.putExtra(Intent.EXTRA_SUBJECT, param);
	        
	        if (isHtml && !isAmazonJellyBean)
	        {
	            result.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
	            result.putExtra(Intent.EXTRA_HTML_TEXT, body);
	        }
	        else
	            result.putExtra(Intent.EXTRA_TEXT, body);
		}
		
		return result;
	}
	
	/**
	 * Applies the widest flag set the running version supports: sticky immersive mode hiding
	 * navigation from KitKat, fullscreen with stable layout and low profile on Jelly Bean, and
	 * only fullscreen plus low profile before that.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void setFullscreenUiVisibility(View view)
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            view.setSystemUiVisibility(
            		View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    );
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
        	view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        else
        {
        	view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
	}
}
