/*
 * Sends a bug report as a multipart POST with its fields and the device details, and returns the
 * parsed JSON object response. The body's user_id comes from the report, while the credentials
 * come from the parameters.
 */
package ru.cymevo.remote.server.api;

import java.io.File;

import ru.cymevo.data.BugReport;
import ru.cymevo.data.EntityType;
import ru.cymevo.network.FileRequestBody;
import ru.cymevo.network.HttpClient;
import ru.cymevo.parser.JsonObjectParser;
import ru.beldelix.NameValueItem;

public class BugReportApi {
    public static HttpClient.Result postBugReport(BugReport bug_report, String user_id, String user_token) {

        NameValueItem request_data[] = new NameValueItem[]{
                new NameValueItem("subject", bug_report.subject),
                new NameValueItem("body", bug_report.body),
                new NameValueItem("entity_name", EntityType.entityType2entityHttpName(bug_report.entityType)),
                new NameValueItem("entity_id", bug_report.entityId == null ? "" : String.valueOf(bug_report.entityId)),
                new NameValueItem("user_id", bug_report.userId),
                new NameValueItem("platform_name", "Android"),
                new NameValueItem("platform_version", bug_report.platformVersion),
                new NameValueItem("device_model", bug_report.deviceModel)
        };

        // An empty file array means no attachments, but the request still goes as a
        // FileRequestBody.
        FileRequestBody request = new FileRequestBody("POST", request_data, new File[]{}, user_id, user_token);

        String url = "https://api.city-app.example/api/v1_01/application-bugs";
        return HttpClient.execute(url, request, new JsonObjectParser());
    }
}
