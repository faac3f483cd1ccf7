package com.crittercism.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds records until they are sent: add keeps a record and tells the listeners data is available,
 * getBatch hands out the waiting records, delete removes one record or a sent batch.
 */
public final class DataStore<T extends PendingRecord> {
    /**
     * Waiting records by identifier, oldest first.
     */
    private final Map<String, T> records = new LinkedHashMap<String, T>();

    private final List<DataListener> listeners = new CopyOnWriteArrayList<DataListener>();

    public interface DataListener {
        void onDataAvailable();
    }

    public void addListener(DataListener listener) {
        listeners.add(listener);
    }

    public void add(T record) {
        synchronized (records) {
            records.put(record.getIdentifier(), record);
        }
        for (DataListener listener : listeners) {
            listener.onDataAvailable();
        }
    }

    public List<T> getBatch() {
        synchronized (records) {
            return new ArrayList<T>(records.values());
        }
    }

    public void delete(String identifier) {
        synchronized (records) {
            records.remove(identifier);
        }
    }

    public void delete(List<? extends PendingRecord> batch) {
        synchronized (records) {
            for (PendingRecord record : batch) {
                records.remove(record.getIdentifier());
            }
        }
    }
}
