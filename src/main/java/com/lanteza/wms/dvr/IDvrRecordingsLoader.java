/*
 * Loads archived recordings for a stream manager, given through init, from a settable DVR storage
 * directory.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager manager);
	public void loadArchivedRecordings();
	public void setDvrStorageDirectory(String dvrStorageDir);
	public String getDvrStorageDirectory();
}
