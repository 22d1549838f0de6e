/*
 * Checks, without a servlet container, that a GET to the get-started servlet redirects with status
 * 302 to the help page. It does this through a proxy response that records the calls made on it.
 */
package de.elvebex.confluence.plugins.diary.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GetStartedServletTest {

    @Test
    void redirectsToTheHelpPage() {
        Map<String, Object> calls = new HashMap<>();
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                    // The key is the method name plus the first argument when several are passed,
                    // and the value is the last argument: setHeader("Location", url) is stored
                    // under "setHeaderLocation" and setStatus(302) under "setStatus".
                    calls.put(method.getName() + (args.length > 1 ? args[0] : ""), args[args.length - 1]);
                    return null;
                });

        new GetStartedServlet().doGet(null, response);

        assertEquals(302, calls.get("setStatus"));
        assertEquals("https://help.vendor.example/diary-for-confluence-server/", calls.get("setHeaderLocation"));
    }
}
