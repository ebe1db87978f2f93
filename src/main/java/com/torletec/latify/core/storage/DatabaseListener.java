/*
 * Receives progress callbacks, one per record, during DBAdapter's batch history insert.
 */
package com.torletec.latify.core.storage;

import com.torletec.latify.core.data.LocationResource;

public interface DatabaseListener {

	public void recordFromBatchInserted(LocationResource locationResource,int currentRecord,int totalRecords);
	
}
