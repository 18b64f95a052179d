package com.lanteza.wms.dvr;

/**
 * Where a stored chunk lies: its container (chunk group), its name in the container and its size in bytes.
 */
public class DvrChunkArtifact
{
	public String container;
	public String artifact;
	public int size;

	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}
}
