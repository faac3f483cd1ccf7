package com.crittercism.internal;

import java.util.UUID;

/**
 * A record that waits in a DataStore until it is sent; the store knows it by its identifier.
 */
public abstract class PendingRecord {
    private final String identifier = UUID.randomUUID().toString();

    public String getIdentifier() {
        return identifier;
    }
}
