/*
 * A product category with its parent id and delivery organization id.
 */
package ru.cymevo.data;

public class ProductCategory extends Entity {
    public String name;
    public long parent_id;
    public long delivery_organization_id;
}
