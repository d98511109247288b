/*
 * Holds the latest ScheduleStatus for each schedule, keyed by the schedule's UUID, and reads the
 * whole map from a file through PersistentObject. Loading uses a Jackson module with custom
 * serializers and deserializers for ScheduleStatus and LocalisedDate. Every accessor is
 * synchronized on the store. getStatuses hands out clones rather than the stored objects.
 * putStatus writes to disk only when asked, and removeStatus never does, so a removal is persisted
 * only by a later save.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.support.LocalisedDate;
import com.elbenia.sflowtrend.support.PersistentObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import tools.jackson.core.Version;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.module.SimpleModule;

public class ScheduleStatusStore extends PersistentObject<ScheduleStatusStore> {
    private static final String SCHEDULE_STATUS_KEY = "scheduleStatus";

    @JsonProperty(SCHEDULE_STATUS_KEY)
    private Map<UUID, ScheduleStatus> scheduleStatus;

    @JsonCreator
    private ScheduleStatusStore(@JsonProperty(SCHEDULE_STATUS_KEY) final Map<UUID, ScheduleStatus> scheduleStatus) {
        // A missing or null property becomes an empty map, so the accessors need no null checks.
        if (scheduleStatus != null) {
            this.scheduleStatus = scheduleStatus;
        } else {
            this.scheduleStatus = new HashMap<UUID, ScheduleStatus>();
        }
    }

    static ScheduleStatusStore load(final File file) throws IOException {
        // Creates an empty file when none exists, so that load has a file to open.
        if (!file.exists()) {
            file.createNewFile();
        }

        // The LocalisedDate serializer is bound to the JVM default locale at load time.
        final SimpleModule module = new SimpleModule(new Version(1, 0, 0, null, "PersistentObject", "ScheduleStatus"));

        module.addDeserializer(ScheduleStatus.class, new ScheduleStatus.ScheduleStatusDeserializer());
        module.addSerializer(ScheduleStatus.class, new ScheduleStatus.ScheduleStatusSerializer(false));
        module.addDeserializer(LocalisedDate.class, new LocalisedDate.LocalisedDateDeserializer());
        module.addSerializer(LocalisedDate.class, new LocalisedDate.LocalisedDateSerializer(Locale.getDefault()));

        return load(file, new TypeReference<ScheduleStatusStore>(){}, true, module);
    }

    synchronized ScheduleStatus getStatus(final UUID id) {
        return this.scheduleStatus.get(id);
    }

    synchronized Map<UUID, ScheduleStatus> getStatuses(final UUID id) {
        final Map<UUID, ScheduleStatus> ret = new HashMap<UUID, ScheduleStatus>();

        // A null id selects every schedule. An unknown id yields an empty map, never null.
        if (id == null) {
            for (final Map.Entry<UUID, ScheduleStatus> entry : this.scheduleStatus.entrySet()) {
                ret.put(entry.getKey(), entry.getValue().clone());
            }
        } else {
            final ScheduleStatus status = this.scheduleStatus.get(id);

            if (status != null) {
                ret.put(id, status.clone());
            }
        }
        return ret;
    }

    /**
     * Replaces any earlier status for the same schedule. With doSave false, the file keeps its old
     * contents until a later save.
     */
    synchronized void putStatus(final UUID scheduleId, final ScheduleStatus scheduleStatus, final boolean doSave) throws IOException {
        this.scheduleStatus.put(scheduleId, scheduleStatus);

        if (doSave) {
            save();
        }
    }

    synchronized void removeStatus(final UUID scheduleId) {
        this.scheduleStatus.remove(scheduleId);
    }
}
