package com.talrabex.insight.server;

import java.io.Serializable;
import java.util.List;

/**
 * A user's image group as the Insight user server saved it: a serialized object in a ".grp"
 * file, read back through {@link com.talrabex.insight.server.io.InsightPkgSetterInputStream}.
 */
public class ImageGroupFile implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String groupName;
	private List<ImageInGroup> imagesInGroup;
	private String creatorName;
	private String creatorPassword;

	public ImageGroupFile(String groupName, List<ImageInGroup> imagesInGroup, String creatorName, String creatorPassword)
	{
		this.groupName = groupName;
		this.imagesInGroup = imagesInGroup;
		this.creatorName = creatorName;
		this.creatorPassword = creatorPassword;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public List<ImageInGroup> getImagesInGroup()
	{
		return imagesInGroup;
	}

	public String getCreatorName()
	{
		return creatorName;
	}

	public String getCreatorPassword()
	{
		return creatorPassword;
	}
}
