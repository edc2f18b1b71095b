/*
 * An action record of plain fields: text, two long dates, contacts, string coordinates and picture
 * files.
 */
package ru.cymevo.data;

import java.io.File;

public class Action {
    public String title;
    public String address;
    public String info;
    public long date;
    public long date_end;
    public String phones;
    public String site;
    public String latitude;
    public String longitude;
    public File[] pics;
}
