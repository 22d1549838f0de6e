/*
 * Answers every GET request with a temporary (302) redirect to the external getting-started
 * documentation page. Only the content type, the status and the Location header are set, and no
 * body is written.
 */
package de.elvebex.confluence.plugins.diary.servlets;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/***
 * Redirects to the getting-started documentation
 */
public class GetStartedServlet extends HttpServlet {
    private static final String GET_STARTED_URL = "https://help.vendor.example/diary-for-confluence-server/";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("text/html");
        response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
        response.setHeader("Location", GET_STARTED_URL);
    }

}
