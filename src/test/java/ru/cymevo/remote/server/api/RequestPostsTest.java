/*
 * Checks that each post call of the API classes (bug report, event, action, news and organization
 * requests) answers rc 0 with a stored record. That record must hold the sent fields, user id 1,
 * the platform name and the sent pictures' file names in order. Before each test, records() seeds
 * the server and makes two temporary pictures. action() and bug() then fill requests with values
 * equal to their field names, so stored() can check each listed field against its own name.
 * Further tests cover an event whose end equals its start, a bug report without an entity id, and
 * a wrong token.
 */
package ru.cymevo.remote.server.api;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Date;

import ru.cymevo.Fixtures;
import ru.cymevo.data.*;
import ru.cymevo.network.HttpClient;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RequestPostsTest {

    static final String START_TEXT = "2020-01-02 03:04:05";
    static final String END_TEXT = "2020-01-03 04:05:06";
    static final String PLACE_FIELDS = "title address info phones site lat lon";
    static final String EMAIL = "stub@stub.com";
    /**
     * The Date constructor counts years from 1900 and months from 0 in the local zone, so 120, 0,
     * 2 is the day START_TEXT names, and the assertions expect the requests to carry START_TEXT
     * for it.
     */
    static final long START = new Date(120, 0, 2, 3, 4, 5).getTime();
    static final long END = new Date(120, 0, 3, 4, 5, 6).getTime();
    /**
     * Static so the static action() can attach it; records() refills it before every test.
     */
    static File[] pictures;

    @Before
    public void records() throws Exception {
        // Seeds one user, id 1 with token t1, which every call below signs in with except the one
        // in refusesWrongToken.
        Fixtures.server("{'users':[{'id':1,'token':'t1'}]}");
        // createTempFile adds random characters to each name, so stored() compares against
        // getName() rather than fixed names.
        pictures = new File[]{File.createTempFile("pic", ".jpg"), File.createTempFile("img", ".png")};
        for (File picture : pictures) {
            picture.deleteOnExit();
        }
    }

    /**
     * Latitude and longitude are set to "lat" and "lon", so PLACE_FIELDS expects the stored fields
     * lat and lon to hold their own names. Passing START as end makes the end equal the start.
     */
    static <A extends Action> A action(A action, long end) {
        action.title = "title";
        action.address = "address";
        action.info = "info";
        action.phones = "phones";
        action.site = "site";
        action.latitude = "lat";
        action.longitude = "lon";
        action.pics = pictures;
        action.date = START;
        action.date_end = end;
        return action;
    }

    static BugReport bug(Long entityId) {
        BugReport report = new BugReport();
        report.subject = "subject";
        report.body = "body";
        report.entityType = EntityType.NEWS;
        report.entityId = entityId;
        report.platformVersion = "platform_version";
        report.deviceModel = "device_model";
        return report;
    }

    /** The stored record: the named fields valued as their names, then name, value pairs. */
    static JSONObject stored(HttpClient.Result result, File[] sent, String names, String... namesAndValues) throws Exception {
        // Fails unless the call succeeded; the record is the parsed answer data.
        assertEquals(0, result.rc);
        JSONObject record = (JSONObject) result.parseData;
        for (String name : names.split(" ")) {
            assertEquals(name, record.getString(name));
        }
        // namesAndValues alternates name and expected value, so it must have an even length.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            assertEquals(namesAndValues[i + 1], record.getString(namesAndValues[i]));
        }
        assertEquals(1, record.getInt("user_id"));
        assertEquals("Android", record.getString("platform_name"));
        // Pictures are matched by count, order and file name only, not by content.
        JSONArray storedPictures = record.getJSONArray("pictures");
        assertEquals(sent.length, storedPictures.length());
        for (int i = 0; i < sent.length; i++) {
            assertEquals(sent[i].getName(), storedPictures.getString(i));
        }
        return record;
    }

    @Test
    public void postsStoreFieldsAndPictures() throws Exception {
        // The entity type NEWS is expected as entity_name "news" and the id 5 as the text "5". No
        // pictures are sent.
        stored(BugReportApi.postBugReport(bug(5L), "1", "t1"), new File[0], "subject body platform_version device_model",
                "entity_name", "news", "entity_id", "5");
        // Event requests carry the start and end as schedule[0][date_from] and
        // schedule[0][date_to]. The test expects EMAIL even though action() sets no email.
        stored(EventApi.postEventRequest(action(new EventRequest(), END), "1", "t1"), pictures, PLACE_FIELDS,
                "schedule[0][date_from]", START_TEXT, "schedule[0][date_to]", END_TEXT, "email", EMAIL);
        // Actions carry the same two times as date_since and date_before.
        stored(ActionApi.postAction(action(new Action(), END), "1", "t1"), pictures, PLACE_FIELDS,
                "date_since", START_TEXT, "date_before", END_TEXT, "email", EMAIL);
        NewsRequest news = new NewsRequest();
        news.title = "title";
        news.origin_title = "origin_title";
        news.origin_link = "origin_link";
        news.body = "body";
        news.latitude = "lat";
        news.longitude = "lon";
        news.email = "email";
        news.date = START;
        news.pictures = pictures;
        stored(NewsApi.postNews(news, "1", "t1"), pictures, "title origin_title origin_link body lat lon email", "date", START_TEXT);
        OrganizationRequest organization = new OrganizationRequest();
        organization.email = "email";
        organization.name = "title";
        organization.latitude = "lat";
        organization.longitude = "lon";
        organization.address = "address";
        organization.site = "site";
        organization.phones = new String[]{"P0", "P1"};
        organization.categories = new long[]{7, 9};
        organization.images = pictures;
        // The organization's name is expected under title. Phones are indexed from 0
        // (phones[0][phone] is P0), but categories from 1 (categories[1] is 7, categories[2] is
        // 9).
        stored(OrganizationApi.postOrganizationRequest(organization, "1", "t1"), pictures, "title email lat lon address site",
                "phones[0][phone]", "P0", "phones[1][phone]", "P1", "categories[1]", "7", "categories[2]", "9");
    }

    @Test
    public void omitsDateToBlanksEntityId() throws Exception {
        // With the end equal to the start, no schedule[0][date_to] field may be stored.
        assertFalse(stored(EventApi.postEventRequest(action(new EventRequest(), START), "1", "t1"), pictures, "title", "schedule[0][date_from]", START_TEXT).has("schedule[0][date_to]"));
        // A null entity id is expected as a blank entity_id.
        stored(BugReportApi.postBugReport(bug(null), "1", "t1"), new File[0], "subject", "entity_id", "");
    }

    @Test
    public void refusesWrongToken() {
        // User 1 exists but its token is t1, so t2 must be refused with 401.
        assertEquals(401, BugReportApi.postBugReport(bug(1L), "1", "t2").rc);
    }
}
