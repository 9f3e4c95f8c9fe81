/*
 * Tests IsolatedHelperService: binding to it by its interface name, reaching it as another process
 * would, and turning a package-removed intent into an uninstall report; it also tests
 * CompositeBroadcastReceiver passing the install referrer on to both attribution SDK stubs. The
 * shadow replaces the service binder's getPlaygroundJson and sendReport with a fixed playground
 * JSON and a recorder into the static reports list, which reset clears before each test.
 */
package com.g5e.xpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.adjust.sdk.Adjust;
import com.mobileapptracker.MobileAppTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServicesTest.ShadowHelperNatives.class)
public class ServicesTest {

	/**
	 * Static so the shadow can reach it; the uninstall test expects exactly one entry.
	 */
	static final List<String> reports = new ArrayList<String>();

	/** The xpromo library's side of the helper service. */
	@Implements(className = "com.g5e.xpromo.IsolatedHelperService$Impl")
	public static class ShadowHelperNatives extends ShadowBinder {
		@Implementation
		protected String getPlaygroundJson() {
			// The id pg-7 must appear as the last argument in the uninstall report asserted below.
			return "{\"id\":\"pg-7\"}";
		}

		@Implementation
		protected boolean sendReport(String clientId, String post) {
			reports.add(clientId + " " + post);
			return true;
		}
	}

	/** The binder as another process sees it: no local interface, only transactions. */
	static IBinder remote(final IBinder binder) {
		// A plain Binder has no local interface attached, so Stub.asInterface returns a proxy, and
		// each call is marshalled through transact into the real binder's onTransact.
		return new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return binder.transact(code, data, reply, flags);
			}
		};
	}

	Application app;

	@Before
	public void reset() {
		reports.clear();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void helperServiceIsReachedThroughItsInterface() throws Exception {
		IsolatedHelperService service = Robolectric.buildService(IsolatedHelperService.class).create().get();
		// Any action other than the interface's class name gives no binder.
		assertNull(service.onBind(new Intent("some.other.Action")));
		IBinder binder = service.onBind(new Intent(IHelperService.class.getName()));
		// Its onDestroy ends its process, so that process is its own, not the game's.
		assertNotEquals(app.getApplicationInfo().processName,
				app.getPackageManager().getServiceInfo(new ComponentName(app, IsolatedHelperService.class), 0).processName);

		IHelperService helper = IHelperService.Stub.asInterface(remote(binder));
		assertEquals("{\"id\":\"pg-7\"}", helper.getPlaygroundJson());
		assertTrue(helper.sendReport("client", "line"));
		assertEquals("client line", reports.get(0));
	}

	@Test
	public void removedPackageIsReportedAsAnUninstall() {
		IsolatedHelperService service = Robolectric.buildService(IsolatedHelperService.class).create().get();
		service.onHandleIntent(new Intent("android.intent.action.PACKAGE_REMOVED", Uri.parse("package:com.g5e.othergame")));
		assertEquals(1, reports.size());
		// Expects the uninstall tracker's client id, a GMT timestamp in brackets, then a call
		// naming the removed package, the game's package and the playground id, ending with a
		// newline.
		assertTrue(reports.get(0), reports.get(0).matches("com\\.g5e\\.uninstalltracker \\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d GMT\\] "
				+ "uninstall_android\\('com\\.g5e\\.othergame', 'com\\.g5e\\.mythsoforion\\.android', 'pg-7'\\)\n"));
	}

	@Test
	public void compositeReceiverForwardsTheInstallReferrerToTheAttributionSDKs() {
		CompositeBroadcastReceiver composite = new CompositeBroadcastReceiver();
		app.registerReceiver(composite, new IntentFilter("com.android.vending.INSTALL_REFERRER"));
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=orion"));
		// The broadcast is delivered only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, composite.m_receivers.size());
		// The second inner receiver is expected to share the composite's pending result.
		assertSame(composite.getPendingResult(), composite.m_receivers.get(1).getPendingResult());
		assertEquals("utm_source=orion", Adjust.referrer);
		assertEquals("utm_source=orion", MobileAppTracker.installReferrer);
	}
}
