/*
 * Checks at startup whether the expansion files listed in the fsExtra.manifest asset are already
 * on the device. If they are, it launches the activity named by the KD_LAUNCH_EXE meta-data,
 * passing their paths as intent extras. Otherwise it builds a progress overlay and starts an
 * ExpansionDownloader, which reports back through the IDownloaderClient callbacks; these post
 * their work to the UI thread and launch the same way once the state reaches completed. On Android
 * M and later the storage permission must be granted before either path runs. m_Assets is filled
 * by the manifest check and read again by the launch step.
 */
package com.g5e;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.HashSet;

public class KDLauncherActivity extends KDBaseActivity implements IDownloaderClient {

	private final static String LOG_TAG = "g5launcher";

	/**
	 * Set only when a download starts and cleared on launch or abort, so onDestroy interrupts only
	 * a downloader still held here.
	 */
	private ExpansionDownloader m_Downloader;

	/**
	 * Last state shown; it starts at 0, so a first report of state 0 counts as a repeat and is
	 * ignored.
	 */
	private int m_State;
	private ProgressBar m_ProgressBar;
	private TextView m_ProgressText;
	private AlertDialog m_FatalMessage;

	// Expansion file names and sizes, read from the fsExtra.manifest asset.
	private Collection<AssetDescriptor> m_Assets = new HashSet<AssetDescriptor>();

	/**
	 * Parses the manifest into m_Assets, then asks ExpansionDownloader whether each listed file
	 * exists with its listed size. A failure to open or parse is only printed. If the set is empty
	 * the loop is skipped and the result is true, so the launch goes ahead with no OBB extras.
	 * Entries left from an earlier call are merged by AssetDescriptor's equals and hashCode.
	 */
	boolean expansionFilesDelivered() {

		try {
			AssetManager assMan = getAssets();
			InputStream assetIS = assMan.open("fsExtra.manifest");
			InputStreamReader assetReader = new InputStreamReader(assetIS);
			readAssetDescriptors(m_Assets, assetReader);
			assetReader.close();
		} catch (Exception e) {
			System.err.println(e.toString());
		}
		for (AssetDescriptor a : m_Assets) {
			if (!ExpansionDownloader.doesFileExist(
					this
					, a.file.toString()
					, a.size
					, false)) {
				return false;
			}
		}
		return true;
	}

