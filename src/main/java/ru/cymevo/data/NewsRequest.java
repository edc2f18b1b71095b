/*
 * News to send: text fields, string coordinates, a long date, an email and picture files.
 */
package ru.cymevo.data;

import java.io.File;

public class NewsRequest {
    public String title;
    public String origin_title;
    public String origin_link;
    public String body;
    public String latitude;
    public String longitude;
    public long date;
    public String email;
    public File[] pictures;
}
