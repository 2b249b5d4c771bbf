/*
 * Wraps a ValueArray with a last-access time and an expired flag. Reading the array refreshes the
 * time, and once the flag is set it is never cleared.
 */
package com.calnolio.summa.client.serveraccess;

import com.calnolio.summa.shared.ValueArray;

/**
 * Class to have basic cache management methods available
 */
public final class ValueCacheEntry {

    private final ValueArray valueArray;
    private long lastAccessTime;
    private boolean expired;

    /**
     * touch() here makes a new entry count as just accessed.
     */
    ValueCacheEntry(ValueArray valueArray) {
        this.valueArray = valueArray;
        touch();
    }

    void touch() {
        lastAccessTime = System.currentTimeMillis();
    }

    public ValueArray getValueArray() {
        touch();
        return valueArray;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public boolean isExpired() {
        return expired;
    }

    void markExpired() {
        expired = true;
    }
}
