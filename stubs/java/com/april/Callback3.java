// Stand-in for the april engine's Android layer (com.april): a callback with three arguments.
package com.april;

public interface Callback3<R, A, B, C> {
	R execute(A a, B b, C c);
}
