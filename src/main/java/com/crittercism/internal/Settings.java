/*
 * Keeps setting values in one map keyed by each Key's name, and get falls back to the key's
 * default when nothing is stored. get and set lock the same instance, and set compares the new
 * value with the current one, stored or default, before writing. Listeners run only after a real
 * change, outside the lock, and get the key's name, so they can call get again without waiting on
 * the writer.
 */
package com.crittercism.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The agent's settings, read through typed keys; a key gives its default until a value is set.
 * Listeners are told the key's name when a value changes.
 */
public final class Settings {
    public static final BooleanKey APP_LOAD_ENABLED = new BooleanKey("appLoadEnabled", true);
    public static final FloatKey APP_LOAD_DURATION = new FloatKey("appLoadDuration", 0f);
    public static final BooleanKey APP_STATE_EVENTS_ENABLED =
            new BooleanKey("appStateEventsEnabled", true);
    public static final BooleanKey VIEW_EVENTS_ENABLED = new BooleanKey("viewEventsEnabled", true);

    /**
     * Copy-on-write, so listeners may be added from any thread while set iterates over them.
     */
    public final List<SettingsChangeListener> listeners =
            new CopyOnWriteArrayList<SettingsChangeListener>();

    private final Map<String, Object> values = new HashMap<String, Object>();

    public interface SettingsChangeListener {
        void onSettingChanged(Settings settings, String name);
    }

    public static class Key<V> {
        private final String name;
        private final V defaultValue;

        Key(String name, V defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }

        public String getName() {
            return name;
        }
    }

    public static final class BooleanKey extends Key<Boolean> {
        public BooleanKey(String name, boolean defaultValue) {
            super(name, defaultValue);
        }
    }

    public static final class LongKey extends Key<Long> {
        public LongKey(String name, long defaultValue) {
            super(name, defaultValue);
        }
    }

    public static final class FloatKey extends Key<Float> {
        public FloatKey(String name, float defaultValue) {
            super(name, defaultValue);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <V> V get(Key<V> key) {
        Object value = values.get(key.getName());
        // Example: before any set, get(APP_LOAD_DURATION) finds no entry and returns 0f.
        return (value != null) ? (V) value : key.defaultValue;
    }

    public <V> void set(Key<V> key, V value) {
        synchronized (this) {
            // Example: set(APP_LOAD_ENABLED, true) on a fresh instance equals the default and
            // returns with no notification.
            if (value.equals(get(key))) {
                return;
            }
            values.put(key.getName(), value);
        }
        for (SettingsChangeListener listener : listeners) {
            listener.onSettingChanged(this, key.getName());
        }
    }
}
