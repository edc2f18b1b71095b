/*
 * Wraps the post, tag, comment, vote and share endpoints as static calls that build query strings
 * or form bodies and hand them to HttpClient with a matching parser. The list calls turn a page
 * number from an offset and a page size. They then normalize the result so that parseData is never
 * null: it becomes an empty list on an error, or when the server reports a page lower than the one
 * asked for. Write calls take the user id and token explicitly, except the toggle votes, which
 * read them from GlobalContext through LikeBody.
 */
package ru.cymevo.remote.server.api;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import ru.cymevo.network.FileRequestBody;
import ru.cymevo.network.HttpClient;
import ru.cymevo.network.IRequestBody;
import ru.cymevo.network.NameValueRequestBody;
import ru.cymevo.parser.CommentsParser;
import ru.cymevo.parser.GenericArrayParser;
import ru.cymevo.parser.JsonObjectParser;
import ru.cymevo.parser.PostsParser;
import ru.cymevo.parser.TagsParser;
import ru.cymevo.utils.GlobalContext;
import ru.beldelix.NameValueItem;

public class ApplicationPostApi {

    /**
     * per_page must be nonzero, or the division throws ArithmeticException. The URL always asks
     * for every tag (per-page=-1), so page serves only the past-the-end check; e.g. offset 40 and
     * per_page 20 give page 3.
     */
    public static HttpClient.Result getPostTags(long updated_after_at, int per_page, int offset) {
        int page = offset / per_page + 1;
        StringBuilder builder = new StringBuilder(200);
        builder.append("https://api.city-app.example/api/v1_01/");
        builder.append("application-post-tags").append('?');
        builder.append("not_deleted=0");
        builder.append("&per-page=-1");
        builder.append("&sort=").append("updated_at");
        builder.append("&updated_at=gt:");
        builder.append(updated_after_at);

        HttpClient.Result result = HttpClient.execute(builder.toString(), 20000, true, new GenericArrayParser(new TagsParser(0)));

        // A null result becomes an error result with rc -3, so callers can always read rc.
        if (result == null) {
            result = new HttpClient.Result();
            result.rc = -3;
        }
        // If the server parsed its current page and reports one lower than the page asked for, the
        // request went past the last page, so the data is dropped and an empty list is returned.
        if (result.rc != 0 || result.parseData == null || (result.currentPageParsed && result.currentPage < page)) {
            result.parseData = new ArrayList<>();
        }
        return result;
    }

    public static HttpClient.Result postPost(String user_id, String user_token, String text, boolean anonymous, File[] pics, Long[] tags) {
        ArrayList<NameValueItem> list = new ArrayList<NameValueItem>();
        list.add(new NameValueItem("text", text));
        // Booleans go as "1" or "0" form values; the same encoding is used for the comment calls
        // below.
        list.add(new NameValueItem("is_anonymous", true == anonymous ? "1" : "0"));
        // tags must be non-null, and so must each element, because addTags indexes the array and
        // unboxes every entry.
        addTags(tags, list);

        // Only the first picture is uploaded; a null or empty array sends no file.
        File pic = pics == null || pics.length == 0 ? null : pics[0];

        IRequestBody request = new FileRequestBody("POST", list.toArray(new NameValueItem[list.size()]), pic, user_id, user_token);

        String url = "https://api.city-app.example/api/v1_01/" + "applications/posts";

        return HttpClient.execute(url, request, new JsonObjectParser());
    }

    /**
     * Asks for one published, non-deleted post only, and returns the totalCount HttpClient reports
     * for that query rather than anything in the body; it returns -1 when rc is nonzero.
     */
    public static int getUnreadPostsCount() {
        StringBuilder url = new StringBuilder(200);
        url.append("https://api.city-app.example/api/v1_01/");

        url.append("applications/posts");

        url.append("?status=").append("published");
        url.append("&sort=-id");
        url.append("&per-page=").append(1);
        url.append("&page=").append(1);
        url.append("&not_deleted=").append(1);

        HttpClient.Result result = HttpClient.execute(url.toString(), 2000, 5000, false, true, null, new JsonObjectParser(JsonObjectParser.TYPE_ARRAY));

        if(result.rc == 0) {
            return result.totalCount;
        } else {
            return -1;
        }
    }

