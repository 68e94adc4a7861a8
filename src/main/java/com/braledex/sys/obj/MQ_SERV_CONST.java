/*
 * Shared constants: config and log directory and file-name stems, a log size limit, data queue
 * path parts, fixed positions, an HTTP response head, database type codes, and message condition
 * and status codes.
 */
package com.braledex.sys.obj;

public class MQ_SERV_CONST
{
	public static final String FILE_SEP = System.getProperty("file.separator");
    public static final String CFG_PATH = "mq_cfg";
    public static final String CFG_MGET = "mgetprop";
    public static final String CFG_MPUT = "mputprop";
    public static final String CFG_GEN = "mgenprop";
    public static final String CFG_MDB = "mqdbprop";
    public static final String LOG_PATH = "mq_log";
    public static final String LOG_ERR_NAM = "errorLog.";
    public static final String LOG_GET_NAM = "mgetLog.";
    public static final String LOG_PUT_NAM = "mputLog.";
	/**
	 * 4194304 is 4 × 1024 × 1024.
	 */
	public static final long LOG_SIZE = 4194304;

    /** MQ DTAQ **/
    public static final String DQ_PREFIX = "/QSYS.LIB/SILCTOH.LIB/";
    /**
     * Concatenated as DQ_PREFIX + X + DQ_SUFFIX, these give /QSYS.LIB/SILCTOH.LIB/X.DTAQ.
     */
    public static final String DQ_SUFFIX = ".DTAQ";

	/** MQ DSPMSG JOP POSITION **/
	public static final int DSP_XIDPOS = 119;
	public static final int DSP_RRNOPOS = 159; 
	public static final int DSP_HFMIDPOS = 58; 

	/** HTTP OPERATION **/ 
	public static final String HTTP_DATE_FMT = "EEE, dd MMM yyyy HH:mm:ss zzz";
    /**
     * Status line and headers, each ending in CRLF, with no blank line after them: the header
     * block ends only once a further CRLF is appended before any body.
     */
    public static final String HTTP_RESP_TEMP = "HTTP/1.1 200 OK\r\n"+ 
						"Content-Type: text/plain; charset=utf-8\r\n"+
						"Pragma: no-cache\r\n"+ 
						"Cache-control: no-cache, no-store\r\n"+
						"Connection: close\r\n"; 

	/** CATALOG NAME **/
	public static final int DB2 = 1;
	public static final int MSSQL = 2;
	public static final int MYSQL = 3;

	/** PutResponseDESC FOR JMS **/
	public static final int RESP_DESC_HEAD = 1;
	public static final int RESP_DESC_BODY = 2;
	/**
	 * Numerically HEAD + BODY, 1 + 2.
	 */
	public static final int RESP_DESC_FULL = 3; 

	/** CONFIGURATION VALUE DEFINITION **/
	public static final String AFS1600 = "AF1600";
	public static final String AFS0150 = "AF0150";

	
	public static final String MSG_COND_DEF = "0";
	public static final String MSG_COND_NOREV = "9";
	public static final String MSG_COND_REV = "8";
	public static final String MSG_COND_RREV = "1";

	public static final String MSG_STS_LG = "LG";
	public static final String MSG_STS_LR = "LR";

	public static final String REV_MID = "MREVAFS";
}
