package com.talrabex.insight.server.util.metadata.tool;

import com.talrabex.insight.server.util.metadata.Tag;

import java.util.List;

/**
 * <p>This interface provides methods for reading and writing meta data tags.</p>
 */
public interface MetadataTool
{
	/**
	 * The string representation of Exif.
	 */
	public static final String EXIF = "Exif";

	/**
	 * The string representation of Exif Summary.
	 */
	public static final String EXIF_SUMMARY = "ExifSummary";

	/**
	 * The string representation of Iptc.
	 */
	public static final String IPTC = "Iptc";

	/**
	 * The string representation of Xmp.
	 */
	public static final String XMP = "Xmp";

	/**
	 * Typical error message when a tag name does not exist.
	 */
	public static final String TAG_NAME_DOES_NOT_EXIST = "Tag name does not exist:";

	/**
	 * Typical error message when an information type does not exist.
	 */
	public static final String INFORMATION_TYPE_DOES_NOT_EXIST = "Information Type does not exist:";

	/**
	 * Typical error message when a tag is not found.
	 */
	public static final String NO_TAG_FOUND = "No tag found: ";

	/**
	 * Typical error message when tags are not read.
	 */
	public static final String TAGS_NOT_READ = "No tags were read.";

	/**
	 * Typical error message when no tags are specified.
	 */
	public static final String NO_TAGS_SPECIFIED = "No tag(s) specified.";

	/**
	 * Typical error message when a key is not specified.
	 */
	public static final String KEY_IS_NOT_SPECIFIED = "Key is not specified.";

	/**
	 * Typical error message when a value is not specified.
	 */
	public static final String VALUE_IS_NOT_SPECIFIED = "Value is not specified.";


	/**
	 * Reads exif, iptc, and xmpp meta data and stores each data in a Map per data type.
	 *
	 * @param filePath File to be read.
	 * @return Return true if successful otherwise false.
	 * @throws Exception Abnormal condition.
	 */
	public boolean readExifTags(String filePath) throws Exception;

	/**
	 * Reads exif, iptc, and xmpp meta data and stores each data in a Map per data type.
	 * Files checked for exif comments where <code>esi</code> is specified.
	 *
	 * @param filePath File to be read.
	 * @param esi true to check for Exif Summary Info otherwise false.
	 * @return Return true if successful otherwise false.
	 * @throws Exception Abnormal condition.
	 */
	public boolean readExifTags(String filePath, boolean esi) throws Exception;

	/**
	 * Reads iptc data and stores each data in a Map per data type.
	 *
	 * @param filePath File to be read.
	 * @return Return true if successful otherwise false.
	 * @throws Exception Abnormal condition.
	 */
	public boolean readIptcTags(String filePath) throws Exception;

	/**
	 * Reads the information identified by <code>id</code>.
	 *
	 * @param filePath File to be read.
	 * @param id The identifier of the information to be read.
	 * @return Returns true if successful otherwise false.
	 * @throws Exception Abnormal condition.
	 */
	public boolean read(String filePath, String id) throws Exception;

	/**
	 * Returns the value of <code>tagName</code>.
	 *
	 * @param tagName Name of a tag.
	 * @return Returns the value of <code>tagName</code>.
	 */
	public String getValue(String tagName);

	/**
	 * Returns the type of data to be read.
	 *
	 * @param id The identifier of the information to be read.
	 * @return Returns the type of the information.
	 */
	public String getType(String id);

	/**
	 * Returns the tag associated with <code>tagName</code>.
	 *
	 * @param tagName Name of a tag.
	 * @return Returns the tag associated with <code>tagName</code>.
	 */
	public Tag getTag(String tagName);

	/**
	 * Returns the list of tags.
	 *
	 * @return List of tags.
	 */
	public List getTagList();

	/**
	 * Initializes the underlying meta data tool.
	 */
	public void init();