    public static HttpClient.Result getPosts(Long updated_after_at, String status, int per_page, int offset) {
        // A per_page of zero or less means "all posts": page becomes 1 and per-page=-1 is sent,
        // e.g. per_page 0 with offset 50 still asks for page 1.
        int page = 0 < per_page ? offset / per_page + 1 : 1;
        StringBuilder builder = new StringBuilder(160);
        builder.append("https://api.city-app.example/api/v1_01/");

        builder.append("applications/posts");
        builder.append("?sort=").append("updated_at");
        // A null status or updated_after_at leaves out that filter, so all statuses or every
        // update time match.
        if(status != null) {
            builder.append("&status=").append(status);
        }
        if (updated_after_at != null) {
            builder.append("&updated_at=gt:");
            builder.append(String.valueOf(updated_after_at));
        }
        if (0 < per_page) {
            builder.append("&per-page=").append(String.valueOf(per_page));
        } else {
            builder.append("&per-page=-1");
        }
        if (0 < page) {
            builder.append("&page=").append(String.valueOf(page));
        }
        builder.append("&append_columns=").append("author");

        HttpClient.Result result = HttpClient.execute(builder.toString(), 20000, true, new GenericArrayParser(new PostsParser()));

        if (result == null) {
            result = new HttpClient.Result();
            result.rc = -3;
        }
        if (result.rc != 0 || result.parseData == null || (result.currentPageParsed && result.currentPage < page)) {
            result.parseData = new ArrayList<>();
        }
        return result;
    }

    public static HttpClient.Result getAllPosts(String order_by, String operator, long updated_after_at, int per_page, int page) {
        StringBuilder builder = new StringBuilder(160);
        builder.append("https://api.city-app.example/api/v1_01/");

        // order_by names both the sort column and the filtered column, and operator is prefixed
        // straight to the value, e.g. "updated_at", "gt:", 100 gives
        // "&sort=updated_at&updated_at=gt:100". A page of 0 leaves out the page parameter.
        builder.append("applications/posts").
                append("?status=").append("all").
                append("&append_columns=").append("author").
                append("&").append("sort").append("=").append(order_by).
                append("&").append(order_by).append("=").append(operator).append(updated_after_at).
                append("&per-page=").append(per_page).
                append(0 == page ? "" : ("&page=" + String.valueOf(page)));

        HttpClient.Result result = HttpClient.execute(builder.toString(), 20000, true, new GenericArrayParser(new PostsParser()));

        if (result.rc != 0 || result.parseData == null) {
            result.parseData = new ArrayList<>();
        }
        // The past-the-end check needs rc 0 and a parsed current page before it empties the data.
        if ((result.rc == 0) && (result.currentPage < page) && (result.currentPageParsed == true)) {
            result.parseData = new ArrayList<>();
        }

        return result;
    }

    public static HttpClient.Result getPost(long aApplicationPostId) {
        // Parsed with PostsParser directly rather than wrapped in GenericArrayParser, because the
        // response is a single post object.
        return HttpClient.execute("https://api.city-app.example/api/v1_01/applications/posts/" + String.valueOf(aApplicationPostId), 20000, true, new PostsParser());
    }

    public static HttpClient.Result putPostComment(String user_id, String user_token, long post_id, long comment_id, long parent_id, String text, boolean anonymous, File[] pics) {
        // The comment endpoints use the "applications_posts" path with an underscore, unlike the
        // "applications/posts" path used for the posts themselves.
        String url = "https://api.city-app.example/api/v1_01/applications_posts/" + String.valueOf(post_id) + '/' + "comments" + '/' + String.valueOf(comment_id);

        ArrayList<NameValueItem> list = new ArrayList<NameValueItem>();
        // A parent_id of 0 marks a top-level comment, so the parameter is left out; any other
        // value makes this a reply.
        if (0L != parent_id) {
            list.add(new NameValueItem("parent_id", String.valueOf(parent_id)));
        }
        list.add(new NameValueItem("text", text));
        list.add(new NameValueItem("is_anonymous", true == anonymous ? "1" : "0"));

        IRequestBody request = new FileRequestBody("PUT", list.toArray(new NameValueItem[list.size()]), pics, user_id, user_token);

        return HttpClient.execute(url, request, new JsonObjectParser());
    }

