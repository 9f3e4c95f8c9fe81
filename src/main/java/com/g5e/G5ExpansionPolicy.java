/*
 * Lists the expansion files from the fsExtra.manifest asset, each fetched from a base address read
 * from the KD_OBB_URL meta-data. A missing meta-data value or a manifest that cannot be read
 * becomes a Refusal with the failed-fetching-URL state.
 */
package com.g5e;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Amazon builds: the expansion files that fsExtra.manifest lists, fetched from the download server whose
 * address the application's KD_OBB_URL meta-data holds.
 */
public class G5ExpansionPolicy implements IExpansionPolicy {

	static final String URL_KEY = "KD_OBB_URL";

	private final Context m_Context;

	public G5ExpansionPolicy(Context context) {
		m_Context = context;
	}

	@Override
	public List<ExpansionFile> getExpansionFiles() throws Refusal {
		String server = KDUtils.getMetaDataString(m_Context, URL_KEY);
		if (server == null) {
			throw new Refusal(ExpansionDownloader.STATE_FAILED_FETCHING_URL, "no " + URL_KEY + " meta-data");
		}
		// Adds a trailing slash when there is none, so that server + file makes a path below the
		// base address.
		if (!server.endsWith("/")) {
			server += "/";
		}

		List<KDLauncherActivity.AssetDescriptor> assets = new ArrayList<KDLauncherActivity.AssetDescriptor>();
		try {
			Reader reader = new InputStreamReader(m_Context.getAssets().open("fsExtra.manifest"));
			try {
				KDLauncherActivity.readAssetDescriptors(assets, reader);
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new Refusal(ExpansionDownloader.STATE_FAILED_FETCHING_URL, e.toString());
		}

		List<ExpansionFile> files = new ArrayList<ExpansionFile>();
		for (KDLauncherActivity.AssetDescriptor a : assets) {
			// The download address is the base address followed by the file's manifest path.
			files.add(new ExpansionFile(a.file.toString(), a.size, server + a.file));
		}
		return files;
	}
}
