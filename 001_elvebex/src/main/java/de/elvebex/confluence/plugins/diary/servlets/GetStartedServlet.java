/*
 * Answers a GET by redirecting the browser with a 302 status to a fixed external getting-started
 * help page.
 */
package de.elvebex.confluence.plugins.diary.servlets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetStartedServlet extends HttpServlet {

  private final static String GET_STARTED_URL = "https://help.vendor.example/diary-for-confluence-server/";

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse resp) {
    resp.setContentType("text/html");
    // The 302 status together with the Location header makes the browser follow the redirect, so
    // no response body is written.
    resp.setStatus(302);
    resp.setHeader("Location", GET_STARTED_URL);
  }
}
