/*
 * Mutable holder for an agent's system information, filled through setters. Every field starts as
 * null, including the boxed upTime, and nothing here checks the values.
 */
package com.elbenia.sflowtrend.snmp;

public class SystemGroup {
    private String description;
    private String contact;
    private Long upTime;
    private String services;
    private String objectId;
    private String location;
    private String name;

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final String getContact() {
        return contact;
    }

    public final void setContact(String contact) {
        this.contact = contact;
    }

    public final Long getUpTime() {
        return upTime;
    }

    public final void setUpTime(Long upTime) {
        this.upTime = upTime;
    }

    public final String getServices() {
        return services;
    }

    public final void setServices(String services) {
        this.services = services;
    }

    public final String getObjectId() {
        return objectId;
    }

    public final void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public final String getLocation() {
        return location;
    }

    public final void setLocation(String location) {
        this.location = location;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("SystemGroup{");
        // Prints the fields in a fixed order that differs from declaration order: objectId,
        // description, location, name, contact, upTime, services. Each is followed by a comma, so
        // null fields show as null and the list ends with a trailing comma before the closing
        // brace.
        for (Object s: new Object[] {objectId, description, location, name, contact, upTime, services}) {
            sb.append(s);
            sb.append(",");
        }
        sb.append("}");
        return sb.toString();
    }

}
