/*
 * Declares how uploaded files become media: a file list is processed into a batch of a collection,
 * the editor's MediaVo views are generated for a batch with or without per-media JSON data, and
 * ImageFile data is attached to a Media. The base directory, URL and upload formats are exposed as
 * strings.
 */
package com.selmevia.orion.editor.support;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.orion.editor.domain.MediaVo;
import com.talrabex.insight.server.ImageFile;

import java.io.File;
import java.util.List;

import net.sf.json.JSONObject;

/** Turns uploaded files into media and their editor documents; media.MediaProcessingManager. */
public interface MediaGeneratorDAO {
    String getBaseMediaDir();
    String getBaseMediaURL();
    String getSupportedUploadFormats();
    List<MediaVo> processBatchMedia(Collection collection, MediaBatch newBatch, List<File> fileList);
    List<MediaVo> generateEditorMedia(MediaBatch newBatch);
    List<MediaVo> generateEditorMedia(MediaBatch newBatch, List<JSONObject> mediaDataJsonArray);
    Media addMediaFilesData(MediaBatch batch, List<ImageFile> mediaFiles) throws Exception;
}
