/*
 * Bug report fields: subject, body, an entity type with a nullable id, and user and device data.
 */
package ru.cymevo.data;

public class BugReport {
    public String subject;
    public String body;
    public int entityType;
    public Long entityId;
    public String userId;
    public String platformVersion;
    public String deviceModel;
}
