// Stand-in for the april engine's Android layer (com.april): a callback the activity runs for its owner.
package com.april;

public interface Callback<T> {
	T execute();
}
