// Stand-in for the Adjust SDK (ad attribution service): keeps what it is given, sends nothing.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
	public static final String ENVIRONMENT_SANDBOX = "sandbox";
	public static final String ENVIRONMENT_PRODUCTION = "production";

	public final Context context;
	public final String appToken;
	public final String environment;
	public boolean eventBufferingEnabled;
	public LogLevel logLevel = LogLevel.INFO;

	public AdjustConfig(Context context, String appToken, String environment) {
		this.context = context;
		this.appToken = appToken;
		this.environment = environment;
	}

	public void setEventBufferingEnabled(boolean enabled) {
		eventBufferingEnabled = enabled;
	}

	public void setLogLevel(LogLevel level) {
		logLevel = level;
	}
}