    public static HttpClient.Result postPostComment(String user_id, String user_token, long post_id, long parent_id, String text, boolean anonymous, File[] pics) {
        String url = "https://api.city-app.example/api/v1_01/applications_posts/" + String.valueOf(post_id) + '/' + "comments";

        ArrayList<NameValueItem> list = new ArrayList<NameValueItem>();
        if (0L != parent_id) {
            list.add(new NameValueItem("parent_id", String.valueOf(parent_id)));
        }
        list.add(new NameValueItem("text", text));
        list.add(new NameValueItem("is_anonymous", true == anonymous ? "1" : "0"));

        IRequestBody request = new FileRequestBody("POST", list.toArray(new NameValueItem[list.size()]), pics, user_id, user_token);

        // The response is read as the created comment with CommentsParser, with the longer
        // two-timeout call because pictures may be attached.
        return HttpClient.execute(url, 10000, 30000, request, new CommentsParser());
    }

    public static HttpClient.Result deletePostComment(String user_id, String user_token, long application_post_id, long comment_id) {
        String url = "https://api.city-app.example/api/v1_01/applications_posts/" + String.valueOf(application_post_id) + '/' + "comments" + '/' + String.valueOf(comment_id);
        // A DELETE carries no form values; only the credentials identify the caller.
        IRequestBody request = new NameValueRequestBody("DELETE", null, user_id, user_token);
        return HttpClient.execute(url, request, new JsonObjectParser());
    }

    public static HttpClient.Result getPostComments(long aApplicationPostId, long aUpdatedAt, String order_by, boolean own, String status, boolean not_deleted, int per_page, int offset) {
        // per_page must be nonzero here as well, since the page is computed before the per_page
        // check.
        int page = offset / per_page + 1;
        StringBuilder builder = new StringBuilder(150);
        builder.append("https://api.city-app.example/api/v1_01/");

        String gt_lt[] = new String[]{"gt:", "lt:"};

        // order_by must be non-empty. A leading '-' (descending) picks "lt:", otherwise "gt:", so
        // "-updated_at" with aUpdatedAt 500 sends start_with=lt:500 and "updated_at" sends
        // start_with=gt:500.
        int gt_lt_index = '-' == order_by.charAt(0) ? 1 : 0;

        builder.append("applications_posts/");
        // For the user's own comments the post id is replaced by 0 and user_owns=1 is added
        if(own == true) {
            builder.append('0');
        } else {
            builder.append(String.valueOf(aApplicationPostId));
        }
        builder.append("/comments");
        builder.append("?append_columns=").append("author");

        if(status != null && status.length() != 0) {
            builder.append("&status=").append(status);
        }
        if(own == true) {
            builder.append("&user_owns=1");
        }

        builder.append("&sort=").append(order_by);
        builder.append("&start_with=").append(gt_lt[gt_lt_index]).append(String.valueOf(aUpdatedAt));

        if (0 < per_page) {
            builder.append("&per-page=").append(String.valueOf(per_page));
        } else {
            builder.append("&per-page=-1");
        }
        if (0 < page) {
            builder.append("&page=").append(String.valueOf(page));
        }
        if (not_deleted == false) {
            builder.append("&not_deleted=1");
        }

        // The user's own comments are asked for with the signed-in user's id and token.
        IRequestBody request = own ? new NameValueRequestBody("GET", GlobalContext.getUserId(), GlobalContext.getUserToken()) : null;
        HttpClient.Result result = HttpClient.execute(builder.toString(), 20000, true, request, new GenericArrayParser(new CommentsParser()));

        // Normalize result
        if (result == null) {
            result = new HttpClient.Result();
            result.rc = -3;
        }
        if (result.rc != 0 || result.parseData == null || (result.currentPageParsed && result.currentPage < page)) {
            result.parseData = new ArrayList<>();
        }

        return result;
    }


    public static HttpClient.Result getPostComment(long aCommentId) {
        String url = "https://api.city-app.example/api/v1_01/comments/" + String.valueOf(aCommentId);
        return HttpClient.execute(url, 20000, true, new CommentsParser());
    }

    public static HttpClient.Result postPostVote(String user_id, String user_token, long like_dislike_object_id, boolean like_dislike) {

        // A false vote does not post a dislike; it deletes the user's existing vote on the post.
        if (false == like_dislike) {
            return ApplicationPostApi.deletePostVote(user_id, user_token, like_dislike_object_id);
        } else {
            String url = "https://api.city-app.example/api/v1_01/application-post-votes/" + String.valueOf(like_dislike_object_id);

            ArrayList<NameValueItem> list = new ArrayList<NameValueItem>();
            list.add(new NameValueItem("like", "1"));

            IRequestBody request = new NameValueRequestBody("POST", list.toArray(new NameValueItem[list.size()]), user_id, user_token);
            return HttpClient.execute(url, request, new JsonObjectParser());
        }
    }

