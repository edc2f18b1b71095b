package ru.cymevo.remote.server.api;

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

    static final String T1 = "2020-01-02 03:04:05", T2 = "2020-01-03 04:05:06", F = "title address info phones site lat lon", S = "stub@stub.com";
    static final long D = new Date(120, 0, 2, 3, 4, 5).getTime(), E = new Date(120, 0, 3, 4, 5, 6).getTime();
    static File[] P;

    @Before
    public void records() throws Exception {
        Fixtures.server("{'users':[{'id':1,'token':'t1'}]}");
        P = new File[]{File.createTempFile("pic", ".jpg"), File.createTempFile("img", ".png")};
        for (File picture : P) {
            picture.deleteOnExit();
        }
    }

    static <A extends Action> A action(A a, long end) {
        a.title = "title"; a.address = "address"; a.info = "info"; a.phones = "phones";
        a.site = "site"; a.latitude = "lat"; a.longitude = "lon"; a.pics = P;
        a.date = D; a.date_end = end;
        return a;
    }

    static BugReport bug(Long id) {
        BugReport b = new BugReport();
        b.subject = "subject"; b.body = "body"; b.entityType = EntityType.NEWS; b.entityId = id;
        b.platformVersion = "platform_version"; b.deviceModel = "device_model";
        return b;
    }

    // names: fields valued as their names
    static JSONObject stored(HttpClient.Result r, File[] p, String names, String... kv) throws Exception {
        assertEquals(0, r.rc);
        JSONObject o = (JSONObject) r.parseData;
        for (String k : names.split(" ")) assertEquals(k, o.getString(k));
        for (int i = 0; i < kv.length; i += 2) assertEquals(kv[i + 1], o.getString(kv[i]));
        assertEquals(1, o.getInt("user_id"));
        assertEquals("Android", o.getString("platform_name"));
        var a = o.getJSONArray("pictures");
        assertEquals(p.length, a.length());
        for (int i = 0; i < p.length; i++) assertEquals(p[i].getName(), a.getString(i));
        return o;
    }

    @Test
    public void postsStoreFieldsAndPictures() throws Exception {
        stored(BugReportApi.postBugReport(bug(5L), "1", "t1"), new File[0], "subject body platform_version device_model",
                "entity_name", "news", "entity_id", "5");
        stored(EventApi.postEventRequest(action(new EventRequest(), E), "1", "t1"), P, F, "schedule[0][date_from]", T1, "schedule[0][date_to]", T2, "email", S);
        stored(ActionApi.postAction(action(new Action(), E), "1", "t1"), P, F, "date_since", T1, "date_before", T2, "email", S);
        NewsRequest n = new NewsRequest();
        n.title = "title"; n.origin_title = "origin_title"; n.origin_link = "origin_link"; n.body = "body";
        n.latitude = "lat"; n.longitude = "lon"; n.email = "email"; n.date = D; n.pictures = P;
        stored(NewsApi.postNews(n, "1", "t1"), P, "title origin_title origin_link body lat lon email", "date", T1);
        OrganizationRequest o = new OrganizationRequest();
        o.email = "email"; o.name = "title"; o.latitude = "lat"; o.longitude = "lon"; o.address = "address"; o.site = "site";
        o.phones = new String[]{"P0", "P1"}; o.categories = new long[]{7, 9}; o.images = P;
        stored(OrganizationApi.postOrganizationRequest(o, "1", "t1"), P, "title email lat lon address site",
                "phones[0][phone]", "P0", "phones[1][phone]", "P1", "categories[1]", "7", "categories[2]", "9");
    }

    @Test
    public void omitsDateToBlanksEntityId() throws Exception {
        assertFalse(stored(EventApi.postEventRequest(action(new EventRequest(), D), "1", "t1"), P, "title", "schedule[0][date_from]", T1).has("schedule[0][date_to]"));
        stored(BugReportApi.postBugReport(bug(null), "1", "t1"), new File[0], "subject", "entity_id", "");
    }

    @Test
    public void refusesWrongToken() {
        assertEquals(401, BugReportApi.postBugReport(bug(1L), "1", "t2").rc);
    }
}
