/*
 * Exercises ApplicationPostApi against users, tags, posts and comments reloaded before every test,
 * since several tests write to the server. Lists are checked through Fixtures.ids as
 * space-separated ids in returned order, and the at helper pulls a typed element out of a Result's
 * list. The tests cover time-filtered and paged tag and post lists, the unread count, and creating
 * a post with a picture and tags. They also cover the comment life cycle, sort direction on
 * comment pages, vote, like and share counters, and the tags[n] field names.
 */
package ru.cymevo.remote.server.api;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ru.beldelix.NameValueItem;
import ru.cymevo.Fixtures;
import ru.cymevo.data.Comment;
import ru.cymevo.data.Post;
import ru.cymevo.data.Tag;
import ru.cymevo.network.HttpClient.Result;
import ru.cymevo.utils.GlobalContext;

import static org.junit.Assert.*;
import static ru.cymevo.Fixtures.ids;
import static ru.cymevo.remote.server.api.ApplicationPostApi.*;

@RunWith(RobolectricTestRunner.class)
public class ApplicationPostApiTest {

    @Before
    public void records() {
        // User 2 has no names, so posts and comments by author 2 show an empty author. Post 2 is a
        // draft and post 3 is deleted, which lets each filter drop a different record.
        Fixtures.server("{'users':[{'id':1,'token':'t1','first_name':'Ivan','last_name':'Petrov'},{'id':2,'token':'t2'}],"
                + "'application-post-tags':[{'id':1,'name':'a','updated_at':100},{'id':2,'name':'b','updated_at':200}],"
                + "'posts':[{'id':1,'status':'published','updated_at':100,'author_id':2},{'id':2,'status':'draft','updated_at':200},"
                + "{'id':3,'status':'published','updated_at':300,'deleted':1}],"
                + "'comments':[{'id':1,'post_id':1,'author_id':2,'updated_at':100},{'id':2,'post_id':1,'author_id':1,'updated_at':200},"
                + "{'id':3,'post_id':1,'author_id':2,'updated_at':300},{'id':4,'post_id':2,'author_id':1,'updated_at':400}]}");
    }

    @SuppressWarnings("unchecked")
    private static <T> T at(Result result, int index) {
        // The cast is unchecked, so a wrong T surfaces as ClassCastException where the value is
        // used.
        return (T) ((List<?>) result.parseData).get(index);
    }

    @Test
    public void tagsAfterTimeAndNonePastTheLastPage() {
        // Only tag 2 (updated_at 200) is later than 150; the second call asks past both tags and
        // gets nothing.
        Result result = getPostTags(150, 20, 0);
        assertEquals("2", ids(result));
        assertEquals("b", ApplicationPostApiTest.<Tag>at(result, 0).name);
        assertEquals("", ids(getPostTags(0, 20, 20)));
    }

    @Test
    public void createdPostInListsAloneAndCounted() throws Exception {
        // Of the three seeded posts only post 1 counts as unread; the draft and the deleted post
        // do not.
        assertEquals(1, getUnreadPostsCount());
        File pic = File.createTempFile("pic", ".jpg");
        pic.deleteOnExit();
        Files.write(pic.toPath(), new byte[]{1, 2, 3});
        // The new post becomes id 4 and is anonymous with tags 7 and 9; the answer names the
        // uploaded picture by its file name.
        JSONObject made = (JSONObject) postPost("1", "t1", "Привет", true, new File[]{pic}, new Long[]{7L, 9L}).parseData;
        assertEquals(pic.getName(), made.getJSONArray("pictures").getString(0));
        assertEquals(2, getUnreadPostsCount());

        Result result = getPosts(null, "published", 20, 0);
        assertEquals("1 4", ids(result));
        // A size of 0 still returns both posts, so 0 does not mean an empty page.
        assertEquals("1 4", ids(getPosts(null, "published", 0, 0)));
        // Post 4 was posted anonymously, so its author comes back blank even though user 1 has
        // names.
        assertEquals("", ApplicationPostApiTest.<Post>at(result, 1).author);
        // With no status filter and time 150, the result is draft 2 and new post 4; post 3 is
        // later but deleted.
        assertEquals("2 4", ids(getPosts(150L, null, 20, 0)));
        assertEquals("", ids(getPosts(null, null, 1, 5)));
        // Post 4 is the only undeleted post updated after 300, and its author stays blank because
        // it is anonymous.
        result = getAllPosts("updated_at", "gt:", 300, 20, 1);
        assertEquals("4", ids(result));
        assertEquals("", ApplicationPostApiTest.<Post>at(result, 0).author);
        assertEquals("", ids(getAllPosts("updated_at", "gt:", 0, 1, 9)));

        Post post = (Post) getPost(made.getLong("id")).parseData;
        assertEquals("Привет", post.text);
        assertTrue(post.is_anonymous);
        assertArrayEquals(new long[]{7, 9}, post.tags);
    }

