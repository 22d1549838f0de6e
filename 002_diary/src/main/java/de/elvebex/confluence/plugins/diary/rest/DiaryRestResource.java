/*
 * JAX-RS resource under /entry that saves, fetches for editing, edits and deletes single diary
 * entries. Each endpoint reads fields from the JSON body or the query and passes them to an action
 * object that does the work. It then wraps the action's result in a JSON map with status success.
 * Caught action failures become a map with status error and the exception message. Only the
 * editor-format endpoint checks read-only mode in this class.
 */
package de.elvebex.confluence.plugins.diary.rest;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.message.I18nResolver;

import de.elvebex.confluence.plugins.diary.actions.DeleteEntryAction;
import de.elvebex.confluence.plugins.diary.actions.EditEntryAction;
import de.elvebex.confluence.plugins.diary.actions.EditEntryActionResult;
import de.elvebex.confluence.plugins.diary.actions.GetEditorFormatAction;
import de.elvebex.confluence.plugins.diary.actions.SaveNewEntryAction;
import de.elvebex.confluence.plugins.diary.actions.SaveNewEntryActionResult;
import de.elvebex.confluence.plugins.diary.exception.ExceptionWithoutStacktrace;
import de.elvebex.confluence.plugins.diary.util.ContentEntityUtils;
import de.elvebex.confluence.plugins.diary.xml.XmlParser;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

/**
 * MainSpringConfig constructs this with the four services in field order, matching the constructor
 * Lombok generates.
 */
@RequiredArgsConstructor
@Path("/entry")
public class DiaryRestResource {

	private final AccessModeService accessModeService;
	private final FormatConverter formatConverter;
	private final I18nResolver i18nResolver;
	private final UserAccessor userAccessor;

	@POST
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/save")
	public Response saveEntry(Map<String, Object> parameters) {
		Response response;

		try {
			// Numbers arrive as JSON strings and are cast, then parsed. A missing or non-numeric
			// contentid throws NumberFormatException, which these catch clauses do not cover.
			final long id = Long.parseLong((String) parameters.get("contentid"));
			final String content = (String) parameters.get("content");
			final String macroId = (String) parameters.get("macroid");
			final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
			// An anonymous request passes a null user key to the action.
			final String userkey = currentUser != null ? currentUser.getKey().getStringValue() : null;
			final String contentType = (String) parameters.get("type");

			SaveNewEntryActionResult result = new SaveNewEntryAction(id, content, macroId, userkey, contentType, formatConverter, i18nResolver, userAccessor)
					.execute();
			response = buildSaveEntrySuccessResponse(result);
		} catch (ExceptionWithoutStacktrace | XhtmlException e) {
			response = buildErrorResponse(e.getMessage());
		}

		return response;
	}

	/**
	 * Query parameters bind to primitives, so a missing version or entryid arrives as 0 and a
	 * missing contentid as 0L.
	 */
	@GET
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/editorformat")
	public Response getEditorFormat(@QueryParam("contentid") long id, @QueryParam("version") int version,
			@QueryParam("macroid") String macroId, @QueryParam("entryid") int entryId, @QueryParam("type") String contentType) {
		Response response;

		// In read-only mode the request is answered before the action is created, so no content is
		// looked up.
		if (accessModeService.isReadOnlyAccessModeEnabled()) {
			response = buildReadOnlyResponse();
		} else {
			try {
				// The action takes entryId before version, which is the reverse of the query
				// parameter order in the signature.
				String editorFormat = new GetEditorFormatAction(id, entryId, version, macroId, contentType, formatConverter).execute();
				Map<String, String> result = new HashMap<>();
				result.put("content", editorFormat);
				result.put("status", "success");
				response = Response.ok(result).build();
			} catch (ExceptionWithoutStacktrace e) {
				response = buildErrorResponse(e.getMessage());
			}
		}

		return response;
	}

