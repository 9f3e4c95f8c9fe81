// Stand-in for the Adjust SDK (ad attribution service): keeps what it is given, sends nothing.
package com.adjust.sdk;

public enum LogLevel {
	DEBUG
}
