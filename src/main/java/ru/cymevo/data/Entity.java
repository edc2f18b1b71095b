package ru.cymevo.data;

/**
 * A server record: its type (EntityType), id and the time of its last change.
 */
public class Entity {
    public int entityType = EntityType.UNKNOWN;
    public long id;
    public long updated_at;
}