	@PUT
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/edit")
	public Response editEntry(Map<String, Object> parameters) {
		Response response;

		try {
			// All three numbers are parsed before the action is built, so a malformed value stops
			// the request before any entry is touched.
			final int version = Integer.parseInt((String) parameters.get("version"));
			final int entryId = Integer.parseInt((String) parameters.get("entryid"));
			final long contentId = Long.parseLong((String) parameters.get("contentid"));
			final String content = (String) parameters.get("content");
			final String macroId = (String) parameters.get("macroid");
			final String contentType = (String) parameters.get("type");

			final EditEntryActionResult result = new EditEntryAction(version, entryId, contentId, content, macroId, contentType, formatConverter, i18nResolver)
					.execute();
			response = buildEditEntrySuccessResponse(result);
		} catch (ExceptionWithoutStacktrace | XhtmlException e) {
			response = buildErrorResponse(e.getMessage());
		}

		return response;
	}

	@PUT
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/delete")
	public Response deleteEntry(Map<String, Object> parameters) {
		Response response;

		try {
			final int version = Integer.parseInt((String) parameters.get("version"));
			final int entryId = Integer.parseInt((String) parameters.get("entryid"));
			final long contentId = Long.parseLong((String) parameters.get("contentid"));
			final String macroId = (String) parameters.get("macroid");
			final String contentType = (String) parameters.get("type");
			
			// The action returns its merged flag. The page version is then read again from the
			// content entity, so the response carries the version after the delete.
			final boolean merged = new DeleteEntryAction(version, entryId, contentId, macroId, contentType, i18nResolver).execute();
			final int newPageVersion = ContentEntityUtils.getContentEntityOrThrow(contentId, contentType).getVersion();
			
			response = buildDeleteEntrySuccessResponse(merged, newPageVersion);
		} catch (ExceptionWithoutStacktrace e) {
			response = buildErrorResponse(e.getMessage());
		}

		return response;
	}

	// -------------------------------------------------- Helper Methods

	private Response buildReadOnlyResponse() {
		// Reuses the error shape, so the client sees status error with a fixed English message
		// that is not passed through i18nResolver.
		return buildErrorResponse("Confluence is in read-only mode.");
	}

	private Response buildErrorResponse(String message) {
		Map<String, Object> responseMap = new HashMap<>();
		responseMap.put("status", "error");
		responseMap.put("message", message);
		// Errors built here are sent as HTTP 200 with status error in the body, so clients must
		// check the status field rather than the HTTP code.
		return Response.ok(responseMap).build();
	}

	private Response buildSaveEntrySuccessResponse(SaveNewEntryActionResult result) {
		Map<String, Object> responseMap = new HashMap<>();
		responseMap.put("status", "success");
		// hasMacros reports whether the entry's XML contains macros or task lists, as decided by
		// XmlParser. It is sent next to the rendered HTML.
		responseMap.put("hasMacros", new XmlParser(result.getXml()).hasMacrosOrTasklists());
		responseMap.put("html", result.getHtml());
		// index is the new entry's position as reported by the action, and version is the version
		// carried in the action's result.
		responseMap.put("index", result.getNewEntryIndex());
		responseMap.put("version", result.getVersion());
		return Response.ok(responseMap).build();
	}

	private Response buildEditEntrySuccessResponse(EditEntryActionResult result) {
		Map<String, Object> responseMap = new HashMap<>();
		responseMap.put("status", "success");
		responseMap.put("hasMacros", new XmlParser(result.getXml()).hasMacrosOrTasklists());
		responseMap.put("html", result.getHtml());
		// Edit responses carry the merged flag instead of an index.
		responseMap.put("merged", result.wasMerged());
		responseMap.put("version", result.getVersion());
		return Response.ok(responseMap).build();
	}

	/**
	 * Delete responses carry only the merged flag and the version, with no HTML.
	 */
	private Response buildDeleteEntrySuccessResponse(boolean merged, int version) {
		Map<String, Object> responseMap = new HashMap<>();
		responseMap.put("status", "success");
		responseMap.put("merged", merged);
		responseMap.put("version", version);
		return Response.ok(responseMap).build();
	}
}
