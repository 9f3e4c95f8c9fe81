// Stand-in for the Adjust SDK (ad attribution service): keeps its environment, log level and event
// buffering, sends nothing.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
	public static final String ENVIRONMENT_SANDBOX = "sandbox";
	public static final String ENVIRONMENT_PRODUCTION = "production";

	public final String environment;
	public boolean eventBufferingEnabled;
	public LogLevel logLevel;

	public AdjustConfig(Context context, String appToken, String environment) {
		this.environment = environment;
	}

	public void setEventBufferingEnabled(boolean enabled) {
		eventBufferingEnabled = enabled;
	}

	public void setLogLevel(LogLevel level) {
		logLevel = level;
	}
}
