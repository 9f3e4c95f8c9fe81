/*
 * Tests each xpromo listener wrapper against stub SDKs that keep what they are given in static
 * fields, by driving the wrapper's lifecycle and reports and reading those fields back. Two
 * Robolectric shadows replace the callbacks that SwrveBloatware and PushwooshBloatware would pass
 * back to the game, and record them in the shared engine list. Stub state is static and outlives a
 * test, so each test either clears a stub list first or compares against a count taken before it
 * acts. Before each test, the engine list is cleared and a fresh set-up Activity is built for
 * onInitialize.
 */
package com.g5e.xpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.chartboost.sdk.Chartboost;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.flurry.android.FlurryAgent;
import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MobileAppTracker;
import com.swrve.sdk.SwrveInstance;

import g5e.pushwoosh.PushManager;
import g5e.pushwoosh.internal.utils.RegistrationPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ListenersTest.ShadowSwrveEvents.class, ListenersTest.ShadowPushwooshId.class })
public class ListenersTest {

	// Filled only by the two shadows below and read by the Pushwoosh and Swrve tests; static,
	// since Robolectric creates the shadow instances itself.
	static final List<String> engine = new ArrayList<String>();

	@Implements(SwrveBloatware.class)
	public static class ShadowSwrveEvents {
		@Implementation
		protected void onEvent(String offerId, String action) {
			engine.add("onEvent " + offerId + " " + action);
		}
	}

	@Implements(PushwooshBloatware.class)
	public static class ShadowPushwooshId {
		@Implementation
		protected void gotHardwareID(String hardwareId) {
			engine.add("gotHardwareID " + hardwareId);
		}
	}

	Activity activity;

