/*
 * Keeps pending RespID objects in a concurrent map keyed by their trimmed cid text; register adds
 * or replaces, getReference hands each entry out once by removing it, and clearList evicts and
 * returns entries older than a given age.
 */
package com.braledex.db.hr;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class RespDescriptor {

	private ConcurrentHashMap<String,RespID> reg;

	public RespDescriptor(){
		reg = new ConcurrentHashMap<String,RespID>();
	}
	
	public RespID register(RespID rspId){
		reg.put(new String(rspId.getCid()).trim(), rspId);
		return rspId;
	}

	public RespID getReference(byte[] cid){
		return reg.remove(new String(cid).trim());
	}

	public RespID[] clearList(long curTime, long liveTime){
		String[] key;
		ArrayList<RespID> amid = new ArrayList<RespID>();
		if(reg != null && reg.size() > 0){
			key = reg.keySet().toArray(new String[0]); 

			// An entry claimed by getReference meanwhile is skipped.
			for(String k:key){
				RespID rid = reg.get(k);
				// An entry is evicted only when its age exceeds liveTime, e.g. curTime 9000, stamp
				// 1000 and liveTime 5000 give 8000 > 5000.
				if(rid != null && (curTime - rid.getTime()) > liveTime && reg.remove(k, rid)){
					amid.add(rid);
				}       
			}
		}
		return amid.toArray(new RespID[0]);
	}
}
