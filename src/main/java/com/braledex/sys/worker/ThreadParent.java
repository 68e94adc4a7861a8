/*
 * Callback a child thread uses to ask its owner to stop.
 */
package com.braledex.sys.worker;

public interface ThreadParent {
	public void endParent();
}
