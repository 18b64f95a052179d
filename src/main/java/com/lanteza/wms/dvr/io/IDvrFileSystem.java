/*
 * Storage behind a DVR stream: a base path holding stream containers, each holding named
 * artifacts, with calls to create, list, check, rename, delete and size them. Artifacts are
 * addressed either by container and name or by one path, which DvrRecordableStreamStore builds by
 * joining the parts with separator.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);
	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean delete(String name);
	public boolean delete(String container, String name);
	public String[] listContainerArtifacts(String name);
	public String[] listContainers();
	public boolean createContainer(String name);
	public boolean rename(String srcName, String dstName);
	public boolean exists(String name);
	public boolean exists(String container, String name);
	public boolean doesStreamContainerExist(String name);
	public String getBasePath();
	public long getSize(String name);
}