    public static HttpClient.Result postCommentLike(String user_id, String user_token, long like_dislike_object_id) {
        String url = "https://api.city-app.example/api/v1_01/comment-votes/" + String.valueOf(like_dislike_object_id);

        ArrayList<NameValueItem> list = new ArrayList<NameValueItem>();
        list.add(new NameValueItem("like", "1"));

        IRequestBody request = new NameValueRequestBody("POST", list.toArray(new NameValueItem[list.size()]), user_id, user_token);
        return HttpClient.execute(url, request, new JsonObjectParser());
    }

    /**
     * Toggle endpoint: no form values are sent, and the credentials come from GlobalContext
     * through LikeBody instead of from parameters.
     */
    public static HttpClient.Result postCommentLike(long like_dislike_object_id) {
        String url = "https://api.city-app.example/api/v1_01/comment-votes-toggle/" + String.valueOf(like_dislike_object_id);

        return HttpClient.execute(url, new LikeBody(), new JsonObjectParser());
    }

    public static HttpClient.Result postPostVote(long like_dislike_object_id) {
        String url = "https://api.city-app.example/api/v1_01/application-post-votes-toggle/" + String.valueOf(like_dislike_object_id);

        return HttpClient.execute(url, new LikeBody(), new JsonObjectParser());
    }

    public static HttpClient.Result deletePostVote(String user_id, String user_token, long application_post_id) {
        String url = "https://api.city-app.example/api/v1_01/application-post-votes/" + String.valueOf(application_post_id);
        IRequestBody request = new NameValueRequestBody("DELETE", null, user_id, user_token);
        return HttpClient.execute(url, request, new JsonObjectParser());
    }

    public static HttpClient.Result postPostShare(String user_id, String user_token, long share_object_id, int share_type) {
        String url = "https://api.city-app.example/api/v1_01/applications/posts/" + String.valueOf(share_object_id) + '/' + "shared";

        ArrayList<NameValueItem> list = new ArrayList<NameValueItem>();
        // The share_type value is sent in the "share_count" field.
        list.add(new NameValueItem("share_count", String.valueOf(share_type)));

        IRequestBody request =  new NameValueRequestBody("POST", list.toArray(new NameValueItem[list.size()]), user_id, user_token);
        return HttpClient.execute(url, request, new JsonObjectParser());
    }

    /**
     * Turns each id into a quoted string inside a JSON array, e.g. {5, 7} gives ["5","7"]. A null
     * array gives "[]", and a null element gives "null" in quotes.
     */
    private static String getDataAsJsonArray(Long[] java_list) {
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        if (java_list != null) {
            boolean first = true;
            for (Long obj : java_list) {
                if (false == first) {
                    builder.append(',');
                }
                builder.append('"');
                builder.append(String.valueOf(obj));
                builder.append('"');
                first = false;
            }
        }
        builder.append(']');
        return builder.toString();
    }

    static void addTags(Long[] tags, ArrayList<NameValueItem> aSelectedTags) {
        for (int index = 0; index < tags.length; index++) {
            // Tag keys count from 1, so {10, 20} adds tags[1]=10 and tags[2]=20.
            aSelectedTags.add(new NameValueItem("tags[" + Integer.toString(index + 1) + "]", Long.toString(tags[index])));
        }
    }

    /**
     * Request body for the toggle votes: a POST with auth headers and no payload, because
     * setDoOutput(false) and writeBody writes nothing.
     */
    private static final class LikeBody implements IRequestBody {

        @Override
        public void addHeaders(HttpURLConnection urlConnection) throws IOException {
            String user_id = GlobalContext.getUserId();
            // The user id header is left out when the id is null or empty, but the token header is
            // left out only when the token is null.
            if (user_id != null && user_id.length() != 0) {
                urlConnection.setRequestProperty("X-Moygorod-User-Id", user_id);
            }
            String user_token = GlobalContext.getUserToken();
            if (user_token != null) {
                urlConnection.setRequestProperty("X-Moygorod-User-Token", user_token);
            }
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(false);
        }

        @Override
        public void writeBody(HttpURLConnection connection, OutputStream stream) throws IOException {
        }
    }
}
