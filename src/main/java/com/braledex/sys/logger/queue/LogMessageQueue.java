/*
 * Bounded buffer of LogMessage objects, holding at most 16384, between producers and a consumer
 * thread: enqueue retries while full, dequeue takes with a timeout, and flush drains everything at
 * once.
 */
package com.braledex.sys.logger.queue;

import com.braledex.sys.logger.implement.LogMessage;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LogMessageQueue implements LogQueue
{
	private String name;
	private LinkedBlockingQueue<LogMessage> queue;

	public LogMessageQueue(String name)
	{
		this.name = name;
		queue = new LinkedBlockingQueue<LogMessage>(16384);
	}
	
	public void enqueue(Object co) throws Exception
	{
		boolean success = false;
		int retry = 0;
		// Up to 11 offers with ten 1-second sleeps between, so a queue that stays full holds the
		// caller about 10 s before the exception; interrupts during the sleeps are swallowed.
		while ((!(success = queue.offer((LogMessage)co))) && retry < 10)
		{
			try{Thread.sleep(1000);} catch (InterruptedException inte){}
			retry++;
		}

		if (!success){throw new Exception("Enqueue not successful: " + queue.size() + " " + name );}
	}

	public LogMessage dequeue(int timeout) throws Exception
	{
		return queue.poll(timeout, TimeUnit.MILLISECONDS);
	}

   	public ArrayList<Object> flush() throws Exception
	{
		int rc = 0;
		ArrayList<Object> data = new ArrayList<Object>();
      		// Returns null, not an empty list, when nothing was waiting.
      		if ((rc = queue.drainTo(data)) <= 0){ data = null;}
  		return data;
	}

	public String getName()
	{
		return name;
	}

	public int getCount()
	{
		return queue.size();
	}
}
