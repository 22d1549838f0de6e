/*
 * Looks up Confluence content entities by id, either in their current version or in a given older
 * version, and saves edited bodies back as new versions. The page and merger managers are fetched
 * from the Spring container on first use and kept in static fields that every method shares. When
 * an edit was made against an older version than the current one, saveOrMergeEditedContentEntity
 * merges it three ways with the current body before saving. Missing content and failed merges are
 * reported as ExceptionWithoutStacktrace.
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

public class ContentEntityUtils {

  private static final String VERSION_NOT_FOUND_MSG = "Could not find version %d of %s with id %d";
  private static final String ENTITY_NOT_FOUND_MSG = "Could not get %s with id %d";

  /**
   * Both managers start as null and are set by the getters below on the first call, then reused by
   * later calls.
   */
  private static PageManager pageManager;
  private static MergerManager mergerManager;

  private ContentEntityUtils() {
  }

  private static PageManager getPageManager() {
    if (pageManager == null) {
      pageManager = (PageManager) ContainerManager.getComponent("pageManager");
    }

    return pageManager;
  }

  private static Merger getMerger() {
    if (mergerManager == null) {
      mergerManager = (MergerManager) ContainerManager.getComponent("mergerManager");
    }

    // Only the manager is cached; a merger is requested from it on each call.
    return mergerManager.getMerger();
  }

  /**
   * Get the ContentEntityObject instance in the current version.
   */
  public static ContentEntityObject getContentEntityOrThrow(long contentId, String contentType)
      throws ExceptionWithoutStacktrace {

    ContentEntityObject contentEntity = getPageManager().getById(contentId);

    // A null lookup result becomes an exception whose message names the given type and id.
    if (contentEntity == null) {
      String message = String.format(ENTITY_NOT_FOUND_MSG, contentType, contentId);
      throw new ExceptionWithoutStacktrace(message);
    }

    return contentEntity;
  }

  /**
   * Get the ContentEntityObject instance in a specific version.
   */
  public static ContentEntityObject getContentEntityOrThrow(long contentId, String contentType, int version)
      throws ExceptionWithoutStacktrace {

    // The current entity is resolved first, so an unknown id fails with the entity-not-found
    // message before any version lookup.
    ContentEntityObject contentEntity = getContentEntityOrThrow(contentId, contentType);

    ContentEntityObject contentEntityInCorrectVersion = getPageManager().getOtherVersion(contentEntity, version);

    if (contentEntityInCorrectVersion == null) {
      String message = String.format(VERSION_NOT_FOUND_MSG, version, contentType, contentId);
      throw new ExceptionWithoutStacktrace(message);
    }

    return contentEntityInCorrectVersion;
  }

  public static void saveEditedContentEntity(ContentEntityObject contentEntity, String body, String versionComment) {
    // The clone is taken before the body and comment change and is passed as the original, so the
    // save compares the new state against the unchanged one.
    ContentEntityObject originalContentEntity = (ContentEntityObject) contentEntity.clone();
    contentEntity.setBodyAsString(body);
    contentEntity.setVersionComment(versionComment);

    // Notifications and events stay on and the last modifier is updated, so the save acts like an
    // ordinary user edit.
    SaveContext saveContext = DefaultSaveContext.builder()
        .suppressNotifications(false)
        .updateLastModifier(true)
        .suppressEvents(false)
        .build();

    getPageManager().saveContentEntity(contentEntity, originalContentEntity, saveContext);

  }

  private static MergeResult mergeOrThrow(String base, String left, String right) throws ExceptionWithoutStacktrace {
    // The requested version's body is the base, the edited body is the left side and the current
    // body is the right side.
    MergeResult result = getMerger().mergeContent(base, left, right);

    if (result.hasConflicts()) {
      throw new ExceptionWithoutStacktrace("Merging conflict.");
    }
    return result;
  }

  /**
   * Saves directly when the edit was based on the current version and returns false; otherwise
   * merges and returns true, e.g. an edit of version 3 while the page is at version 5 merges
   * against the version 3 body and saves the result as a new version.
   */
  public static boolean saveOrMergeEditedContentEntity(ContentEntityObject inCurrentVersion, ContentEntityObject inRequestedVersion, String body, String versionComment, String errorMessage) throws ExceptionWithoutStacktrace {
    boolean wasMerged = false;

    if (inCurrentVersion.getVersion() == inRequestedVersion.getVersion()) {
      saveEditedContentEntity(inCurrentVersion, body, versionComment);
    } else {

      try {
        MergeResult mergeResult = mergeOrThrow(inRequestedVersion.getBodyAsString(), body, inCurrentVersion.getBodyAsString());

        saveEditedContentEntity(inCurrentVersion, mergeResult.getMergedContent(), versionComment);

        wasMerged = true;
      } catch (Exception e) {
        throw new ExceptionWithoutStacktrace(errorMessage);
      }

    }

    return wasMerged;

  }
}
