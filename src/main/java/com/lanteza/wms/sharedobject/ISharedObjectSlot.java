/*
 * One slot of a shared object. It holds an AMF value that can be set directly or from serialized
 * bytes, optionally with a deserialize context, along with the last client id, the last operation
 * code and a version.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

public interface ISharedObjectSlot
{
	public AMFData getData();
	public int getLastClientId();
	public int getLastOperation();
	public int getSoVersion();
	public void incSlotVersion();
	public void setData(byte[] serializedData);
	public void setData(byte[] serializedData,AMFDataContextDeserialize deserialize);
	public void setData(AMFData data);
	public void setLastClientId(int lastClientId);
	public void setLastOperation(int lastOperation);
	public void setSoVersion(int soVersion);
}
