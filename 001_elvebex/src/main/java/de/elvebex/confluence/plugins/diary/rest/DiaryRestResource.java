/*
 * REST endpoints under /entry that let the diary front end save, fetch for editing, edit and
 * delete single entries. Each endpoint reads its inputs, hands the work to an action object and
 * turns the result into a JSON map with a status field. Any exception is caught and reported as
 * status "error" with its message in an HTTP 200 response, so callers must check status rather
 * than the HTTP code. Only the editor-format lookup checks read-only access mode in this class.
 */
package de.elvebex.confluence.plugins.diary.rest;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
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
import de.elvebex.confluence.plugins.diary.util.ContentEntityUtils;
import de.elvebex.confluence.plugins.diary.xml.XmlParser;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

@Path("/entry")
public class DiaryRestResource {

	private final AccessModeService accessModeService;
	private final FormatConverter formatConverter;
	private final I18nResolver i18nResolver;
	private final UserAccessor userAccessor;

	@Autowired
	public DiaryRestResource(
			AccessModeService accessModeService,
			FormatConverter formatConverter,
			I18nResolver i18nResolver,
			UserAccessor userAccessor) {

		this.accessModeService = accessModeService;
		this.formatConverter = formatConverter;
		this.i18nResolver = i18nResolver;
		this.userAccessor = userAccessor;
	}

	@POST
	@Consumes("application/json")
	@Produces("application/json")
	@Path("/save")
	public Response saveEntry(Map<String, Object> parameters) {
		Response response;

		try {
			long id = Long.parseLong((String) parameters.get("contentid"));
			String content = (String) parameters.get("content");
			String macroId = (String) parameters.get("macroid");
			ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
			// Anonymous callers pass a null user key to the action.
			String userkey = currentUser == null ? null : currentUser.getKey().getStringValue();
			String type = (String) parameters.get("type");

			SaveNewEntryActionResult result = new SaveNewEntryAction(
					id,
					content,
					macroId,
					userkey,
					type,
					this.formatConverter,
					this.i18nResolver,
					this.userAccessor).execute();
			response = buildSaveEntrySuccessResponse(result);
		} catch (Exception e) {
			response = buildErrorResponse(e.getMessage());
		}

		return response;
	}

	@GET
	@Consumes("application/json")
	@Produces("application/json")
	@Path("/editorformat")
	public Response getEditorFormat(
			@QueryParam("contentid") long id,
			@QueryParam("version") int version,
			@QueryParam("macroid") String macroId,
			@QueryParam("entryid") int entryId,
			@QueryParam("type") String type) {
		Response response;

		// Read-only mode answers with an error before any action runs.
		if (this.accessModeService.isReadOnlyAccessModeEnabled()) {
			response = buildReadOnlyResponse();
		} else {
			try {
				String editorFormat = new GetEditorFormatAction(
						id,
						entryId,
						version,
						macroId,
						type,
						this.formatConverter).execute();

				Map<String, String> result = new HashMap<>();
				result.put("content", editorFormat);
				result.put("status", "success");

				response = Response.ok(result).build();
			} catch (Exception e) {
				response = buildErrorResponse(e.getMessage());
			}
		}

		return response;
	}

	@PUT
	@Consumes("application/json")
	@Produces("application/json")
	@Path("/edit")
	public Response editEntry(Map<String, Object> parameters) {
		Response response;

		try {
			// All three numbers arrive as JSON strings. Any parse or cast failure is turned into
			// an error response by the catch below.
			int version = Integer.parseInt((String) parameters.get("version"));
			int entryId = Integer.parseInt((String) parameters.get("entryid"));
			long contentId = Long.parseLong((String) parameters.get("contentid"));
			String content = (String) parameters.get("content");
			String macroId = (String) parameters.get("macroid");
			String type = (String) parameters.get("type");

			EditEntryActionResult result = new EditEntryAction(
					version,
					entryId,
					contentId,
					content,
					macroId,
					type,
					this.formatConverter,
					this.i18nResolver).execute();
			response = buildEditEntrySuccessResponse(result);
		} catch (Exception e) {
			response = buildErrorResponse(e.getMessage());
		}

		return response;
	}

	@PUT
	@Consumes("application/json")
	@Produces("application/json")
	@Path("/delete")
	public Response deleteEntry(Map<String, Object> parameters) {
		Response response;

		try {
			int version = Integer.parseInt((String) parameters.get("version"));
			int entryId = Integer.parseInt((String) parameters.get("entryid"));
			long contentId = Long.parseLong((String) parameters.get("contentid"));
			String macroId = (String) parameters.get("macroid");
			String type = (String) parameters.get("type");

			boolean merged = new DeleteEntryAction(
					version,
					entryId,
					contentId,
					macroId,
					type,
					this.i18nResolver).execute();

			// The delete action returns only the merged flag, so the content is looked up again
			// after it has run, to report the page version it left behind.
			int newPageVersion = ContentEntityUtils.getContentEntityOrThrow(contentId, type).getVersion();

			response = buildDeleteEntrySuccessResponse(merged, newPageVersion);
		} catch (Exception e) {
			response = buildErrorResponse(e.getMessage());
		}

		return response;
	}

	private Response buildReadOnlyResponse() {
		return buildErrorResponse("Confluence is in read-only mode.");
	}

	/**
	 * Always HTTP 200; a failure is signalled only by status "error". The message can be null when
	 * the exception had none, and HashMap stores it as null.
	 */
	private Response buildErrorResponse(String message) {
		Map<String, Object> responseMap = new HashMap<>();
		responseMap.put("status", "error");
		responseMap.put("message", message);

		return Response.ok(responseMap).build();
	}

	private Response buildSaveEntrySuccessResponse(SaveNewEntryActionResult result) {
		Map<String, Object> responseMap = new HashMap<>();
		responseMap.put("status", "success");
		// hasMacros is derived from the result's XML rather than from its HTML.
		responseMap.put("hasMacros", new XmlParser(result.getXml()).hasMacrosOrTasklists());
		responseMap.put("html", result.getHtml());
		// Position of the newly saved entry, as reported by the action.
		responseMap.put("index", result.getNewEntryIndex());
		responseMap.put("version", result.getVersion());

		return Response.ok(responseMap).build();
	}

	private Response buildEditEntrySuccessResponse(EditEntryActionResult result) {
		Map<String, Object> responseMap = new HashMap<>();
		responseMap.put("status", "success");
		responseMap.put("hasMacros", new XmlParser(result.getXml()).hasMacrosOrTasklists());
		responseMap.put("html", result.getHtml());
		// Tells the client whether the action reported a merge while editing.
		responseMap.put("merged", result.wasMerged());
		responseMap.put("version", result.getVersion());

		return Response.ok(responseMap).build();
	}

	/**
	 * Delete responses carry no HTML, only the merged flag and the refreshed page version.
	 */
	private Response buildDeleteEntrySuccessResponse(boolean merged, int version) {
		Map<String, Object> responseMap = new HashMap<>();
		responseMap.put("status", "success");
		responseMap.put("merged", merged);
		responseMap.put("version", version);

		return Response.ok(responseMap).build();
	}

}
