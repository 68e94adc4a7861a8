package com.braledex.sys;

import com.braledex.sys.obj.DbDriverElement;
import com.braledex.sys.obj.MQ_SERV_CONST;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * get database config
 */
public class MqDbCfg {

    String dbVirNam; //database virtual name (unique name in webserver context)
    String dbNam; //database name
    String dbSchema;
    String dbDriver;
    String dbConn;
    String dbJar;
    String dbUsr;
    String dbPswd;
    int dbTyp;
    int dbConnCount;
    DbDriverElement dbElem = null;

    public MqDbCfg(String mdbCfg) throws Exception {
        File fl = null;
        FileInputStream fis = null;

        try {
            fl = new File(mdbCfg);

            // read file
            fis = new FileInputStream(fl);
            Properties prop = new Properties();
            prop.loadFromXML(fis);

            // what to store
            dbNam = prop.getProperty("dbname", "DB2");
            dbVirNam = prop.getProperty("dbid", dbNam);
            dbSchema = prop.getProperty("dbschema", "CBSDATDPC5");
            dbDriver = prop.getProperty("driver", "com.ibm.db2.jdbc.app.DB2Driver");
            dbConn = prop.getProperty("dbconn", "jdbc:db2://db2host.example;naming=system;translate binary=true;libraries=CBSDATDPC5");
            dbJar = prop.getProperty("jar", "\"/QIBM/ProdData/Java400/jt400ntv.jar\"");
            dbUsr = prop.getProperty("user", "");
            dbPswd = prop.getProperty("password", "");
            dbTyp = getDbType(prop.getProperty("dbtype", "DB2"));
            dbConnCount = Integer.parseInt(prop.getProperty("dbpoolsize", "10"));
            dbElem = new DbDriverElement(dbVirNam, dbNam, dbSchema, dbDriver, dbConn, dbJar, dbUsr, dbPswd, dbTyp, dbConnCount);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ign) {
                }
            }
            fis = null;
        }
    }

    /**
     * get database driver from database configuration
     *
     * @return DBDriverElement
     */
    public DbDriverElement getDbElement() {
        return dbElem;
    }

    /**
     * get database type DB2 = 1, MSSQL = 2, MYSQL = 3 otherwise 0 (unknown)
     *
     * @param dbType
     * @return
     */
    private int getDbType(String dbType) {
        if (dbType.equalsIgnoreCase("DB2")) {
            return MQ_SERV_CONST.DB2;
        } else if (dbType.equalsIgnoreCase("MYSQL")) {
            return MQ_SERV_CONST.MYSQL;
        } else if (dbType.equalsIgnoreCase("MSSQL")) {
            return MQ_SERV_CONST.MSSQL;
        } else {
            return 0;
        }
    }

    /**
     * @return the dbVirNam
     */
    public String getDbVirNam() {
        return dbVirNam;
    }

    /**
     * @param dbVirNam the dbVirNam to set
     */
    public void setDbVirNam(String dbVirNam) {
        this.dbVirNam = dbVirNam;
    }

    /**
     * @return the dbNam
     */
    public String getDbNam() {
        return dbNam;
    }

    /**
     * @param dbNam the dbNam to set
     */
    public void setDbNam(String dbNam) {
        this.dbNam = dbNam;
    }

    /**
     * @return the dbSchema
     */
    public String getDbSchema() {
        return dbSchema;
    }

    /**
     * @param dbSchema the dbSchema to set
     */
    public void setDbSchema(String dbSchema) {
        this.dbSchema = dbSchema;
    }

    /**
     * @return the dbDriver
     */
    public String getDbDriver() {
        return dbDriver;
    }

    /**
     * @param dbDriver the dbDriver to set
     */
    public void setDbDriver(String dbDriver) {
        this.dbDriver = dbDriver;
    }

    /**
     * @return the dbConn
     */
    public String getDbConn() {
        return dbConn;
    }

    /**
     * @param dbConn the dbConn to set
     */
    public void setDbConn(String dbConn) {
        this.dbConn = dbConn;
    }

    /**
     * @return the dbJar
     */
    public String getDbJar() {
        return dbJar;
    }

    /**
     * @param dbJar the dbJar to set
     */
    public void setDbJar(String dbJar) {
        this.dbJar = dbJar;
    }

    /**
     * @return the dbUsr
     */
    public String getDbUsr() {
        return dbUsr;
    }

    /**
     * @param dbUsr the dbUsr to set
     */
    public void setDbUsr(String dbUsr) {
        this.dbUsr = dbUsr;
    }

    /**
     * @return the dbPswd
     */
    public String getDbPswd() {
        return dbPswd;
    }

    /**
     * @param dbPswd the dbPswd to set
     */
    public void setDbPswd(String dbPswd) {
        this.dbPswd = dbPswd;
    }

    /**
     * @return the dbTyp
     */
    public int getDbTyp() {
        return dbTyp;
    }

    /**
     * @param dbTyp the dbTyp to set
     */
    public void setDbTyp(int dbTyp) {
        this.dbTyp = dbTyp;
    }

    /**
     * @return the dbConnCount
     */
    public int getDbConnCount() {
        return dbConnCount;
    }

    /**
     * @param dbConnCount the dbConnCount to set
     */
    public void setDbConnCount(int dbConnCount) {
        this.dbConnCount = dbConnCount;
    }
}
