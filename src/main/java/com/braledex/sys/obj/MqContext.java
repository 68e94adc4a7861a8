/*
 * Groups a connection environment, queue info and a message template. addQueueOpt and addMsgOpt
 * need setQInfo and setMqMessageCtx called first, and getMqMsgCtx returns a fresh clone rather
 * than the stored template.
 */
package com.braledex.sys.obj;

public class MqContext
{
	private CtxEnvironment ctxEnv;
	private CtxQueueInfo ctxQinfo;
	private MqMsg mqMsgCtx;

	public void addQueueOpt(int opt)
	{ ctxQinfo.addQOption(opt);}

	public void addMsgOpt(int opt)
	{ mqMsgCtx.addMsgOpt(opt);}

	public void setQInfo(CtxQueueInfo ctxQInfo)
	{
		this.ctxQinfo = ctxQInfo;
	}

   	public void setEnv(CtxEnvironment ctxEnv)
   	{
		this.ctxEnv = ctxEnv;
   	}

	public CtxQueueInfo getQInfo()
	{
		return this.ctxQinfo;
	}

	public CtxEnvironment getEnv()
	{
		return this.ctxEnv;
	}
	
	public void setMqMessageCtx(MqMsg mqMsg)
	{
		this.mqMsgCtx = mqMsg;
	}

	public MqMsg getMqMsgCtx()
	{ return mqMsgCtx.cloneMsg();}

}