	/**
	 * Deletes all Exif meta data from the specified <code>filePath</code>.
	 *
	 * @param filePath File where Exif meta data is deleted.
	 * @return Returns true if successful otherwise false.
	 * @throws Exception Abnormal condition.
	 */
	public boolean deleteExifTags(String filePath) throws Exception;

	/**
	 * Deletes all Iptc meta data from the specified <code>filePath</code>.
	 *
	 * @param filePath File where Iptc meta data is deleted.
	 * @return Returns true if successful otherwise false.
	 * @throws Exception Abnormal condition.
	 */
	public boolean deleteIptcTags(String filePath) throws Exception;

	/**
	 * Deletes all Xmp meta data from the specified <code>filePath</code>.
	 *
	 * @param filePath File where Xmp meta data is deleted.
	 * @return Returns true if successful otherwise false.
	 * @throws Exception Abnormal condition.
	 */
	public boolean deleteXmpTags(String filePath) throws Exception;

	/**
	 * Copies meta data tags from <code>srcFilePath</code> to <code>dstFilePath</code>.
	 *
	 * @param srcFilePath File to be read.
	 * @param dstFilePath File where meta data tags are copied.
	 * @return Returns true if the copy is successful otherwise false.
	 * @throws Exception Abnormal condition.
	 */
	public boolean copyAllTags(String srcFilePath, String dstFilePath) throws Exception;

	/**
	 * Reads exif, iptc, and xmpp meta data and stores each data in a Map per data type.
	 *
	 * @param filePath File to be read.
	 * @throws Exception Abnormal condition.
	 */
	public void readAllTags(String filePath) throws Exception;

	/**
	 * Copies all iptc tags from <code>srcFilePath</code> to <code>dstFilePath</code>.
	 *
	 * @param srcFilePath File to be read.
	 * @param dstFilePath File where iptc tags are copied.
	 * @return Returns true if the copy is successful otherwise false.
	 * @throws Exception Abnormal condition.
	 */
	public boolean copyIptcTags(String srcFilePath, String dstFilePath) throws Exception;

	/**
	 * Copies tags to <code>filePath</code>.
	 *
	 * @param filePath File where meta data tags are copied.
	 * @return Returns true if the copy is successful otherwise false.
	 * @throws Exception Abnormal condition.
	 */
	public boolean copyTags(String filePath) throws Exception;

	/**
	 * Sets the path of the file to be read.
	 *
	 * @param filePath File to be read.
	 */
	public void setFilePath(String filePath);

	/**
	 * Adds or replaces the <code>key</code> value with <code>value</code> in the
	 * <code>informationType</code>.
	 *
	 * @param key String that identifies the value to be set.
	 * @param value Value assigned to the key.
	 * @param informationType (Exif & Iptc)
	 * @throws Exception Abnormal condition.
	 */
	public void set(String key, String value, String informationType) throws Exception;

	/**
	 * Removes the value identified by <code>key</code>.
	 *
	 * @param key String that identifies the value to remove.
	 * @throws Exception Abnormal condition.
	 */
	public void del(String key) throws Exception;

	/**
	 * Updates the metadata tags in the file from which it was read.
	 *
	 * @return Returns true if update is successful otherwise false.
	 * @throws Exception Abnormal condition.
	 */
	public boolean update() throws Exception;

	/**
	 * Deletes all metadata tags from the file from which it was read.
	 *
	 * @return Returns true if the delete is successful otherwise false.
	 * @throws Exception Abnormal condition.
	 */
	public boolean delete() throws Exception;

	/**
	 * Sets the command to use to get metadata.
	 *
	 * @param command Command to execute.
	 */
	public void setCommand(String command);

	/**
	 * Returns the command to be used to get metadata.
	 *
	 * @return Returns the command to be used to get metadata.
	 */
	public String getCommand();

	/**
	 * Returns orientation value.
	 *
	 * @param orientationKey The key used to get the orientation value from the meta data.
	 * @return Returns orientation value.
	 * @throws Exception Abnormal condition.
	 */
	public String getOrientation(String orientationKey) throws Exception;

}
