/*
 * Holds a profile's id, name and picture URL in public mutable fields that the constructor sets.
 */
package com.sydenor;

public class FbProfile {
	public String Id = null;
	public String Name = null;
	public String UrlPicture = null;
	public FbProfile(final String id, final String name, final String urlPicture) {
		this.Id = id;
		this.Name = name;
		this.UrlPicture = urlPicture;
	}
}