    @Test
    public void commentCreatedEditedListedDeleted() throws Exception {
        // Parent 0 makes a top-level comment on post 1; it becomes comment 5.
        Comment comment = (Comment) postPostComment("1", "t1", 1, 0, "c", false, null).parseData;
        assertEquals(1, comment.post_id);
        assertFalse(comment.is_anonymous);
        // The edit passes parent 0, and the answer omits parent_id entirely.
        JSONObject edited = (JSONObject) putPostComment("1", "t1", 1, comment.id, 0, "e", true, null).parseData;
        assertFalse(edited.has("parent_id"));
        Comment one = (Comment) getPostComment(comment.id).parseData;
        assertEquals("e", one.text);
        assertTrue(one.is_anonymous);
        // A reply to comment 2 returns parent_id 2 and becomes comment 6.
        assertEquals(2, ((Comment) postPostComment("1", "t1", 1, 2, "r", false, null).parseData).parent_id);
        Result result = getPostComments(1, 0, "updated_at", false, null, true, 20, 0);
        assertEquals("1 2 3 5 6", ids(result));
        // Comment 2 is by user 1, who has first and last names, so the author is "Ivan Petrov".
        assertEquals("Ivan Petrov", ApplicationPostApiTest.<Comment>at(result, 1).author);

        ru.cymevo.utils.GlobalContext.setUser("1", "t1");
        // With post 0 and the fourth argument true, the list holds the current user's comments on
        // every post: seeded 2 and 4 plus new 5 and 6.
        assertEquals("2 4 5 6", ids(getPostComments(0, 0, "updated_at", true, null, true, 20, 0)));

        deletePostComment("1", "t1", 1, comment.id);
        // Once comment 5 is deleted, it drops out of post 1's list.
        assertEquals("1 2 3 6", ids(getPostComments(1, 0, "updated_at", false, null, false, 20, 0)));
    }

    @Test
    public void commentPagesFollowSortDirection() {
        // Descending from 250 gives 2 (200) then 1 (100); ascending from 150 gives 2 (200) then 3
        // (300).
        assertEquals("2 1", ids(getPostComments(1, 250, "-updated_at", false, null, true, 20, 0)));
        assertEquals("2 3", ids(getPostComments(1, 150, "updated_at", false, null, true, 20, 0)));
        assertEquals("", ids(getPostComments(1, 0, "updated_at", false, null, true, 1, 5)));
    }

    @Test
    public void votesLikesAndShares() throws Exception {
        // A false vote from user 1 takes back that user's like: the count goes 1, 2, then 1.
        assertEquals(1, ((JSONObject) postPostVote("1", "t1", 1, true).parseData).getInt("likes"));
        assertEquals(2, ((JSONObject) postPostVote("2", "t2", 1, true).parseData).getInt("likes"));
        assertEquals(1, ((JSONObject) postPostVote("1", "t1", 1, false).parseData).getInt("likes"));
        GlobalContext.setUser("1", "t1");
        // The one-argument form votes as the user set just above.
        assertEquals(2, ((JSONObject) postPostVote(1).parseData).getInt("likes"));
        assertEquals(1, ((JSONObject) deletePostVote("1", "t1", 1).parseData).getInt("likes"));
        assertEquals(1, ((JSONObject) postCommentLike("2", "t2", 3).parseData).getInt("likes"));
        assertEquals(2, ((JSONObject) postCommentLike(3).parseData).getInt("likes"));
        // A second like by the same user undoes the first: 2 drops back to 1.
        assertEquals(1, ((JSONObject) postCommentLike(3).parseData).getInt("likes"));
        postPostShare("1", "t1", 1, 2);
        assertEquals(2, ((JSONObject) postPostShare("2", "t2", 1, 2).parseData).getInt("shares"));
    }

    @Test
    public void tagsNumberedFromOne() {
        ArrayList<NameValueItem> items = new ArrayList<>();
        addTags(new Long[]{7L, 9L}, items);
        // Field names are numbered from 1: the first id goes under tags[1].
        assertEquals("tags[1]=7 tags[2]=9", items.get(0).name + "=" + items.get(0).value + " " + items.get(1).name + "=" + items.get(1).value);
    }
}
