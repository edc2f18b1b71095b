/*
 * Tests NewsApi listings and tag subscriptions against news dated relative to the current time, so
 * the day-based filters hold whenever the tests run. It covers the split between promoted and
 * general news and listing news of one tag from an offset. It also covers paging recommendation
 * tags for news and replacing a user's subscribed tags.
 */
package ru.cymevo.remote.server.api;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import ru.cymevo.Fixtures;
import ru.cymevo.network.HttpClient.Result;

import static org.junit.Assert.assertEquals;
import static ru.cymevo.Fixtures.ids;
import static ru.cymevo.remote.server.api.NewsApi.*;

@RunWith(RobolectricTestRunner.class)
public class NewsApiTest {

    @BeforeClass
    public static void records() {
        // Dates are in Unix seconds: news 2 and 5 are two days old, the rest are minutes old, and
        // news 4 is deleted.
        long now = System.currentTimeMillis() / 1000;
        long day = 86400;
        Fixtures.server(String.format("{'users':[{'id':1,'token':'t1'}],'news':[{'id':1,'promoted':1,'date':%d,'tags':[1]},"
                + "{'id':2,'promoted':1,'date':%d,'tags':[]},{'id':3,'promoted':0,'date':%d,'tags':[1,2]},"
                + "{'id':4,'promoted':0,'date':%d,'deleted':1,'tags':[1]},{'id':5,'promoted':0,'date':%d,'tags':[1]}],"
                + "'recommendation-tags':[{'id':1,'entity_name':'news','updated_at':20},{'id':2,'entity_name':'news','updated_at':10},"
                + "{'id':3,'entity_name':'news','updated_at':30},{'id':4,'entity_name':'events','updated_at':40}]}",
                now - 100, now - 2 * day, now - 200, now - 300, now - 2 * day));
    }

    @Test
    public void picksPromotedThenGeneralByDaysAndLimits() {
        // Promoted news 1 is recent, but promoted news 2 at two days old is left out. General news
        // 3 and 5 come back, while deleted news 4 does not.
        assertEquals("1 3 5", ids(getNews(1, 3, 5, 5, 5000)));
        assertEquals("3 4", ids(getNews(3, 3, null, 2, 1, true, 5000)));
        assertEquals("", ids(getNews(3, 3, null, 2, 2, true, 5000)));
    }

    @Test
    public void listsNewsOfATagFromTheOffset() {
        // Tag 1 is on news 1, 3, 4 and 5; skipping one and leaving out deleted 4 gives 3 and 5.
        assertEquals("3 5", ids(getNewsByTag(1, 2, 1, 5000)));
    }

    @Test
    public void pagesNewsTagsChangedSinceByOffset() {
        assertEquals("3", ids(getNewsTags(0, 2, 3)));
        // The time 10 is exclusive, so tag 2 (10) drops out and tags 1 (20) and 3 (30) remain;
        // event tag 4 never appears.
        assertEquals("1 3", ids(getNewsTags(10, 2, 0)));
        assertEquals("", ids(getNewsTags(10, 2, 2)));
    }

    @Test
    public void subscribedTagsAreTheLastSubscribed() {
        assertEquals(Arrays.asList(), getSubscribedNewsTags("1", "t1").parseData);
        // Subscribing replaces the stored list, and null clears it, as the reads after each call
        // show.
        assertEquals(0, subscribeOnNewsTags(new long[]{7, 9}, "1", "t1").rc);
        assertEquals(Arrays.asList(7, 9), getSubscribedNewsTags("1", "t1").parseData);
        subscribeOnNewsTags(null, "1", "t1");
        assertEquals(Arrays.asList(), getSubscribedNewsTags("1", "t1").parseData);
    }
}
