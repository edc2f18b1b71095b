/*
 * A tag record: an integer type and a name.
 */
package ru.cymevo.data;

public class Tag extends Entity {
    public int type;
    public String name;
}
