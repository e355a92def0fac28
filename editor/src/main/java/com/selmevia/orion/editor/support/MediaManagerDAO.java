/*
 * Declares the management of media batches within a collection. A batch is created from a file
 * list under a name and user id, then fetched by id or name, listed per collection or per user,
 * extended with files, or deleted. Single media can be deleted, and their files moved.
 * Supplementary elements can be listed, copied from one media to another, or added with checksums.
 * Uploading ImageFile lists can fail with MediaSecurityIOException, the only checked exception
 * narrower than Exception here.
 */
package com.selmevia.orion.editor.support;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.insight.core.domain.User;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.security.MediaSecurityIOException;

import java.io.File;
import java.util.List;
import java.util.Map;

/** The media batches of the collections and their files; media.MediaManager. */
public interface MediaManagerDAO {
    String getBaseMediaDir();
    String getBaseMediaURL();
    String getDefaultBatchNamePrefix();
    MediaBatch createBatch(Collection collection, String batchName, String userId, List<File> fileList) throws Exception;
    MediaBatch getBatch(Collection collection, long batchId) throws Exception;
    /**
     * The lazyLoad flag is passed through to the implementation; the two-argument form leaves the
     * choice to it.
     */
    MediaBatch getBatch(Collection collection, long batchId, boolean lazyLoad) throws Exception;
    MediaBatch getBatchByName(Collection collection, String batchName) throws Exception;
    MediaBatch addBatchElement(Collection collection, long batchId, List<File> fileList) throws Exception;
    List<MediaBatch> getBatchList(Collection collection) throws Exception;
    List<MediaBatch> getBatchList(Collection collection, long userId) throws Exception;
    /**
     * Returns a list of strings instead of a flag, unlike deleteMedia, which answers with a
     * boolean.
     */
    List<String> deleteBatch(Collection collection, long batchId) throws Exception;
    boolean deleteMedia(Collection collection, long mediaId) throws Exception;
    List<Collection> getCollectionList(User user) throws Exception;
    List<ImageFile> uploadMediaFiles(List<ImageFile> mediaFiles, String mediaBaseUrl, String localMediaDir) throws MediaSecurityIOException;
    /**
     * Looks supplementary elements up by batch id, media id and collection id together; no
     * Collection object is passed.
     */
    List<MediaBatchElement> getSupplBatchElements(long batchId, long mediaId, LunaCollectionId lunaCollectionId) throws Exception;
    File copySupplFile(Media srcMedia, MediaBatchElement srcElement, Media destMedia, MediaBatchElement destElement) throws Exception;
    /**
     * fileChecksumMap pairs each file with its checksum string; mediaId names the media inside
     * batch batchId that the files join, and elementType the kind of element they become.
     */
    void addBatchElements(Collection collection, long batchId, long mediaId, Map<File, String> fileChecksumMap, String elementType) throws Exception;
    void moveMediaFiles(Media srcMedia, Media destMedia, boolean isSkipSource) throws Exception;
    /** The batches that hold the media of an authority entity (named after it). */
    List<MediaBatch> getBatchesByAuthorityName(Collection collection, String authorityName) throws Exception;
}
