/*
 * Checks RequestHelper's JSON, DELETE and form requests against the local server. The
 * RequireSuccess variants throw IOException when the answer is not successful. postJSON instead
 * returns the answer as it is. Relative paths resolve against the server URL, while absolute URLs
 * come back unchanged.
 */
package com.quavafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServerRule;

@RunWith(RobolectricTestRunner.class)
public class RequestHelperTest {
    /**
     * The save-notification path answers both POST and DELETE here.
     */
    private static final String SAVE = "/notification/ajaxSaveIncomingNotification";
    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    @Test
    public void sendsEachKindOfRequestToThePlatform() throws Exception {
        assertTrue(RequestHelper.postJSONRequireSuccess(null, SAVE, new JSONObject().put("content", "a")).getBoolean("success"));
        assertTrue(RequestHelper.deleteJSON(null, SAVE, new JSONObject().put("content", "b")).getBoolean("success"));
        // This form request sends its body string exactly as given. The other calls pass null as
        // the first argument, so a session id is optional.
        assertTrue(RequestHelper.postRequireSuccess("session-1", "/runner/restGetGarlerexPartnerId", "x=1").getBoolean("success"));
        // An empty object gets success false, which postJSON returns rather than throws.
        assertFalse(RequestHelper.postJSON(null, SAVE, new JSONObject()).getBoolean("success"));
        assertEquals("x=1", standIn.server.received("/runner/restGetGarlerexPartnerId").get(0));
        // Three of the four requests hit SAVE, the DELETE included, so received() groups bodies by
        // path whatever the method.
        assertEquals(3, standIn.server.received(SAVE).size());
    }

    @Test
    public void requireSuccessFailsOnAnUnsuccessfulAnswer() {
        assertThrows(IOException.class, () -> RequestHelper.postJSONRequireSuccess(null, SAVE, new JSONObject()));
        // An unknown path also fails the success check.
        assertThrows(IOException.class, () -> RequestHelper.postRequireSuccess(null, "/unknown", ""));
    }

    @Test
    public void absoluteUrlsAreKept() {
        assertEquals("https://other.example/x", RequestHelper.getAbsoluteUrlString("https://other.example/x"));
        assertEquals(standIn.server.url() + "/x", RequestHelper.getAbsoluteUrlString("/x"));
    }
}
