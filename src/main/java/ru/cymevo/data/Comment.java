/*
 * A comment on a post, filled by CommentsParser, with a numeric anonymity flag.
 */
package ru.cymevo.data;

public class Comment extends Entity {
    public long post_id;
    public long parent_id;
    public String text;
    public boolean is_anonymous;
    public String author;
}
