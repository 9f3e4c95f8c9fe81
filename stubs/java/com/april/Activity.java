// Stand-in for the april engine's Android layer (com.april): the engine's activity. It hands the engine
// its activity, package, version and data path, shows the GL view, and runs the callbacks its owners
// register for destroy and for activity results.
package com.april;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Activity extends android.app.Activity {

	private final List<Callback<Void>> onDestroyCallbacks = new ArrayList<Callback<Void>>();
	private final List<Callback3<Boolean, Integer, Integer, Intent>> onActivityResultCallbacks =
			new ArrayList<Callback3<Boolean, Integer, Integer, Intent>>();

	public Activity() {
		NativeInterface.aprilActivity = this;
	}

	public void registerOnDestroy(Callback<Void> callback) {
		onDestroyCallbacks.add(callback);
	}

	public void registerOnActivityResult(Callback3<Boolean, Integer, Integer, Intent> callback) {
		onActivityResultCallbacks.add(callback);
	}

	protected GLSurfaceView createGlView() {
		return new GLSurfaceView(this);
	}

	/** The game's data location: the app's own package. */
	public String createDataPath() {
		return getPackageResourcePath();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NativeInterface.activity = this;
		NativeInterface.packageName = getPackageName();
		try {
			NativeInterface.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			NativeInterface.versionName = "";
		}
		NativeInterface.dataPath = createDataPath();
		setContentView(createGlView());
	}

	@Override
	protected void onDestroy() {
		for (Callback<Void> callback : onDestroyCallbacks) {
			callback.execute();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (Callback3<Boolean, Integer, Integer, Intent> callback : onActivityResultCallbacks) {
			if (callback.execute(requestCode, resultCode, data)) {
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
