/*
 * Loads MQ, data-queue and TCP settings from a Java properties file at the given path and keeps
 * them as typed fields, each with a default when its key is absent; the getters then return them.
 * Numeric values are parsed in the constructor, so a malformed number fails construction: the
 * exception is rethrown and the file stream is still closed. The two option lists are parsed from
 * semicolon-separated numbers and stay null when their key is blank or missing.
 */
package com.braledex.sys;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * class to store mq configuration file
 */
public class MqCfg {

    String mqHostIp;    // MQ HOST IP
    String connChn;     // MQ CONNECTION CHANNEL
    String usrNm;       // USER NAME TO LOGIN
    String usrPswd;     // USER PASSWORD TO LOGIN
    String msgFmt;     // PUTTING MESSAGE FORMAT
    /**
     * QUEUE_MANAGER has no default, so this is null when the key is absent; the same holds for the
     * two data-queue names.
     */
    String qmNam;
    String qNam;
    String listenDtaq;
    String dftRspDtaq;
    int mqHostPort;       // PORT NUMBER
    int ccsid;
    int msgCharSet;
    int msgEncoding;
    int msgInterval;
    int msgLiveTime;
    int socLstPort;
    int stsLstPort;
    long echoPeriod;      // PERIOD TO ECHO TIME FROM MQ example : each 30s
    long dtaqChkPeriod;
    long socChkPeriod;
    /**
     * Both stay null unless their property holds a non-blank value.
     */
    ArrayList<Integer> msgOpt;
    ArrayList<Integer> qOpt;

    /**
     * parameterize constructor
     * @param mgetCfg
     */
    public MqCfg(String mgetCfg) throws Exception {
        File fl = null;
        FileInputStream fis = null;

        try {
            fl = new File(mgetCfg);

            // read file
            fis = new FileInputStream(fl);
            Properties prop = new Properties();
            prop.load(fis);

            // what to store
            mqHostIp = prop.getProperty("HOST_IP", "127.0.0.1");
            connChn = prop.getProperty("HOST_CHN_CONN", "SYSTEM.DEF.SVRCONN");
            usrNm = prop.getProperty("USR_NAME", "");
            usrPswd = prop.getProperty("USR_PASSWORD", "");
            msgFmt = prop.getProperty("MQ_MSGFMT", "empty");
            qmNam = prop.getProperty("QUEUE_MANAGER");
            qNam = prop.getProperty("QUEUE_NAME", "SYSTEM.DEFAULT.LOCAL.QUEUE");
            listenDtaq = prop.getProperty("DTAQ_LISTEN");
            dftRspDtaq = prop.getProperty("DTAQ_DEFAULT_RESPONSE");
            // Integer.parseInt throws NumberFormatException on text such as "14a14"; it reaches
            // the catch below and is rethrown, so no half-built object is returned.
            mqHostPort = Integer.parseInt(prop.getProperty("HOST_PORT", "1414"));
            ccsid = Integer.parseInt(prop.getProperty("MQ_CCSID", "-1"));
            msgInterval = Integer.parseInt(prop.getProperty("MQ_WAIT_INTERVAL", "0"));
            msgCharSet = Integer.parseInt(prop.getProperty("MQ_MSG_CHARSET", "-1"));
            msgEncoding = Integer.parseInt(prop.getProperty("MQ_MSG_ENCODING", "-1"));
            msgLiveTime = Integer.parseInt(prop.getProperty("MQ_MSG_LIVETIME", "-1"));
            echoPeriod = Long.parseLong(prop.getProperty("ECHO_PERIOD", "30000"));
            dtaqChkPeriod = Long.parseLong(prop.getProperty("DTAQ_CHK_PERIOD", "20000"));
            socChkPeriod = Long.parseLong(prop.getProperty("TCP_CHK_PERIOD", "120000"));
            socLstPort = Integer.parseInt(prop.getProperty("TCP_LISTEN_PORT", "0"));
            stsLstPort = Integer.parseInt(prop.getProperty("TCP_STS_LISTEN_PORT", "30530"));

            // For example, "1;2;8" becomes the list [1, 2, 8].
            String msgOption = prop.getProperty("MQ_MSG_OPTION", "");
            // if mq msg option defined
            if (msgOption.trim().length() > 0) {
                String[] mopt = msgOption.split(";");
                msgOpt = new ArrayList<Integer>();
                for (String s : mopt) {
                    msgOpt.add(new Integer(s));
                }
            }
            String qOption = prop.getProperty("MQ_QUEUE_OPTION", "");
            // if mq que option defined
            if (qOption.trim().length() > 0) {
                String[] qopt = qOption.split(";");
                qOpt = new ArrayList<Integer>();
                for (String s : qopt) {
                    qOpt.add(new Integer(s));
                }
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            // Runs on success and on failure, so the stream is closed either way; close errors are
            // ignored.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ign) {
                }
            }
            fis = null;
        }
    }

    /*** START OF GETTER ***/
    public String getMQHostIp() {
        return mqHostIp;
    }

    public String getConnChn() {
        return connChn;
    }

    public String getUserName() {
        return usrNm;
    }

    public String getPassword() {
        return usrPswd;
    }

    public String getMsgFmt() {
        return msgFmt;
    }

    public String getQueueManager() {
        return qmNam;
    }

    public String getQueue() {
        return qNam;
    }

    public int getListenPort() {
        return socLstPort;
    }

    public int getStsListenPort() {
        return stsLstPort;
    }

    public String getListenDtaq() {
        return listenDtaq;
    }

    public String getDefaultResponseDtaq() {
        return dftRspDtaq;
    }

    public int getMQHostPort() {
        return mqHostPort;
    }

    public int getMqCcsid() {
        return ccsid;
    }

    public int getWaitInterval() {
        return msgInterval;
    }

    public int getMsgCharset() {
        return msgCharSet;
    }

    public int getMsgEncoding() {
        return msgEncoding;
    }

    public int getLiveTime() {
        return msgLiveTime;
    }

    public long getEchoPeriod() {
        return echoPeriod;
    }

    public long getDtaqChkPeriod() {
        return dtaqChkPeriod;
    }

    public long getTcpChkPeriod() {
        return socChkPeriod;
    }

    /**
     * get array of message option
     * if there is no message option defined, will return null
     *
     * @return int array
     */
    public int[] getMsgOption() {
        // Builds a new int array from the list on each call, so changing the result does not touch
        // the stored options.
        int[] mopt = null;
        if (msgOpt != null) {
            // An empty list, such as the one from the value ";", also yields null, the same as
            // having no option.
            if (msgOpt.size() > 0) {
                mopt = new int[msgOpt.size()];
                for (int i = 0; i < msgOpt.size(); i++) {
                    mopt[i] = msgOpt.get(i).intValue();
                }
                return mopt;
            }
        }
        return mopt;
    }

    /**
     * get array of queue open option
     * if there is no queue open option defined, will return null
     *
     * @return int array
     */
    public int[] getQueueOption() {
        // Same rules as getMsgOption, applied to the MQ_QUEUE_OPTION list.
        int[] qopt = null;
        if (qOpt != null) {
            if (qOpt.size() > 0) {
                qopt = new int[qOpt.size()];
                for (int i = 0; i < qOpt.size(); i++) {
                    qopt[i] = qOpt.get(i).intValue();
                }
                return qopt;
            }
        }
        return qopt;
    }
    /*** END OF GETTER ***/
}
