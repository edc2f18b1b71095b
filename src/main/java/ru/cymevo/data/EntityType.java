package ru.cymevo.data;

/**
 * Entity types, numbered as CommonApi.getDeletedEntities numbers its paths.
 */
public class EntityType {
    public static final int UNKNOWN = -1;
    public static final int ORGANIZATION = 0;
    public static final int EVENT = 1;
    public static final int ACTION = 2;
    public static final int NEWS = 3;

    private static final String[] HTTP_NAMES = {"organizations", "events", "actions", "news"};

    /**
     * The name the server knows the type by, or null for a type without one.
     */
    public static String entityType2entityHttpName(int entityType) {
        return entityType >= 0 && entityType < HTTP_NAMES.length ? HTTP_NAMES[entityType] : null;
    }
}
