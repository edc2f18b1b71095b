/*
 * An organization to send: contact fields, string coordinates, several phones, category ids and
 * image files.
 */
package ru.cymevo.data;

import java.io.File;

public class OrganizationRequest {
    public String email;
    public String name;
    public String latitude;
    public String longitude;
    public String address;
    public String site;
    public String[] phones;
    public long[] categories;
    public File[] images;
}
