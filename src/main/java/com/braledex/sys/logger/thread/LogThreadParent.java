/*
 * Declares a single no-argument endParent method and nothing else.
 */
package com.braledex.sys.logger.thread;

public interface LogThreadParent 
{
	public void endParent();	
}
