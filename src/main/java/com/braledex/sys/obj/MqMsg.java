/*
 * Message template: wait interval, OR-combined option flags and an MqMsgDef that the id, data and
 * sequence setters write into, so setMsgDef must be called before them.
 */
package com.braledex.sys.obj;

public class MqMsg implements MqMsgInterface
{
	public int msgOpt = 0;
	public int msgInterval;
	public MqMsgDef mdef; 

	public MqMsg(int waitInterval)
	{
		this.msgInterval = waitInterval;
	}

	public void addMsgOpt(int opt)
	{ this.msgOpt |= opt;}

	public int getMsgOpt() { return this.msgOpt;}
	public int getMsgInterval() { return this.msgInterval;}
		
	public void setMsgDef(MqMsgDef msgDef)
	{ this.mdef = msgDef;}

	public MqMsgDef getMsgDef()
	{ return mdef;}

	public void setMid(String mid)
	{ mdef.setMsgId(mid);}
	
	public void setMid(byte[] mid)
	{ mdef.setMsgId(mid);}

	public void setCorrId(String cid)
	{ mdef.setCorrId(cid);}

	public void setCorrId(byte[] cid)
	{ mdef.setCorrId(cid);}

	public void setMsgSeq(int mseq)
	{ mdef.setMsgSeq(mseq);}

	public void setMsgData(byte[] bdata)
	{ mdef.setMsgData(bdata);} 

	/**
	 * The clone copies interval and options, but its def comes from cloneMsgDef, so ids, data and
	 * sequence are not carried over.
	 */
	public MqMsg cloneMsg()
	{
		MqMsg mclone = new MqMsg(this.msgInterval);
		mclone.addMsgOpt(this.msgOpt);
		mclone.setMsgDef(this.getMsgDef().cloneMsgDef());
		return mclone;
	}
}
