/*
 * Drives the store layer through the game's Main activity under Robolectric, with the engine
 * callbacks of NativeInterface replaced by a shadow that logs each one as a string. Each test
 * starts a fresh Main, clears the log and the static store, and calls initNative with a package id
 * that picks the Google Play or the Amazon store. It then idles the main looper so asynchronous
 * setup and answers arrive, and compares the log. Google Play purchases end with a hand-built
 * onActivityResult carrying billing extras. Amazon answers come from PurchasingService, where a
 * sku given to pay completes instead of being canceled.
 */
package com.fentario.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.UnpaidBillingService;
import com.g5e.MainLooper;
import com.g5e.mythsoforion.android.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoreTest.ShadowStoreCallbacks.class)
public class StoreTest {

	/** The engine's store callbacks, in the order they came. */
	@Implements(NativeInterface.class)
	public static class ShadowStoreCallbacks {
		/**
		 * Static, so it outlives every test; startMain clears it, or one test's calls would show
		 * up in the next test's exact string comparisons.
		 */
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		protected static void onPurchaseComplete(String sku) {
			// The entry text is part of the contract: tests compare calls.toString() whole, e.g.
			// "[canceled gold]" or "[complete paid_gem, transaction complete]".
			calls.add("complete " + sku);
		}

		@Implementation
		protected static void onPurchaseCanceled(String sku) {
			calls.add("canceled " + sku);
		}

		@Implementation
		protected static void onPurchaseFailed(String sku, String error) {
			calls.add("failed " + sku + ": " + error);
		}

		@Implementation
		protected static void onTransactionComplete() {
			calls.add("transaction complete");
		}

		@Implementation
		protected static void onRestoreComplete() {
			calls.add("restore complete");
		}

		@Implementation
		protected static void onRestoreCanceled() {
			calls.add("restore canceled");
		}

		@Implementation
		protected static void onRestoreFailed(String error) {
			calls.add("restore failed: " + error);
		}
	}

	/**
	 * Application id passed to initNative; with it the store name reported is
	 * StoreGooglePlay.NAME.
	 */
	static final String GOOGLE = "com.g5e.mythsoforion.android";
	/**
	 * The ".amzn" id makes initNative choose the Amazon store, as amazonStartUpRestoresPurchases
	 * checks through storeName.
	 */
	static final String AMAZON = "com.g5e.mythsoforion.amzn";

	ActivityController<Main> controller;
	Main main;

