/*
 * Rebuilds the search text of books for one collection or, when rebuildAll is true, for every
 * non-default collection in name order. For each collection it searches for book media, turns each
 * book's URL into a book directory path, and passes that list to the media generator's text-only
 * book processing. Lookup failures are logged and yield fewer or no directories rather than an
 * exception.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.util.CollectionUtil;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.media.MediaServiceFacade;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;

public class BookSearchTextRebuilder extends Editor {

	private static final Logger logger = Logger.getLogger(BookSearchTextRebuilder.class);
	
	/**
	 * Set from the bookTextRebuilder.rebuildAll property when Spring processes this object, or
	 * through setRebuildAll; false otherwise.
	 */
	@Value("${bookTextRebuilder.rebuildAll:false}")
	private boolean rebuildAll = false;

	@Override
	public void initialize() {

	}
	
	public void rebuildBooks(Collection lunaCollection, User user) {
		
		if(rebuildAll) {
			fixAllBooks(user);
		} else {
			fixBooks(lunaCollection,  user);
		}
	}

	private void fixAllBooks(User user) {
		List<Collection> collectionList = getCollectionCache();
		
		// Falls back to every collection from the media service facade only when the cache is
		// null; an empty cache is not replaced and ends the run below.
		if (collectionList == null && MediaServiceFacade.getInstance().getAllCollections() != null) {
			collectionList = new ArrayList<Collection>(MediaServiceFacade.getInstance().getAllCollections().values());
		}

		if (collectionList == null || collectionList.isEmpty())
			return;
		
		CollectionUtil.sortCollectionByName(collectionList);
		
		for (Collection lunaCollection : collectionList) {
			// Default collections are never rebuilt in the all-collections pass.
			if(lunaCollection.isDefault()) {
				continue;
			}
			fixBooks(lunaCollection, user);
		}
	}
	
	private void fixBooks(Collection lunaCollection, User user) {
		List<String> bookDirs = getBookListByCollection(lunaCollection, user);
		this.getMediaGenerator().processBookTextOnly(lunaCollection, bookDirs);				
	}

	private List<String> getBookListByCollection(Collection lunaCollection, User user) {
		List<String> bookDirList = new ArrayList<String>();
		try {
			
			Set<String> bookIds = findAllBookMedias(lunaCollection.getId(),  user);
			// A null set means the search failed or found nothing; either way no directories are
			// built.
			if(bookIds == null || bookIds.isEmpty()) {
				return bookDirList;
			}
			
			for(String id:bookIds) {
				
				MediaVo media =  getMediaXml(lunaCollection.getId(), id, true);
				if(media!= null) {
					if(media.getUrlSize(3) == null) {
						logger.error("Book url is not available for media ID: " + media.getId());
						continue;						
					} else {
						
						String lps = media.getLpsValue();
						String path = media.getUrlSize(3).substring( media.getUrlSize(3).indexOf(media.getLpsValue()) + media.getLpsValue().length());
						bookDirList.add("BOOK" + File.separator + lps + new File(path).getParent().toString());
					}
					
				}
			}
		} catch (Exception e) {
			// An exception ends the loop, but directories gathered before it are still returned.
			logger.error("Could not get book list", e);
		}
		return bookDirList;
		
	}
	
	private Set<String> findAllBookMedias(LunaCollectionId lunaCollectionId, User user) {

		Set<String> bookMediaIds = null;

		List<String> fields = new ArrayList<String>();
		fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
		
		try {
			// media type 7 selects books
			SearchResponseDAO results = findRecords(lunaCollectionId, null, null, MediaVo.INDEX_FIELD.MEDIA_TYPE.toString() + ": " + 7, fields, null, null, 0, -1, user);
			if (results != null) {
				bookMediaIds = new HashSet<String>();
				
				int n = results.size();
				for (int i = 0; i < n; i++) {

					// Each hit holds the media id field as a list; only its first value is used,
					// and duplicate ids collapse in the set.
					String mediaId = ((List<String>) results.getResults(i).get(SearchDAO.INTERNAL._MEDIAID.toString())).get(0);
					bookMediaIds.add(mediaId);
				}
			}	
		} catch (Exception e) {
			logger.error("Error while searching for books",e);
		}
		
		return bookMediaIds;
	}


	public boolean isRebuildAll() {
		return rebuildAll;
	}

	public void setRebuildAll(boolean rebuildAll) {
		this.rebuildAll = rebuildAll;
	}

}
