/*
 * Loads Confluence content entities by id and version, and saves edited bodies. When an edit was
 * made against an older version, the edit is first merged into the current version. The page
 * manager and merger manager are fetched lazily from the Spring container on first use, then
 * cached in static fields that every caller shares. The two getContentEntityOrThrow overloads
 * supply the current and requested versions that saveOrMergeEditedContentEntity compares. Every
 * failure surfaces as an ExceptionWithoutStacktrace with a formatted message.
 */
package de.elvebex.confluence.plugins.diary.util;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.diffs.MergeResult;
import com.atlassian.confluence.util.diffs.Merger;
import com.atlassian.confluence.util.diffs.MergerManager;
import com.atlassian.spring.container.ContainerManager;

import de.elvebex.confluence.plugins.diary.exception.ExceptionWithoutStacktrace;

/***
 * Utility to deal with ContentEntityObjects
 */
public class ContentEntityUtils {

	private static final String VERSION_NOT_FOUND_MSG = "Could not find version %d of %s with id %d";
	private static final String ENTITY_NOT_FOUND_MSG  = "Could not get %s with id %d";
	
	private static PageManager pageManager;
	private static MergerManager mergerManager;

	private ContentEntityUtils() { }

	/**
	 * Looks up the component on the first call only; later calls reuse the cached instance.
	 */
	private static PageManager getPageManager() {
		if (pageManager == null) {
			pageManager = (PageManager)ContainerManager.getComponent("pageManager");
		}
		return pageManager;
	}
	
	/**
	 * Only the manager is cached; a merger is asked for from it on every call.
	 */
	private static Merger getMerger() {
		if (mergerManager == null) {
			mergerManager = (MergerManager) ContainerManager.getComponent("mergerManager");	
		}
		return mergerManager.getMerger();
	}
	
	public static ContentEntityObject getContentEntityOrThrow(long contentId, String contentType) throws ExceptionWithoutStacktrace {
		ContentEntityObject contentEntity = getPageManager().getById(contentId);
		if(contentEntity == null){
			throw new ExceptionWithoutStacktrace(String.format(ENTITY_NOT_FOUND_MSG, contentType, contentId));
		}
		return contentEntity;
	}
	
	/**
	 * Resolves the entity first, so an unknown id fails with the not-found message before any
	 * version lookup happens.
	 */
	public static ContentEntityObject getContentEntityOrThrow(long contentId, String contentType, int version) throws ExceptionWithoutStacktrace {
		ContentEntityObject contentEntity = getContentEntityOrThrow(contentId, contentType);
		ContentEntityObject contentEntityInCorrectVersion = getPageManager().getOtherVersion(contentEntity, version);
		if(contentEntityInCorrectVersion == null){
			throw new ExceptionWithoutStacktrace(String.format(VERSION_NOT_FOUND_MSG, version, contentType, contentId));
		}else{
			return contentEntityInCorrectVersion;
		}
	}

	public static void saveEditedContentEntity(ContentEntityObject contentEntity, String body, String versionComment) {
		// The clone is taken before the body and comment change, so the page manager gets the
		// pre-edit state as the original for versioning.
		ContentEntityObject originalContentEntity = (ContentEntityObject) contentEntity.clone();
        contentEntity.setBodyAsString(body);
        contentEntity.setVersionComment(versionComment);
        // Notifications and events stay enabled and the last modifier is updated, so the save
        // behaves like an ordinary user edit.
        SaveContext saveContext = DefaultSaveContext.builder().suppressNotifications(false).updateLastModifier(true) .suppressEvents(false).build();
		getPageManager().saveContentEntity(contentEntity, originalContentEntity, saveContext);
	}
	
	/**
	 * Three-way merge where base is the common ancestor and left and right are the two edited
	 * texts; any conflict aborts instead of returning conflicting content.
	 */
	private static MergeResult mergeOrThrow(String base, String left, String right) throws ExceptionWithoutStacktrace{
		MergeResult result = getMerger().mergeContent(base, left, right);    	
	    if(result.hasConflicts()) throw new ExceptionWithoutStacktrace("Merging conflict.");
	    return result;
	}

	/**
	 * Returns false when the edit was based on the current version and is saved as-is. Returns
	 * true when the versions differ and the edit was merged. Example: an edit based on version 3
	 * of a page now at version 5 merges the edit with version 5's body, using version 3's body as
	 * the base.
	 */
	public static boolean saveOrMergeEditedContentEntity(ContentEntityObject inCurrentVersion, ContentEntityObject inRequestedVersion, String body, String versionComment, String errorMessage) throws ExceptionWithoutStacktrace {
		boolean wasMerged = false;
		if(inCurrentVersion.getVersion() == inRequestedVersion.getVersion()){
	    	saveEditedContentEntity(inCurrentVersion, body, versionComment);
	    }else{
	    	try{
	    		MergeResult mergeResult = mergeOrThrow(inRequestedVersion.getBodyAsString(), body, inCurrentVersion.getBodyAsString());
	    		saveEditedContentEntity(inCurrentVersion, mergeResult.getMergedContent(), versionComment);
	    		wasMerged = true;
	    	}catch(ExceptionWithoutStacktrace e){
	    		throw new ExceptionWithoutStacktrace(errorMessage);
	    	}
	    }
		return wasMerged;
	}

}
