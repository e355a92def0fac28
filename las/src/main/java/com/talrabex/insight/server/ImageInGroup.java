package com.talrabex.insight.server;

import java.io.Serializable;

/**
 * One image of an {@link ImageGroupFile}: the collection (institution, collection, virtual
 * collection) and the object and image it stands for.
 */
public class ImageInGroup implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String institutionID;
	private String collectionID;
	private String vcID;
	private long objectID;
	private long imageID;

	public ImageInGroup(String institutionID, String collectionID, String vcID, long objectID, long imageID)
	{
		this.institutionID = institutionID;
		this.collectionID = collectionID;
		this.vcID = vcID;
		this.objectID = objectID;
		this.imageID = imageID;
	}

	public String getInstitutionID()
	{
		return institutionID;
	}

	public String getCollectionID()
	{
		return collectionID;
	}

	public String getVCID()
	{
		return vcID;
	}

	public long getObjectID()
	{
		return objectID;
	}

	public long getImageID()
	{
		return imageID;
	}
}
