/*
 * Drives the running application over HTTP. Each test first loads a page with a plain GET, takes
 * the form action and view state out of the HTML, then posts a partial/ajax request as if the
 * form's send button were pressed, and checks the XML reply. The default cookie manager keeps the
 * session across both requests, and the fields pass the last connection and the posted state from
 * the helper to the assertions.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Speaks HTTP to the application that the build starts on port 8080.
 */
public class PartialResponseTest {
    static {
        // Keeps the session cookie, since the view state is kept on the server.
        CookieHandler.setDefault(new CookieManager());
    }

    /**
     * DOTALL lets ".*" span the lines between the form action and the hidden view state input;
     * group 1 is the action path and group 2 the state value.
     */
    private static final Pattern FORM = Pattern.compile(
            "action=\"([^\"]*)\".*name=\"javax.faces.ViewState\"[^>]*value=\"([^\"]*)\"",
            Pattern.DOTALL);

    private HttpURLConnection connection;
    private String state;

    private String request(String path, String form) throws IOException {
        // Overwritten on every call, so after sendAjax this holds the ajax response, whose headers
        // the tests read.
        connection = (HttpURLConnection) new URL("http://localhost:8080" + path).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Faces-Request", "partial/ajax");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The "\A" delimiter makes next() return the whole body as one token; an empty body
            // makes next() throw.
            return scanner.useDelimiter("\\A").next();
        }
    }

    /** Loads the page, keeps its view state, then sends the button's ajax request with it. */
    private String sendAjax(String path) throws IOException {
        Matcher form = FORM.matcher(request(path, null));
        assertTrue(form.find());
        state = form.group(2);
        String body = request(form.group(1), "form=form&javax.faces.ViewState="
                + URLEncoder.encode(state, "UTF-8") + "&javax.faces.source=form%3Asend"
                + "&javax.faces.partial.ajax=true"
                + "&javax.faces.partial.execute=form&javax.faces.partial.render=form");
        // Drops any parameter, so "text/xml;charset=UTF-8" compares as "text/xml".
        assertEquals("text/xml", connection.getContentType().split(";")[0]);
        return body;
    }

    @Test
    public void ajaxRequestGetsOnlyViewStateAndEmptyData() throws IOException {
        String body = sendAjax("/");
        assertEquals("no-cache", connection.getHeaderField("Cache-Control"));
        // The update must carry back exactly the view state that was posted.
        assertTrue(body, body.contains("<changes><update id=\"javax.faces.ViewState\"><![CDATA["
                + state + "]]></update><extension><data></data></extension></changes>"));
    }

    @Test
    public void transientViewGetsNoViewStateUpdate() throws IOException {
        String body = sendAjax("/transient.xhtml");
        // A transient view sends no view state update, only the empty extension data.
        assertTrue(body, body.contains("<changes><extension><data></data></extension></changes>"));
    }
}
