/*
 * Holds one log entry: text lines, an Exception copy and a bit mask that setMessage builds and the
 * one-argument printError overloads use to decide what to write; the two-argument overloads take
 * the mask from the caller, e.g. 0x11 for both parts.
 */
package com.braledex.sys.logger.implement;

import java.io.PrintStream;
import java.io.PrintWriter;

public class LogMessage {

	Exception ex;
	String[] message;
	
	/**
	 * Zero, as left by the no-argument constructor, makes printError print nothing.
	 */
	private byte record = 0;
	
	private final byte PRNTMSG = 0x01;		//0001
	private final byte PRNTEXCEPTION = 0x10;//0001 0000
	
	public LogMessage() {}
	
	public LogMessage(Exception exc, String... userMsg) {
		setMessage(exc, userMsg);
	}
	
	public LogMessage(String... userMsg) {
		setMessage(null, userMsg);
	}
	
	public LogMessage(Exception exc) {
		setMessage(exc, null);
	}
	
	public void setMessage(Exception exc, String... userMsg) {
		record = 0;
		if(userMsg != null && userMsg.length > 0 && userMsg[0] != null) {
			message = new String[userMsg.length];
			System.arraycopy(userMsg, 0, message, 0, userMsg.length);
			// The stored Exception carries the first user line as its message, so a later stack
			// trace is headed by that line rather than the original exception's class and message.
			ex = new Exception(userMsg[0]);
			record |= PRNTMSG;
		} else
			ex = new Exception(exc.getMessage());
		
		if(exc != null && exc.getStackTrace() != null) {
			ex.setStackTrace(exc.getStackTrace());
			record |= PRNTEXCEPTION;
			
			// Without user text the exception's message is still kept for getMessage, but PRNTMSG
			// stays clear, so printing shows only the stack trace.
			if( (record & PRNTMSG) == 0 ) {
				message = new String[1];
				message[0] = exc.getMessage();
			}
		}
	}
	
	public String[] getMessage() {
		return message;
	}
	
	public Exception getException() {
		return ex;
	}
	
	public void printError(PrintWriter pw) {	
		printError(pw, record);
	}
	
	public void printError(PrintStream ps) {
		printError(ps, record);
	}
	
	public void printError(PrintWriter pw, byte printMode) {
		if( (printMode & PRNTMSG) == PRNTMSG ) {
			for(String msg : message)
				pw.println(msg);
		}
		
		if( (printMode & PRNTEXCEPTION) == PRNTEXCEPTION )
			ex.printStackTrace(pw);
	}
	
	public void printError(PrintStream ps, byte printMode) {
		if( (printMode & PRNTMSG) == PRNTMSG ) {
			for(String msg : message)
				ps.println(msg);
		}
		if( (printMode & PRNTEXCEPTION) == PRNTEXCEPTION )
			ex.printStackTrace(ps);
	}
}