	@Before
	public void startMain() {
		ShadowStoreCallbacks.calls.clear();
		// The store lives in a static field, so without this reset one test's store could answer
		// another test's requests.
		NativeInterface.store = null;
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), Main.class.getName());
		// setup() takes Main through create, start and resume, so the store is started against a
		// resumed activity.
		controller = Robolectric.buildActivity(Main.class, intent).setup();
		main = controller.get();
	}

	/** A test's own call: Google Play's billing service, as a stand-in that answers unpaid, can be bound. */
	public static void bindBillingStandIn() {
		// Registers a component that resolves the billing bind intent and connects it to
		// UnpaidBillingService; without it the bind finds nothing and, as
		// withoutGooglePlayNothingCanBeBought shows, purchases and restores are refused.
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "BillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "BillingService"), new UnpaidBillingService(app));
	}

	static void idle() {
		// Runs everything posted to the main looper, which is where the service connection and the
		// store's setup result are delivered.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The order matters: the service must be resolvable before initNative binds, and setup must
	 * have finished (idle) before a purchase is asked for.
	 */
	void purchaseOnGooglePlay(String sku) {
		bindBillingStandIn();
		NativeInterface.initNative(main, GOOGLE);
		idle();
		openPurchaseScreen(sku);
	}

	void openPurchaseScreen(String sku) {
		// A purchase that is accepted starts the billing screen for a result; its action and "sku"
		// extra show which product the screen is for.
		assertTrue(NativeInterface.requestPurchase(sku));
		Intent purchaseScreen = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(UnpaidBillingService.ACTION_PURCHASE, purchaseScreen.getAction());
		assertEquals(sku, purchaseScreen.getStringExtra("sku"));
	}

	@Test
	public void withoutGooglePlayNothingCanBeBought() {
		NativeInterface.initNative(main, GOOGLE);
		assertEquals(StoreGooglePlay.NAME, NativeInterface.storeName);
		assertFalse(NativeInterface.requestPurchase("gold"));
		assertFalse(NativeInterface.restorePurchases());
	}

	@Test
	public void purchaseTheUserCancelsReachesTheEngineAsCanceled() {
		purchaseOnGooglePlay("gold");
		// A cancel result with RESPONSE_CODE 1 reaches the engine as exactly one canceled callback
		// for the pending sku.
		main.onActivityResult(StoreGooglePlay.RC_REQUEST, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertEquals("[canceled gold]", ShadowStoreCallbacks.calls.toString());
		// The next purchase's screen is for the next product.
		openPurchaseScreen("crown");
	}

	@Test
	public void purchaseWithAWrongSignatureIsNotBought() {
		purchaseOnGooglePlay("gold");
		// The JSON is well formed but the signature does not verify, so the purchase is reported
		// failed and not completed.
		main.onActivityResult(StoreGooglePlay.RC_REQUEST, Activity.RESULT_OK, new Intent()
				.putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gold\",\"purchaseToken\":\"t1\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
		// Exactly one callback: a failed purchase gets no "transaction complete" after it.
		assertEquals(1, ShadowStoreCallbacks.calls.size());
		assertTrue(ShadowStoreCallbacks.calls.get(0), ShadowStoreCallbacks.calls.get(0).startsWith("failed gold: "));
		assertTrue(ShadowStoreCallbacks.calls.get(0).contains("-1003"));
	}

	@Test
	public void purchaseResultWithAnErrorCodeFails() {
		purchaseOnGooglePlay("gold");
		// An error RESPONSE_CODE with RESULT_OK is still a failure; the whole message text,
		// including "(response: 6:Error)", is pinned.
		main.onActivityResult(StoreGooglePlay.RC_REQUEST, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
		assertEquals("[failed gold: Purchase failed: IabResult: Problem purchasing the item. (response: 6:Error)]",
				ShadowStoreCallbacks.calls.toString());
	}

	@Test
	public void restoreWithNothingOwnedCompletes() throws Exception {
		bindBillingStandIn();
		NativeInterface.initNative(main, GOOGLE);
		idle();
		assertTrue(NativeInterface.restorePurchases());
		// The restore answer can take more than one looper pass, so the test waits on the log
		// rather than idling once.
		MainLooper.idleUntil(() -> !ShadowStoreCallbacks.calls.isEmpty());
		assertEquals("[restore complete]", ShadowStoreCallbacks.calls.toString());
	}

	@Test
	public void storeDisposedBeforeSetupEndsStaysShut() {
		bindBillingStandIn();
		NativeInterface.initNative(main, GOOGLE);
		StoreGooglePlay store = (StoreGooglePlay) NativeInterface.store;
		// Main is destroyed before idle() lets setup finish; afterwards the store must be cleared,
		// stopped and hold no service connection, so a setup answer after disposal does not revive
		// it.
		controller.pause().stop().destroy();
		idle();
		assertNull(NativeInterface.store);
		assertFalse(store.running);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void amazonStartUpRestoresPurchases() {
		// The Amazon store restores purchases on its own at start; only the last logged call is
		// checked since startup may log others first.
		NativeInterface.initNative(main, AMAZON);
		assertEquals(StoreAmazon.NAME, NativeInterface.storeName);
		idle();
		assertEquals("restore complete", ShadowStoreCallbacks.calls.get(ShadowStoreCallbacks.calls.size() - 1));
	}

	@Test
	public void amazonPurchaseAnsweredFailedIsCanceled() {
		NativeInterface.initNative(main, AMAZON);
		idle();
		// Drops the startup restore entries so only the purchase's answers are compared.
		ShadowStoreCallbacks.calls.clear();
		assertTrue(NativeInterface.requestPurchase("unpaid_gem"));
		idle();
		assertEquals("[canceled unpaid_gem]", ShadowStoreCallbacks.calls.toString());
	}

	@Test
	public void amazonPaidPurchaseCompletesTheTransaction() {
		NativeInterface.initNative(main, AMAZON);
		idle();
		ShadowStoreCallbacks.calls.clear();
		// Marks the sku as paid before it is requested, which turns the answer from canceled into
		// complete plus transaction complete.
		PurchasingService.pay("paid_gem");
		assertTrue(NativeInterface.requestPurchase("paid_gem"));
		idle();
		assertEquals("[complete paid_gem, transaction complete]", ShadowStoreCallbacks.calls.toString());
	}
}
