/*
 * Declares the operations on the data files a collection keeps beside its records, each keyed by a
 * LunaCollectionId. The operations set up the manager, read a named file at a version as a String,
 * save plain files or dom4j documents under an entity type, and list a collection's files.
 */
package com.selmevia.orion.editor.support;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.domain.Template;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.dom4j.Document;

/** The files a collection keeps beside its records (uploaded data files); FileRepository. */
public interface FileManagerDAO {
    /**
     * One initializer is scoped to a collection and one takes no argument; neither declares a
     * checked exception.
     */
    void initializeManager(LunaCollectionId lunaCollectionId);
    void initializeManager();
    String getFile(LunaCollectionId lunaCollectionId, String name, String version) throws IOException;
    void saveFile(LunaCollectionId lunaCollectionId, File f);
    void saveFile(LunaCollectionId lunaCollectionId, Template.entityType entityType, File f);
    void saveDocument(LunaCollectionId lunaCollectionId, Template.entityType entityType, Document document, String docName);
    Collection<LunaCollectionId> listFiles(LunaCollectionId lunaCollectionId);
    String getFullPath(LunaCollectionId lunaCollectionId, String name, String version);
}
