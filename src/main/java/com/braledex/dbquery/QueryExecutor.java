/*
 * Contract shared by the database-specific query classes: qualified table names, a probe select,
 * and insert, search and update operations for records, six of which may throw.
 */
package com.braledex.dbquery;

import com.braledex.db.cm.CmID;
import com.braledex.db.hr.DbRevObj;
import com.braledex.db.hr.RespID;

public interface QueryExecutor {
	public String getQueryTableName(String... strElem);
	public boolean dummySelect();
	
	public void insertHrDb(RespID respId) throws Exception;

	public DbRevObj[] searchTrx() throws Exception;
	public void updateRevChkTrx(DbRevObj[] aRev) throws Exception;
	public RespID[] searchRevTrx() throws Exception;
	public void updateRevTrx(RespID rid) throws Exception;
	public void insertCmDb(CmID cmId) throws Exception;
}
