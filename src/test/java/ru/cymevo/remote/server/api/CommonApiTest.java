/*
 * Tests the per-entity counts and deleted-entity paging in CommonApi against news and events
 * records. The records are loaded once for the class, which is enough because these tests only
 * read. getCountNewest and getCountEnhanced take pairs of entity name and last-seen time and
 * answer keyed by entity name. getDeletedEntities pages through the deleted records of one entity
 * type and throws RuntimeException for an unknown type.
 */
package ru.cymevo.remote.server.api;

import android.util.Pair;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Map;

import ru.cymevo.Fixtures;
import ru.cymevo.data.Entity;
import ru.cymevo.data.EntityType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommonApiTest {

    @BeforeClass
    public static void records() {
        // News 3 and 4 are deleted, and the single event is deleted too.
        Fixtures.server("{'news':[{'id':1,'updated_at':100},{'id':2,'updated_at':200},{'id':3,'updated_at':300,'deleted':1},{'id':4,'updated_at':400,'deleted':1}],"
                + "'events':[{'id':1,'updated_at':50,'deleted':1}]}");
    }

    @SuppressWarnings("unchecked")
    private static Pair<String, Long>[] since(long newsTime, long eventsTime) {
        return new Pair[]{new Pair<String, Long>("news", newsTime), new Pair<String, Long>("events", eventsTime)};
    }

    @Test
    public void countsNewestAndEnhancedPerEntity() {
        // Since 150, news 2 is the only new undeleted record; the event is deleted, so events
        // count 0.
        Map<String, Pair<String, Integer>> newest = CommonApi.getCountNewest(since(150, 0), 5000);
        assertEquals(1, (int) newest.get("news").second);
        assertEquals(0, (int) newest.get("events").second);

        // The enhanced second number counts deleted records since the time: news 3 and 4 give 2,
        // and the event gives 1.
        Map<String, Pair<String, Pair<Integer, Integer>>> enhanced = CommonApi.getCountEnhanced(since(150, 0), 5000);
        assertEquals(1, (int) enhanced.get("news").second.first);
        assertEquals(2, (int) enhanced.get("news").second.second);
        assertEquals(1, (int) enhanced.get("events").second.second);
    }

    @Test
    public void pagesDeletedEntitiesAndStopsPastTheLast() {
        // With page size 1, page 1 holds news 3, page 2 holds news 4 and page 3 is empty.
        ArrayList<Entity> first = CommonApi.getDeletedEntities(EntityType.NEWS, 1, 1, 0, 5000);
        assertEquals(1, first.size());
        assertEquals(3, first.get(0).id);
        assertEquals(300, first.get(0).updated_at);
        assertEquals(4, CommonApi.getDeletedEntities(EntityType.NEWS, 2, 1, 0, 5000).get(0).id);
        assertTrue(CommonApi.getDeletedEntities(EntityType.NEWS, 3, 1, 0, 5000).isEmpty());
        // A time of 300 excludes news 3, whose updated_at is exactly 300, so the comparison is
        // strictly greater.
        assertTrue(CommonApi.getDeletedEntities(EntityType.NEWS, 1, 10, 300, 5000).get(0).id == 4);
    }

    @Test(expected = RuntimeException.class)
    public void refusesUnknownEntityType() {
        CommonApi.getDeletedEntities(11, 1, 10, 0, 5000);
    }
}
