// Stand-in for the Swrve SDK (analytics and in-app messages): its configuration.
package com.swrve.sdk.config;

public class SwrveConfig {
	public final String senderId;
	public String userId;

	private SwrveConfig(String senderId) {
		this.senderId = senderId;
	}

	public static SwrveConfig withPush(String senderId) {
		return new SwrveConfig(senderId);
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
