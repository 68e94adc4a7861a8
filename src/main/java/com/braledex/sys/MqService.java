/*
 * Reads a root directory, starts a logger, loads four configuration files from under that root,
 * and then starts one of two groups of worker services wired together through shared queues. The
 * expected order is: construct, check chkLog(), fill the get and put contexts and the database
 * element through the set/add methods, then call exactly one start method. The get and put
 * contexts, the put-message queue, the writer queue and the status map are handed to several
 * workers at once, so those workers share one instance of each. endParent() and the isXxxEnd()
 * checks then stop services and report on any that were created.
 */
package com.braledex.sys;

import com.braledex.as400dtaQ.DtaqService;
import com.braledex.db.cm.DbEntryService;
import com.braledex.db.hr.DbService;
import com.braledex.network.TCPService;
import com.braledex.sys.logger.thread.LogService;
import com.braledex.sys.obj.CtxEnvironment;
import com.braledex.sys.obj.CtxQueueInfo;
import com.braledex.sys.obj.DbDriverElement;
import com.braledex.sys.obj.MQ_SERV_CONST;
import com.braledex.sys.obj.MqContext;
import com.braledex.sys.obj.MqMsg;
import com.braledex.sys.obj.MqMsgDef;
import com.braledex.sys.queue.CmEntryQueue;
import com.braledex.sys.queue.HrRespQueue;
import com.braledex.sys.queue.MqMsgQueue;
import com.braledex.sys.queue.PushQueue;
import com.braledex.sys.queue.TcpReadQueue;
import com.braledex.sys.status.StatusService;
import com.braledex.sys.worker.Monitor;
import com.braledex.sys.worker.ThreadParent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class MqService implements ThreadParent
{

	LogService ls = null;
	DtaqService pServ = null; 
	TCPService tServ = null;
	DbService dbServ = null;
	DbEntryService cmServ = null;
	StatusService stsServ = null;
	PushQueue rdQ;
	PushQueue wrtQ;
	TcpReadQueue tcpReadQ;
	TcpReadQueue statusReadQ;
	HrRespQueue hrespQ;
	CmEntryQueue cmEtryQ;
	DbDriverElement dbElem = null;
	MqContext mqPutCtx = null;
	MqContext mqGetCtx = null;
	Monitor mon = null;
	MqMsgQueue mqPutMsgQ;
	MqMsgQueue mqGetMsgQ;
	MqCfg mgetCfg = null;
	MqCfg mputCfg = null;
	MqCfg generalCfg = null;
	MqDbCfg mdbCfg = null;
	String dir;
	HashMap<String, String> mqSts = null;

	/**
	 * A null or empty dir falls back to "cbi_ou_mq", otherwise the bytes are decoded with the
	 * platform charset and trimmed. Any exception while starting the logger or reading a config
	 * file lands in the catch, which leaves ls null, so chkLog() returns false afterwards.
	 */
	public MqService(byte[] dir)
	{
		String root;
		String sLgComType = "log";

		root = (dir != null && dir.length > 0) ? (new String(dir)).trim() : "cbi_ou_mq";
		
		this.dir = root;
		try
		{
		
			ls = new LogService(this, "MqService", root + MQ_SERV_CONST.FILE_SEP + MQ_SERV_CONST.LOG_PATH,
					MQ_SERV_CONST.LOG_ERR_NAM + sLgComType + ".",
					MQ_SERV_CONST.LOG_GET_NAM + sLgComType + ".",
					MQ_SERV_CONST.LOG_PUT_NAM + sLgComType + ".");
	

			ls.start();
			this.mqGetCtx = new MqContext();
			this.mqPutCtx = new MqContext();
			this.mgetCfg = new MqCfg(root + MQ_SERV_CONST.FILE_SEP + MQ_SERV_CONST.CFG_PATH + MQ_SERV_CONST.FILE_SEP + MQ_SERV_CONST.CFG_MGET);
			this.mputCfg = new MqCfg(root + MQ_SERV_CONST.FILE_SEP + MQ_SERV_CONST.CFG_PATH + MQ_SERV_CONST.FILE_SEP + MQ_SERV_CONST.CFG_MPUT);
			this.generalCfg = new MqCfg(root + MQ_SERV_CONST.FILE_SEP + MQ_SERV_CONST.CFG_PATH + MQ_SERV_CONST.FILE_SEP + MQ_SERV_CONST.CFG_GEN);
			this.mdbCfg = new MqDbCfg(root + MQ_SERV_CONST.FILE_SEP + MQ_SERV_CONST.CFG_PATH + MQ_SERV_CONST.FILE_SEP + MQ_SERV_CONST.CFG_MDB);

		}
		catch(Exception ex)
		{
			// Stops a logger that did start; if endParent() throws here, ls stays set and the
			// block further down tries again.
			try
			{
				if(chkLog())
				{
					ls.endParent();
				}
				ls = null;
			}
			catch(Exception e){};

			FileOutputStream os = null;
			PrintStream ps = null;
			try
			{
				// Boot errors go to start_error.log.0 under the log path. Once that file exceeds
				// LOG_SIZE it is renamed to .1 and a fresh .0 is started; otherwise the trace is
				// appended after a blank line. A file that does not exist reports length 0 and
				// takes the append branch.
				File fl = new File(root + MQ_SERV_CONST.FILE_SEP + MQ_SERV_CONST.LOG_PATH + MQ_SERV_CONST.FILE_SEP + "start_error.log.0");

				if(fl.length() > MQ_SERV_CONST.LOG_SIZE)
				{
					fl.renameTo(new File(root + MQ_SERV_CONST.FILE_SEP + MQ_SERV_CONST.LOG_PATH + MQ_SERV_CONST.FILE_SEP + "start_error.log.1"));
					fl = new File(root + MQ_SERV_CONST.FILE_SEP + MQ_SERV_CONST.LOG_PATH + MQ_SERV_CONST.FILE_SEP + "start_error.log.0");
					os = new FileOutputStream(fl);
				}else
				{
					os = new FileOutputStream(fl, true);
					os.write(System.getProperty("line.separator").getBytes());
					os.flush();
				}

				String strDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis()));
				os.write("[BOOT_ERROR] ".getBytes());
				os.write(("[" + strDate + "] ").getBytes());
				ps = new PrintStream(os);
				ex.printStackTrace(ps);
				ps.flush();
			}
			catch (Exception exc)
			{
				// If the error file itself cannot be written, the original trace falls back to
				// standard error.
				ex.printStackTrace();
			}
			finally
			{
				if(ps != null)
				{
					try
					{
						ps.close();
					}
					catch (Exception e) {}
				}
				
				if(os != null)
				{
					try
					{
						os.close();
					}
					catch(Exception e) {}
				}
			}

			if(ls != null)
			{
				try
				{
					ls.endParent();
				}
				catch(Exception e) {}

				ls = null;
			}

		}
	}

	public MqCfg getMqGetCfg()
	{
		return this.mgetCfg;
	}

	public MqCfg getMqPutCfg()
	{
		return this.mputCfg;
	}

	public MqCfg getMqGeneralCfg()
	{
		return this.generalCfg;
	}

	public MqDbCfg getMqDbCfg()
	{
		return this.mdbCfg;
	}

	/**
	 * Callers use this as the startup success test: it is false once the constructor has failed,
	 * or once the logger has ended.
	 */
	public boolean chkLog()
	{
		if(this.ls != null && !ls.isEnd())
		{
			return true;
		}else
		{
			return false;
		}
	}
	
	public boolean chkMq()
	{
		if(this.mon != null && !this.mon.isEnd())
		{
			return true;
		}else
		{
			return false;
		}
	}
	/**
	 * Null or empty byte arrays become "", and anything else is decoded and trimmed; port and
	 * CCSID pass through unchanged.
	 */
	private CtxEnvironment setEnv(byte[] bHostNam, int bPort, byte[] bServChn, byte[] bUsrId, byte[] bPswd, int bCcsid)
	{

		String sHstNm = (bHostNam != null && bHostNam.length > 0) ? (new String(bHostNam)).trim() : "";
		String sServConn = bServChn != null && bServChn.length > 0 ? (new String(bServChn)).trim() : "";
		String sUsrId = bUsrId != null && bUsrId.length > 0 ? (new String(bUsrId)).trim() : "";
		String sPswd = bPswd != null && bPswd.length > 0 ? (new String(bPswd)).trim() : "";

		return new CtxEnvironment(sHstNm, sServConn, sUsrId, sPswd, bPort, bCcsid);
	}

	/**
	 * Unlike the other setters, nothing here is checked for null or trimmed, so every array must
	 * be non-null. This must run before startTCPService, which passes dbElem to both database
	 * services.
	 */
	public void setDbCfg(byte[] bDrvConnName, byte[] bDbRoot, byte[] bDbSchema, byte[] bDriver, byte[] bUrl, byte[] bJar, byte[] bUsr, byte[] bPswd, int dbType, int poolSize)
	{

		this.dbElem = new DbDriverElement(new String(bDrvConnName), new String(bDbRoot), new String(bDbSchema), new String(bDriver), new String(bUrl), new String(bJar), new String(bUsr), new String(bPswd), dbType, poolSize);
	}

	/**
	 * Like the other get/put setters, this dereferences a context that exists only if the
	 * constructor got past the logger, so call it only after chkLog() returns true.
	 */
	public void setMGetEnv(byte[] bHostNam, int bPort, byte[] bServChn, byte[] bUsrId, byte[] bPswd, int bCcsid)
	{
		this.mqGetCtx.setEnv(setEnv(bHostNam, bPort, bServChn, bUsrId, bPswd, bCcsid));
	}

	public void setMPutEnv(byte[] bHostNam, int bPort, byte[] bServChn, byte[] bUsrId, byte[] bPswd, int bCcsid)
	{
		this.mqPutCtx.setEnv(setEnv(bHostNam, bPort, bServChn, bUsrId, bPswd, bCcsid));
	}

	private CtxQueueInfo setQueue(byte[] bQm, byte[] bQname)
	{
		String sQm = bQm != null && bQm.length > 0 ? (new String(bQm)).trim() : "";
		String sQname = bQname != null && bQname.length > 0 ? (new String(bQname)).trim() : "";

		return new CtxQueueInfo(sQm, sQname);
	}

	public void setMGetQueue(byte[] bQm, byte[] bQname)
	{
		this.mqGetCtx.setQInfo(setQueue(bQm, bQname));
	}

	public void setMPutQueue(byte[] bQm, byte[] bQname)
	{
		this.mqPutCtx.setQInfo(setQueue(bQm, bQname));
	}

	/**
	 * Options accumulate on the context; each call adds one more option and does not replace
	 * earlier ones.
	 */
	public void addMGetQueueOption(int opt)
	{
		this.mqGetCtx.addQueueOpt(opt);
	}

	public void addMPutQueueOption(int opt)
	{
		this.mqPutCtx.addQueueOpt(opt);
	}

	public void addMGetMsgOption(int opt)
	{
		this.mqGetCtx.addMsgOpt(opt);
	}

	public void addMPutMsgOption(int opt)
	{
		this.mqPutCtx.addMsgOpt(opt);
	}

	/**
	 * The interval goes to the message itself, while format, charset, encoding and live time go
	 * into its definition.
	 */
	private MqMsg setMsgDef(byte[] bMsgFmt, int interval, int charSet, int encoding, int liveTime)
	{
		String sMsgFmt = bMsgFmt != null && bMsgFmt.length > 0 ? (new String(bMsgFmt)).trim() : "";
		MqMsg msg = new MqMsg(interval);
		msg.setMsgDef(new MqMsgDef(sMsgFmt, charSet, encoding, liveTime));
		return msg;
	}

	public void setMGetMsgDef(byte[] bMsgFmt, int interval, int charSet, int encoding, int liveTime)
	{
		this.mqGetCtx.setMqMessageCtx(setMsgDef(bMsgFmt, interval, charSet, encoding, liveTime));
	}

	public void setMPutMsgDef(byte[] bMsgFmt, int interval, int charSet, int encoding, int liveTime)
	{
		this.mqPutCtx.setMqMessageCtx(setMsgDef(bMsgFmt, interval, charSet, encoding, liveTime));
	}

	/**
	 * Services are built only when both getSz and putSz are positive; otherwise nothing new is
	 * created, and only services left by an earlier call are started. A null queue name becomes ""
	 * after trimming. The monitor is started before the push service, and the two share mqPutMsgQ
	 * and wrtQ.
	 */
	public void startDtaqService(int getSz, int putSz, int readerSz, int writerSz, byte[] readerQNam, byte[] writerQNam, long echo_time, long dtaqChk_time)
	{
		String strReaderNam = readerQNam != null ? (new String(readerQNam)).trim() : "";
		String strWriterNam = writerQNam != null ? (new String(writerQNam)).trim() : "";
		if(getSz > 0 && putSz > 0)
		{
		
			wrtQ = new PushQueue("As400WriterQueue");
			mqPutMsgQ = new MqMsgQueue("MqPutMessageQueue");
			pServ = new DtaqService(this, "As400PushService", mqPutCtx, mqPutMsgQ, wrtQ, strReaderNam, strWriterNam, readerSz, writerSz, echo_time, dtaqChk_time);
			mqSts = new HashMap<String, String>();
			mon = new Monitor(this, "MqServiceMonitor", mqGetCtx, mqPutCtx, mqPutMsgQ, wrtQ, getSz, putSz, echo_time, mqSts);
		}
		if(mon != null)
		{
			mon.start();	
                }
		
		if(pServ != null)
		{
			pServ.start();
		}
		
	}

	/**
	 * The database service reads hrespQ and shares mqPutMsgQ and mqPutCtx; the entry service reads
	 * cmEtryQ. The receiver is given all of these queues plus tcpReadQ, and the status service
	 * shares mqSts with the monitor. As in the data-queue path, a non-positive getSz or putSz
	 * builds nothing.
	 */
	public void startTCPService(int getSz, int putSz, int readerSz, int writerSz, int dbRevWrkSize, int dbRevChkSize, int dbRevExcSize, int dbCmWrkSize, int port, int stsPort, long echo_time, long dtaqChk_time)
	{
		
		if(getSz > 0 && putSz > 0)
		{
			wrtQ = new PushQueue("As400WriterQueue");
			mqPutMsgQ = new MqMsgQueue("MqPutMessageQueue");
			tcpReadQ = new TcpReadQueue("TcpReaderQueue");
			statusReadQ = new TcpReadQueue("StatusReadQueue");
			hrespQ = new HrRespQueue("HrRespQueue");
			cmEtryQ = new CmEntryQueue("CmEntryQueue");
			dbServ = new DbService(this, "DbService", dbElem, hrespQ, mqPutMsgQ, mqPutCtx, dbRevWrkSize, dbRevChkSize, dbRevExcSize, echo_time);
			cmServ = new DbEntryService(this, "CmEntryService", dbElem, cmEtryQ, dbCmWrkSize, echo_time);
			tServ = new TCPService(this, "NetworkReceiver", mqPutCtx, port, mqPutMsgQ, wrtQ, tcpReadQ, hrespQ, cmEtryQ, readerSz, writerSz, echo_time, dtaqChk_time);
			mqSts = new HashMap<String, String>();
			mon = new Monitor(this, "MqServiceMonitor", mqGetCtx, mqPutCtx, mqPutMsgQ, wrtQ, getSz, putSz, echo_time, mqSts);
			stsServ = new StatusService(this, "MqStatusMonitor", stsPort, statusReadQ, mqSts, echo_time, dtaqChk_time);
		}
		// Start order: database service, entry service, monitor, network receiver, then the status
		// service.
		if(dbServ != null)
		{
			dbServ.start();	
                }
		
		if(cmServ != null)
		{
			cmServ.start();	
                }
		
		if(mon != null)
		{
			mon.start();	
                }
		
		if(tServ != null)
		{
			tServ.start();	
                }
		
		if(stsServ != null)
		{
			stsServ.start();
		}
	}

	/**
	 * Every service that was created gets stopped, whichever start method was used, and the logger
	 * is stopped last.
	 */
	public void endParent()
	{
		if(pServ != null)
		{
			pServ.endParent();
		}
		if(tServ != null)
		{
			tServ.endParent();
		}
		if(mon != null)
		{
			mon.endParent();
		}
        
		if(dbServ != null)
		{
			dbServ.endParent();
		}

		if(cmServ != null)
		{
			cmServ.endParent();
		}

		if(stsServ != null)
		{
			stsServ.endParent();
		}
		
		if(ls != null)
		{
			ls.endParent();
		}
	}

	/**
	 * A service that was never created counts as ended, so after the data-queue path isTcpEnd,
	 * isDbEnd and isStsServEnd all report true.
	 */
	public boolean isMonEnd()
	{
		if(mon != null)
			return mon.isEnd();
		else
			return true;
    	}

	public boolean isLsEnd()
	{
		if(ls != null)
			return ls.isEnd();
		else
			return true;
    	}

	public boolean isPushEnd()
	{
		if(pServ != null)
			return pServ.isEnd();
		else
			return true;
    	}

	public boolean isTcpEnd()
	{
		if(tServ != null)
			return tServ.isEnd();
		else
			return true;
    	}

	public boolean isDbEnd()
	{
		if(dbServ != null)
			return dbServ.isEnd();
		else
			return true;
    	}

	public boolean isStsServEnd()
	{
		if(stsServ != null)
			return stsServ.isEnd();
		else
			return true;
    	}
}
