/*
 * Calls ServerApi directly against the local server and reads its JSON answers, with no screen
 * involved. Answer collects the callback's result or error, and await waits through
 * TestSupport.waitFor, then parses the result text. A code of "0000" is taken as success.
 */
package com.priravo.preventfraud.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.priravo.preventfraud.AppTest;
import com.priravo.preventfraud.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The app's requests as ServerApi sends them through RequestHelper, against the stand-in server.
 */
public class ServerApiTest extends AppTest {

    private static class Answer implements RequestHelper.RequestCallback {
        String result;
        String error;

        @Override
        public void onSuccess(String result) {
            this.result = result;
        }

        @Override
        public void onError(String errMsg) {
            error = errMsg;
        }

        @Override
        public void onFinished() {
        }

        @Override
        public void onStart() {
        }

        JSONObject await() throws Exception {
            // Waits until either callback has set its field; the answer arrives on the main
            // looper, which waitFor drives.
            TestSupport.waitFor(() -> result != null || error != null);
            return new JSONObject(result);
        }
    }

    @Test
    public void addedRecordIsListedAndCleaned() throws Exception {
        TestSupport.startServer();
        Answer cleaned = new Answer();
        // Cleaning first matters because the server is shared: the list below must hold only the
        // record added here.
        ServerApi.cleanRecords(cleaned);
        assertEquals("0000", cleaned.await().getString("code"));

        Answer added = new Answer();
        ServerApi.addRecord("1", null, null, "md5", "com.fraud.app", "假冒银行", "2.0", null, "仿冒应用", added);
        assertEquals("0000", added.await().getString("code"));

        Answer listed = new Answer();
        ServerApi.listRecords("1", "20", listed);
        // The records sit under data.list, and apk_name and apk_version carry addRecord's sixth
        // and seventh arguments.
        JSONArray list = listed.await().getJSONObject("data").getJSONArray("list");
        assertEquals(1, list.length());
        assertEquals("假冒银行", list.getJSONObject(0).getString("apk_name"));
        assertEquals("2.0", list.getJSONObject(0).getString("apk_version"));
    }

    @Test
    public void reportWithWrongCaptchaIsRefused() throws Exception {
        TestSupport.startServer();
        // A wrong code is encoded the way addReport expects. Any code other than "0000" that comes
        // with a non-empty message counts as a refusal.
        String wrongCode = Base64.encodeToString("????".getBytes(), Base64.NO_WRAP);
        Answer answer = new Answer();
        ServerApi.addReport("1", "2026-12-01", "100", "经过", "", "13800000000", wrongCode, "[]", null, answer);
        JSONObject json = answer.await();
        assertTrue(!"0000".equals(json.getString("code")));
        assertTrue(json.getString("message").length() > 0);
    }
}
