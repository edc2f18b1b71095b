/*
 * A kitchen record: the Entity fields plus a name.
 */
package ru.cymevo.data;

public class Kitchen extends Entity {
    public String name;
}
