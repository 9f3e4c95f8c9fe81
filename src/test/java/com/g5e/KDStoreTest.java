package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.fentario.store.StoreTest;
import com.g5e.mythsoforion.android.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KDStoreTest.ShadowStoreReports.class)
public class KDStoreTest {

	/** The requests' state changes, as the engine is told of them. */
	@Implements(KDNativeStore.class)
	public static class ShadowStoreReports {
		/**
		 * Requests in the order their state changes were reported; cleared before each test.
		 */
		static final List<KDNativeStore.Request> reports = new ArrayList<KDNativeStore.Request>();

		@Implementation
		protected void OnRequestStateChanged(KDNativeStore.Request request) {
			reports.add(request);
		}
	}

	KDNativeContext context;

	@Before
	public void startGame() {
		ShadowStoreReports.reports.clear();
		// The game's Main activity, started with an explicit intent that names it.
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), Main.class.getName());
		context = new KDNativeContext(Robolectric.buildActivity(Main.class, intent).setup().get());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static KDNativeStore.Request onlyReport() {
		// Fails unless exactly one report came in, then returns that report.
		assertEquals(1, ShadowStoreReports.reports.size());
		return ShadowStoreReports.reports.get(0);
	}

	@Test
	public void googlePlayPurchaseWithoutBillingFails() throws Exception {
		KDNativeStore store = context.kdCreateStore(1, null);
		assertEquals("Google Play", store.GetTitle());
		assertEquals("https://play.google.com/store/apps/details?id=com.g5e.mythsoforion.android", store.GetAppLink());

		// With no billing service bound, the purchase starts as purchasing and fails with
		// store_unavailable on the next pass of the looper.
		KDNativeStore.Request request = store.BeginPurchase(store.GetProduct("gold"));
		assertEquals(KDNativeStore.Request.KD_STORE_PURCHASING, request.GetState());
		idle();
		assertEquals(request, onlyReport());
		assertEquals(KDNativeStore.Request.KD_STORE_FAILED, request.GetState());
		assertEquals("store_unavailable", request.GetLocalizedError());
	}

	@Test
	public void googlePlayPurchaseTheUserCancelsIsCanceled() throws Exception {
		StoreTest.bindBillingStandIn();
		KDNativeStore store = context.kdCreateStore(1, null);
		// Lets the billing connection finish before the purchase begins.
		idle();
		KDNativeStore.Request request = store.BeginPurchase(store.GetProduct("gold"));
		// Feeds in the purchase flow's result as the activity would receive it. RESULT_CANCELED
		// with response code 1 must end as canceled.
		context.onActivityResult(KDStore.RC_PURCHASE, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		idle();
		assertEquals(request, onlyReport());
		assertEquals(KDNativeStore.Request.KD_STORE_CANCELED, request.GetState());
		assertEquals("gold", request.GetProductID());
	}

	@Test
	public void googlePlayRestoreWithNothingOwnedRestoresNothing() throws Exception {
		StoreTest.bindBillingStandIn();
		KDNativeStore store = context.kdCreateStore(1, null);
		idle();
		final KDNativeStore.Request restore = store.RestorePurchases();
		// The restore completes off the main thread, so the looper is pumped until the state
		// leaves purchasing.
		MainLooper.idleUntil(() -> restore.GetState() != KDNativeStore.Request.KD_STORE_PURCHASING);
		assertEquals(restore, onlyReport());
		assertEquals(KDNativeStore.Request.KD_STORE_RESTORED, restore.GetState());
		// A restore that finds nothing owned carries no product id.
		assertNull(restore.GetProductID());
	}

	@Test
	public void amazonPurchaseUnpaidFails() throws Exception {
		KDNativeStore store = context.kdCreateStore(1, ".amzn");
		assertEquals("Amazon Appstore", store.GetTitle());
		KDNativeStore.Product gem = store.GetProduct("unpaid_gem");
		KDNativeStore.Request request = store.BeginPurchase(gem);
		idle();
		// A product never added to PurchasingService gets no localized title, and its purchase
		// fails.
		assertNull(gem.GetLocalizedTitle());
		assertEquals(request, onlyReport());
		assertEquals(KDNativeStore.Request.KD_STORE_FAILED, request.GetState());
		assertEquals("store_purchase_failed", request.GetLocalizedError());
	}

	@Test
	public void amazonPaidPurchaseIsPurchasedAndFulfilled() throws Exception {
		KDNativeStore store = context.kdCreateStore(1, ".amzn");
		PurchasingService.addProduct(new Product("crown", "Crown", "A crown of stars", "$4.99"));
		String receiptId = PurchasingService.pay("crown").getReceiptId();
		KDNativeStore.Product crown = store.GetProduct("crown");
		KDNativeStore.Request request = store.BeginPurchase(crown);
		idle();
		assertEquals("Crown", crown.GetLocalizedTitle());
		assertEquals("A crown of stars", crown.GetLocalizedDescription());
		assertEquals("$4.99", crown.GetLocalizedPrice());
		assertEquals(request, onlyReport());
		assertEquals(KDNativeStore.Request.KD_STORE_PURCHASED, request.GetState());
		assertEquals(receiptId, request.GetReceipt());

		store.FinishPurchase(request, true);
		assertTrue(PurchasingService.fulfilled.contains(receiptId));
	}
}
