/*
 * Command-line entry point that starts the service from a root directory, copies each loaded
 * configuration into it and picks the data-queue or TCP startup path. If any step throws,
 * everything is shut down and the handle is cleared.
 */
package com.braledex.sys;

public class MqServiceCall{

	MqService ms = null;
	public static void main(String args[])
	{	//Start the main service with a input, path (dir)
		MqServiceCall msc = null;

		try
		{
			
			// With no argument, empty bytes are passed and MqService falls back to its default
			// root.
			if(args != null && args.length > 0)
			{
				msc = new MqServiceCall(args[0].getBytes());
			}
			else
			{
				msc = new MqServiceCall("".getBytes());
			}
		}catch(Exception ex)
		{
			throw ex;
		}
	}

	public MqServiceCall(byte[] dir)
	{

		try
		{
			ms = new MqService(dir);

			// A failed boot leaves the logger down, and then nothing is configured or started,
			// although ms itself stays set.
			if(ms.chkLog())
			{
				
				MqCfg mgetCfg = ms.getMqGetCfg();
				MqCfg mputCfg = ms.getMqPutCfg();
				MqCfg genCfg = ms.getMqGeneralCfg();
				MqDbCfg dbCfg = ms.getMqDbCfg();

				// Database settings are applied first because startTCPService hands dbElem to both
				// database services.
				ms.setDbCfg(dbCfg.getDbVirNam().getBytes(), dbCfg.getDbNam().getBytes(), dbCfg.getDbSchema().getBytes(), dbCfg.getDbDriver().getBytes(),
						dbCfg.getDbConn().getBytes(), dbCfg.getDbJar().getBytes(), dbCfg.getDbUsr().getBytes(), dbCfg.getDbPswd().getBytes(), dbCfg.getDbTyp(), dbCfg.getDbConnCount());

				ms.setMPutEnv(mputCfg.getMQHostIp().getBytes(), mputCfg.getMQHostPort(), mputCfg.getConnChn().getBytes(), mputCfg.getUserName().getBytes(), mputCfg.getPassword().getBytes(), mputCfg.getMqCcsid());
				ms.setMPutMsgDef(mputCfg.getMsgFmt().getBytes(), mputCfg.getWaitInterval(), mputCfg.getMsgCharset(), mputCfg.getMsgEncoding(), mputCfg.getLiveTime());
				ms.setMPutQueue(mputCfg.getQueueManager().getBytes(), mputCfg.getQueue().getBytes());
			
				// A null option list is skipped; each listed option is added one by one.
				if(mputCfg.getMsgOption() != null)
				{
					for(int opt : mputCfg.getMsgOption())
					{ 
						ms.addMPutMsgOption(opt);
					}
				}

				if(mputCfg.getQueueOption() != null)
				{
					for(int opt : mputCfg.getQueueOption())
					{ 
						ms.addMPutQueueOption(opt);
					}
				}

				ms.setMGetEnv(mgetCfg.getMQHostIp().getBytes(), mgetCfg.getMQHostPort(), mgetCfg.getConnChn().getBytes(), mgetCfg.getUserName().getBytes(), mgetCfg.getPassword().getBytes(), mgetCfg.getMqCcsid());
				ms.setMGetMsgDef(mgetCfg.getMsgFmt().getBytes(), mgetCfg.getWaitInterval(), mgetCfg.getMsgCharset(), mgetCfg.getMsgEncoding(), mgetCfg.getLiveTime());
				ms.setMGetQueue(mgetCfg.getQueueManager().getBytes(), mgetCfg.getQueue().getBytes());

				if(mgetCfg.getMsgOption() != null)
				{
					for(int opt : mgetCfg.getMsgOption())
					{ 
						ms.addMGetMsgOption(opt);
					}
				}

				if(mgetCfg.getQueueOption() != null)
				{
					for(int opt : mgetCfg.getQueueOption())
					{ 
						ms.addMGetQueueOption(opt);
					}
				}

				long echo = genCfg.getEchoPeriod();
				long chkTcpConn = genCfg.getTcpChkPeriod();
				int listen = genCfg.getListenPort();
				int stsListen = genCfg.getStsListenPort();				

				// With DTAQ_LISTEN set, requests come from that data queue instead: 1 get, 1 put,
				// 1 reader and 1 writer.
				if(genCfg.getListenDtaq() != null)
				{
					String dftRsp = genCfg.getDefaultResponseDtaq();
					ms.startDtaqService(1, 1, 1, 1, genCfg.getListenDtaq().getBytes(), dftRsp != null ? dftRsp.getBytes() : null, echo, genCfg.getDtaqChkPeriod());
				}
				else
				{
					// Sizes for the TCP path: 1 get, 1 put, 100 readers, 10 writers and 1 for each
					// of the four database worker sizes.
					ms.startTCPService(1, 1, 100, 10, 1, 1, 1, 1, listen, stsListen, echo, chkTcpConn);
				}

			}

		}catch(Exception ex)
		{
			// Any failure during setup or startup stops whatever started and clears ms, so
			// checkStart() then returns false.
			if(ms != null)
			{
				ms.endParent();
			}
			ms = null;
		}
	}

	public boolean checkStart()
	{
		if(ms != null)
		{
			return true;
		}else
		{
			return false;
		}

	}

	/**
	 * ms is not cleared here, so checkStart() still returns true after this call.
	 */
	public void endService()
	{
		if(ms != null)
		{
			ms.endParent();
		}
	}
}
