/*
 * A post record: text, an anonymity flag, tag ids, a status and an author.
 */
package ru.cymevo.data;

public class Post extends Entity {
    public String text;
    public boolean is_anonymous;
    public long[] tags;
    public String status;
    public String author;
}
