/*
 * A news record: a title, a body and a long date on top of Entity.
 */
package ru.cymevo.data;

public class NewsBase extends Entity {
    public String title;
    public String body;
    public long date;
}