	private void initializeDownloadUI() {

		AbsoluteLayout dashboard = getAbsoluteLayout();
		dashboard.setBackgroundColor(0xA0000000);	// Semi-transparent

		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager)getSystemService(WINDOW_SERVICE))
		.getDefaultDisplay().getMetrics(dm);

		m_ProgressBar = new ProgressBar(this, null,
				android.R.attr.progressBarStyleHorizontal);
		// Sizes are pixels from the display metrics. For width 1080, height 1920 and densityDpi
		// 480, the bar is 540 wide and 26 high (1080/80=13, 13*480/240=26). It sits at x 270, y
		// 1536+60=1596, centred horizontally just below four fifths of the height.
		m_ProgressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(
				dm.widthPixels/2,dm.widthPixels/80 * dm.densityDpi/240,
				dm.widthPixels/4, dm.heightPixels*4/5 + dm.densityDpi*30/240));
		// Placeholder range; onDownloadProgress replaces it with the scaled total on its first
		// report.
		m_ProgressBar.setMax(1000);
		dashboard.addView(m_ProgressBar);

		m_ProgressText = new TextView(this);
		// With the same metrics the label is 720 wide and 200 high at x 180, y 1536-150=1386, so
		// its bottom-aligned text sits just above the bar.
		m_ProgressText.setLayoutParams(new AbsoluteLayout.LayoutParams(
				dm.widthPixels*2/3, dm.densityDpi*100/240,
				dm.widthPixels/6, dm.heightPixels*4/5 - dm.densityDpi*75/240));
		m_ProgressText.setTextColor(Color.WHITE);
		m_ProgressText.setShadowLayer(2.0f, 0.0f, 0.0f, Color.BLACK);
		m_ProgressText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		dashboard.addView(m_ProgressText);

		// Built here but shown only by onDownloadStateChanged for a failed state; cancelling it
		// and pressing OK both end the activity.
		m_FatalMessage = new AlertDialog.Builder(this).create();
		m_FatalMessage.setCanceledOnTouchOutside(false);
		m_FatalMessage.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				finish();
			}
		});
		m_FatalMessage.setButton(AlertDialog.BUTTON_NEUTRAL,
				getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}

	/**
	 * Reached from onCreate, or from onRequestPermissionsResult after a permission prompt.
	 */
	private void proceedOnCreate() {
		if (expansionFilesDelivered()) {
			proceedAndLaunch();
		} else {
			initializeDownloadUI();
			m_Downloader = new ExpansionDownloader(this);
			m_Downloader.start();
		}
	}

	@Override
	public void onCreate(Bundle svis) {

		Log.i(LOG_TAG,"$Revision: 444900 $ $Date: 2016-03-21 14:37:09 +0100 (Mon, 21 Mar 2016) $");
		super.onCreate(svis);
		// Only M and later need a runtime grant. After a request onCreate simply returns, and the
		// flow resumes in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 19229);
			} else {
				proceedOnCreate();
			}
		} else {
			proceedOnCreate();
		}
	}

	@Override
	protected void onDestroy() {
		if (m_Downloader != null) {
			m_Downloader.interrupt();
		}
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denial reported by verifyPermissions shows the message and finishes. On a grant, only
		// the request code used in onCreate continues and any other code is ignored.
		if (!verifyPermissions(grantResults)) {
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setMessage(getString(R.string.state_failed_media_not_found));
			dialog.setButton(AlertDialog.BUTTON_NEUTRAL
					, getString(android.R.string.ok)
					, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			dialog.show();
		} else {
			switch (requestCode) {
			case 19229:
				proceedOnCreate();
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The positive button finishes. The neutral button also finishes, and asks the downloader
		// to abort and drops it. The negative button only closes the dialog.
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setMessage(getString(R.string.text_close));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE
				, getString(R.string.text_button_yes)
				, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL
				, getString(R.string.text_button_no)
				, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
				if (m_Downloader != null) {
					m_Downloader.requestAbortDownload();
					m_Downloader = null;
				}
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE
				, getString(R.string.text_button_cancel)
				, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public IExpansionPolicy getExpansionPolicy() {
		// Amazon builds are recognized by their package name.
		if (getPackageName().contains(".amzn")) {
			return new G5ExpansionPolicy(this);
		} else {
			return new GoogleExpansionPolicy(this);
		}
	}

	/**
	 * The downloader may call this off the main thread, so all work is posted to the UI thread;
	 * repeated states are dropped by comparing with m_State.
	 */
	@Override
	public void onDownloadStateChanged(final int newState) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (m_State != newState) {
					m_State = newState;
					m_ProgressText.setText(
							ExpansionDownloader.getDownloaderStringResourceIDFromState(newState));
					boolean showProgress;
					boolean showFatal;
					boolean indeterminate;

					final String newStateText =
							KDLauncherActivity.this.getString(
									ExpansionDownloader.getDownloaderStringResourceIDFromState(newState));
					Log.i(LOG_TAG, newStateText);

					// Completed launches and returns before any visibility change. Downloading and
					// the listed paused states show a determinate bar. The four failure states
					// hide the overlay and show the fatal dialog, and any other state shows an
					// indeterminate bar.
					switch (newState) {
					case ExpansionDownloader.STATE_COMPLETED:
						proceedAndLaunch();
						return;
					case ExpansionDownloader.STATE_DOWNLOADING:
						showProgress = true;
						showFatal = false;
						indeterminate = false;
						break;
					case 7:
					case 8:
					case 9:
					case 12:
					case ExpansionDownloader.STATE_PAUSED_SDCARD_UNAVAILABLE:
						showProgress = true;
						showFatal = false;
						indeterminate = false;
						break;
					case ExpansionDownloader.STATE_FAILED_UNLICENSED:
					case ExpansionDownloader.STATE_FAILED_FETCHING_URL:
					case ExpansionDownloader.STATE_FAILED_CANCELED:
					case ExpansionDownloader.STATE_FAILED:
						// Don't have a setting for "Fatal Error with progress".
						// Let's dismiss the progress bar whenever we hit fatal,
						// show some doomsday infotext instead.
						showProgress = false;
						showFatal = true;
						indeterminate = false;
						break;
					default:
						showProgress = true;
						showFatal = false;
						indeterminate = true;
					}

					if (showProgress) {
						if (getAbsoluteLayout().getVisibility() != View.VISIBLE) {
							getAbsoluteLayout().setVisibility(View.VISIBLE);
						}
					} else {
						if (getAbsoluteLayout().getVisibility() != View.GONE) {
							getAbsoluteLayout().setVisibility(View.GONE);
						}
					}
					// Shows or dismisses the dialog only when that changes; exceptions from doing
					// so are printed and ignored.
					if (m_FatalMessage.isShowing() != showFatal) {
						try {
							if (showFatal) {
								m_FatalMessage.setMessage(newStateText);
								m_FatalMessage.show();
							} else {
								m_FatalMessage.dismiss();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					m_ProgressBar.setIndeterminate(indeterminate);
				}
			}
		});
	}

	@Override
	public void onDownloadProgress(final long overallTotal, final long overallProgress) {
		// Values are scaled down by 256 to fit into the progress bar's int range.
		runOnUiThread(new Runnable() {
			public void run() {
				// For example, a total of 1,000,000,000 bytes becomes a max of 3,906,250; the int
				// cast wraps only for totals of 2^39 bytes or more.
				m_ProgressBar.setMax((int)(overallTotal >> 8));
				m_ProgressBar.setProgress((int)(overallProgress >> 8));
			}
		});
	}

	/**
	 * One manifest entry: its expected byte size and its path relative to the save directory.
	 * equals and hashCode use both fields, with a null file equal only to another null file, so a
	 * HashSet keeps each pair once.
	 */
	static class AssetDescriptor {
		public long size;
		public File file;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result =
					prime
					* result
					+ (int)(size
							^ (size>>>32));
			result =
					prime
					* result
					+ ((file == null)
							? 0
									: file.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			AssetDescriptor other = (AssetDescriptor)obj;
			if (size != other.size) {
				return false;
			} else {
				if (file == null) {
					if (other.file != null)
						return false;
				} else if (!file.equals(other.file))
					return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return
					"AssetDescriptor [file="
							+ file
							+ ", size="
							+ size
							+ "]";
		}
	}

	/**
	 * Each asset's absolute path under ExpansionDownloader's save directory goes into one of two
	 * extras. If several files share a kind, the last one iterated overwrites the rest, in the
	 * set's unspecified order.
	 */
	private void proceedAndLaunch(){
		final Intent intent = new Intent();
		intent.setClassName(this, this.getMetaDataString("KD_LAUNCH_EXE"));
		for (AssetDescriptor a: m_Assets) {
			// a patch file goes under its own extra, beside the main file
			intent.putExtra(a.file.getName().startsWith("patch.") ? "KD_OBB_PATCH_PATH" : "KD_OBB_PATH",
					new File(
							new File(
									ExpansionDownloader.getSaveFilePath(this))
							, a.file.toString()
							).getAbsolutePath());
		}

		// Starts the target after the KD_LAUNCH_DELAY meta-data delay, then finishes this activity
		// with no transition animation.
		m_Handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				Bundle b = intent.getExtras();
				if (b != null && !b.isEmpty()) {
					System.out.println("Intent.extras = " + b);
				}
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
		}, this.getMetaDataInt("KD_LAUNCH_DELAY"));
		m_Downloader = null;
	}

	/**
	 * Reads one entry per line until end of input. The size is the text before the character just
	 * ahead of the first '/', and the file is everything after that '/': for example "1024
	 * /main.obb" gives size 1024 and file main.obb. A blank line, a line without '/' or a
	 * non-numeric size throws, which ends the read with only the entries added so far.
	 */
	static void readAssetDescriptors(Collection<AssetDescriptor> result
									, Reader reader)
			throws IOException {
		BufferedReader r = new BufferedReader(reader);
		for (;;) {
			String l = r.readLine();
			if (l == null) {
				return;
			} else {
				l = l.trim();
				int islash = l.indexOf('/');
				String file = l.substring(islash + 1);
				AssetDescriptor a = new AssetDescriptor();
				a.size = Long.parseLong(l.substring(0, islash - 1));
				a.file = new File(file);
				Log.i(LOG_TAG, a.toString());
				result.add(a);
			}
		}
	}

}
