/*
 * A delivery organization with its title and kitchen ids, filled by DeliveryOrganizationParser.
 */
package ru.cymevo.data;

public class DeliveryOrganization extends Entity {
    public String title;
    public long[] kitchen_ids;
}
