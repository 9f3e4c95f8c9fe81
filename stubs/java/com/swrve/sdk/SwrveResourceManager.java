// Stand-in for the Swrve SDK (analytics and in-app messages): the resources (A/B tested values) it holds,
// by resource and attribute.
package com.swrve.sdk;

import java.util.HashMap;
import java.util.Map;

public class SwrveResourceManager {
	public final Map<String, Map<String, String>> resources = new HashMap<String, Map<String, String>>();

	public String getAttributeAsString(String resource, String attribute, String defaultValue) {
		Map<String, String> attributes = resources.get(resource);
		if (attributes == null || !attributes.containsKey(attribute)) {
			return defaultValue;
		}
		return attributes.get(attribute);
	}
}
