/*
 * A product record: a price as a double, plus category and organization ids.
 */
package ru.cymevo.data;

public class Product extends Entity {
    public String title;
    public double price;
    public long category_id;
    public long organization_id;
}