	@Before
	public void startActivity() {
		// Without this, callbacks from an earlier test would still be in the list and break the
		// exact-list asserts.
		engine.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	// Event name, product id and price as text; the tests expect 4.99 as revenue, with USD as the
	// currency.
	static final String[] PURCHASE = { "inapp_purchase", "crown", "4.99" };

	@Test
	public void adjustTracksThePurchasesRevenue() {
		AdjustBloatware adjust = new AdjustBloatware("app-token", true, "purchase-token");
		// Adjust.trackedEvents is static and never cleared, so the asserts count from this size
		// rather than from zero.
		int before = Adjust.trackedEvents.size();
		adjust.onReport(0, "inapp_purchase", PURCHASE);
		// A report made before onInitialize is expected to track nothing.
		assertEquals(before, Adjust.trackedEvents.size());
		adjust.onInitialize(activity);
		// With the second constructor argument true, the asserts expect sandbox, debug logging and
		// event buffering.
		assertEquals(AdjustConfig.ENVIRONMENT_SANDBOX, Adjust.config.environment);
		assertEquals(LogLevel.DEBUG, Adjust.config.logLevel);
		assertTrue(Adjust.config.eventBufferingEnabled);
		adjust.onResume();
		assertTrue(Adjust.resumed);

		adjust.onReport(0, "inapp_purchase", PURCHASE);
		assertEquals(before + 1, Adjust.trackedEvents.size());
		AdjustEvent event = Adjust.trackedEvents.get(before);
		assertEquals("purchase-token", event.eventToken);
		assertEquals(4.99, event.revenue, 0);
		assertEquals("USD", event.currency);
		adjust.onSuspend();
		assertFalse(Adjust.resumed);
	}

	@Test
	public void chartboostFollowsTheActivity() {
		ChartboostBloatware chartboost = new ChartboostBloatware("cb-app", "cb-signature");
		chartboost.onInitialize(activity);
		assertEquals("cb-app", Chartboost.appId);
		assertEquals("cb-signature", Chartboost.appSignature);
		assertEquals("create", Chartboost.state);
		chartboost.onResume();
		assertEquals("resume", Chartboost.state);
		chartboost.onSuspend();
		assertEquals("stop", Chartboost.state);
		chartboost.onShutdown();
		assertEquals("destroy", Chartboost.state);
	}

	@Test
	public void fiksuUploadsThePurchase() {
		FiksuBloatware fiksu = new FiksuBloatware("key", true);
		fiksu.onInitialize(activity);
		assertTrue(FiksuTrackingManager.debugModeEnabled);
		fiksu.onReport(0, "inapp_purchase", PURCHASE);
		// The stub's purchase list is static, so the test reads only its last entry.
		FiksuTrackingManager.Purchase purchase = FiksuTrackingManager.purchases.get(FiksuTrackingManager.purchases.size() - 1);
		assertEquals(FiksuTrackingManager.PurchaseEvent.EVENT1, purchase.event);
		assertEquals(4.99, purchase.price, 0);
	}

	@Test
	public void flurryLogsTimedFinishedAndPlainEvents() {
		FlurryBloatware flurry = new FlurryBloatware("flurry-key", true);
		flurry.onInitialize(activity);
		flurry.onResume();
		assertTrue(FlurryAgent.inSession);
		// Cleared after resume, so only the reports below are counted.
		FlurryAgent.events.clear();
		FlurryAgent.endedTimedEvents.clear();

		flurry.onReport(0, "battle", new String[] { "battle", "true", "planet", "Orion", "fleet", "3" });
		flurry.onReport(0, "battle", new String[] { "battle", "false" });
		flurry.onReport(0, "tutorial", new String[] { "step", "2" });

		// Three reports give two events: the "battle" report with "false" adds no event and
		// instead ends the timed "battle" event, as endedTimedEvents shows.
		assertEquals(2, FlurryAgent.events.size());
		assertTrue(FlurryAgent.events.get(0).timed);
		Map<String, String> battle = new HashMap<String, String>();
		battle.put("planet", "Orion");
		battle.put("fleet", "3");
		// The timed event's parameters leave out the ("battle", "true") pair; the plain "tutorial"
		// event keeps its single pair.
		assertEquals(battle, FlurryAgent.events.get(0).parameters);
		assertEquals(Collections.singletonList("battle"), FlurryAgent.endedTimedEvents);
		assertFalse(FlurryAgent.events.get(1).timed);
		assertEquals(Collections.singletonMap("step", "2"), FlurryAgent.events.get(1).parameters);
		flurry.onReport(0, "launch", new String[] { "launch" });
		// A report holding only its name gives an empty map, not null.
		assertEquals(Collections.emptyMap(), FlurryAgent.events.get(2).parameters);
		flurry.onSuspend();
		assertFalse(FlurryAgent.inSession);
	}

	@Test
	public void hasOffersMeasuresSessionsAndThePurchaseWithItsReceipt() {
		HasOffersBloatware hasOffers = new HasOffersBloatware("mat-key", false, "com.g5e.mythsoforion.other");
		hasOffers.onInitialize(activity);
		MobileAppTracker tracker = MobileAppTracker.getInstance();
		assertEquals("mat-key", tracker.conversionKey);
		assertEquals("com.g5e.mythsoforion.other", tracker.packageName);
		hasOffers.onResume();
		// One resume counts as exactly one session.
		assertEquals(1, tracker.sessions);

		Bundle receipt = new Bundle();
		receipt.putString("INAPP_PURCHASE_DATA", "{\"productId\":\"crown\"}");
		receipt.putString("INAPP_DATA_SIGNATURE", "signature");
		// The price is passed as 499 and is expected as 4.99 revenue, hence the tolerance of 1e-9
		// for the double; the event name is prefixed with "inapp_purchase:", and the receipt data
		// and signature come from the bundle's two keys.
		hasOffers.onPurchase(receipt, "crown", 499, "token");
		MATEvent event = tracker.events.get(0);
		assertEquals("inapp_purchase:crown", event.name);
		assertEquals(4.99, event.revenue, 1e-9);
		assertEquals("USD", event.currencyCode);
		assertEquals("{\"productId\":\"crown\"}", event.receiptData);
		assertEquals("signature", event.receiptSignature);
		assertEquals("crown", event.eventItems.get(0).item);
		assertEquals(1, event.eventItems.get(0).quantity);
	}

	@Test
	public void pushwooshRegistersAndSendsTags() {
		PushwooshBloatware pushwoosh = new PushwooshBloatware("pw-app");
		pushwoosh.onInitialize(activity);
		assertEquals("pw-app", RegistrationPrefs.get(activity).getString("applicationId", null));
		assertTrue(PushManager.getInstance(activity).registered);
		// onInitialize is expected to hand back the device id exactly once, and the shadow records
		// it.
		assertEquals(Collections.singletonList("gotHardwareID " + PushManager.getPushwooshHWID(activity)), engine);

		pushwoosh.sendTags(Collections.<String, Object>singletonMap("level", 7));
		// The tag value reaches the stub unchanged, as an Integer.
		assertEquals(7, PushManager.tags.get("level"));
	}

	@Test
	public void swrveGetsPurchasesLevelsCurrencyAndResources() {
		SwrveBloatware swrve = new SwrveBloatware(42, "swrve-key", "udid-1");
		swrve.onInitialize(activity);
		SwrveInstance instance = (SwrveInstance) SwrveInstance.getInstance();
		// Cleared after onInitialize, so the list holds only the calls made below.
		instance.calls.clear();
		assertEquals(42, instance.appId);
		assertEquals("udid-1", instance.config.userId);
		assertEquals("YOUR_GCM_SENDER_ID", instance.config.senderId);

		// Two reports and one onPurchase give only two entries, "iap" and then "iapPlay", so one
		// of these three calls is expected to add nothing.
		swrve.onReport(0, "inapp_purchase", PURCHASE);
		Bundle receipt = new Bundle();
		receipt.putString("INAPP_PURCHASE_DATA", "data");
		receipt.putString("INAPP_DATA_SIGNATURE", "sig");
		swrve.onPurchase(receipt, "crown", 499, "token");
		swrve.onReport(0, "inapp_purchase", PURCHASE);
		swrve.onReport(0, "inc_level", new String[] { "inc_level", "5" });
		// Item, count, currency and cost are expected as "purchase shield gold 150 2".
		swrve.onReport(0, "item_buy_for_resource", new String[] { "item_buy_for_resource", "shield", "count", "2", "currency", "gold", "cost", "150" });
		// The expected list shows a single currencyGiven of 80.0 for gold from these five keyed
		// values.
		swrve.onReport(0, "resource_change", new String[] { "resource_change", "gold", "a", "0", "b", "10", "c", "20", "d", "30", "e", "40" });
		swrve.onShowOffer("offer-1");
		// The stub keeps the button listener the wrapper registered; an action on it reaches
		// SwrveBloatware.onEvent, which the shadow records.
		instance.customButtonListener.onAction("offer-1", "open");

		assertEquals(Arrays.asList("iap 1 crown 4.99 USD", "iapPlay crown 4.99 USD data sig", "userUpdate {level=5}",
				"purchase shield gold 150 2", "currencyGiven gold 80.0", "event offer-1"), instance.calls);
		assertEquals(Collections.singletonList("onEvent offer-1 open"), engine);

		// getResourceAttribute is expected to read through the stub resource manager's map.
		instance.resourceManager.resources.put("ship", Collections.singletonMap("speed", "12"));
		assertEquals("12", swrve.getResourceAttribute("ship", "speed"));
	}
}
