/*
 * Contract for a named message queue: add, timed take, drain everything, and current size.
 */
package com.braledex.sys.logger.queue;

import java.util.ArrayList;

public interface LogQueue
{
	public void enqueue(Object data) throws Exception;
	public Object dequeue(int timeout) throws Exception;
	public ArrayList<Object> flush() throws Exception;
	public String getName();
	public int getCount();
}
