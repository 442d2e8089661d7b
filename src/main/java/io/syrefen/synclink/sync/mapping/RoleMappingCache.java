/*
 * Keeps role mappings in memory under two indexes, lower-cased Minecraft group and exact Discord
 * role ID, so a mapping can be found from either side. put, removeByGroup and setAll update both
 * maps together, and the group map alone feeds getAll and size.
 */
package io.syrefen.synclink.sync.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class RoleMappingCache {

    private final Map<String, RoleMappingRecord> groupToMapping;
    private final Map<String, RoleMappingRecord> roleIdToMapping;

    public RoleMappingCache() {
        this.groupToMapping = new ConcurrentHashMap<>();
        this.roleIdToMapping = new ConcurrentHashMap<>();
    }

    public void put(RoleMappingRecord record) {
        // Records with a blank group or role ID are ignored silently; the record's own constructor
        // turns null fields into empty strings, so isEmpty also covers null input.
        if (record == null || record.minecraftGroup().isEmpty() || record.discordRoleId().isEmpty()) return;
        
        RoleMappingRecord previous = groupToMapping.put(record.minecraftGroup().toLowerCase(), record);
        // Two-argument remove deletes the old role ID entry only if it still points at the
        // replaced record, so a newer binding of that ID to another group is left in place.
        if (previous != null) roleIdToMapping.remove(previous.discordRoleId(), previous);
        roleIdToMapping.put(record.discordRoleId(), record);
    }

    public Optional<RoleMappingRecord> getByGroup(String mcGroup) {
        if (mcGroup == null || mcGroup.isEmpty()) return Optional.empty();
        return Optional.ofNullable(groupToMapping.get(mcGroup.toLowerCase()));
    }

    public Optional<RoleMappingRecord> getByRoleId(String discordRoleId) {
        if (discordRoleId == null || discordRoleId.isEmpty()) return Optional.empty();
        return Optional.ofNullable(roleIdToMapping.get(discordRoleId));
    }

    /**
     * Removing by group also drops the role index entry when it points at this group, keeping
     * both maps in step.
     */
    public Optional<RoleMappingRecord> removeByGroup(String mcGroup) {
        if (mcGroup == null || mcGroup.isEmpty()) return Optional.empty();
        
        RoleMappingRecord removed = groupToMapping.remove(mcGroup.toLowerCase());
        if (removed != null) {
            roleIdToMapping.remove(removed.discordRoleId(), removed);
        }
        return Optional.ofNullable(removed);
    }

    /**
     * Returns a copy, so callers may iterate or change the list without touching the cache.
     */
    public List<RoleMappingRecord> getAll() {
        return new ArrayList<>(groupToMapping.values());
    }

    public void setAll(Collection<RoleMappingRecord> records) {
        clear();
        if (records != null) {
            for (RoleMappingRecord record : records) {
                put(record);
            }
        }
    }

    public void clear() {
        groupToMapping.clear();
        roleIdToMapping.clear();
    }

    public int size() {
        return groupToMapping.size();
    }
}
