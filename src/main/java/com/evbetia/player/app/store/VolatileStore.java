/*
 * Keeps properties in memory in a Properties map, optionally seeded from text held by the
 * application's cache manager under cacheKey, and writes changes back to that cache in the
 * background. Each write through put, putAll or assign updates the backing map and a separate map
 * of keys written since construction, marks the store modified and schedules save on the update
 * manager. save serializes only that written-keys map as key=value lines and stores the text in
 * the cache. It removes the cache entry when nothing was written but the backing map holds
 * entries. updatedProperties doubles as the lock for the flag and both maps.
 */
package com.evbetia.player.app.store;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.update.UpdateThreadManager;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

public class VolatileStore extends PropertyStore {
    
    /**
     * Set by each effective write and cleared by save, so extra scheduled saves after a flush
     * return at once.
     */
    boolean modified = false;
    /**
     * Holds only keys written since construction; values loaded from the cache are not copied here
     * and so are absent from the text save writes.
     */
    SimpleProperties updatedProperties;
    Properties loadedProperties;
    IAppContext appContext;
    String cacheKey;
    ObjectLogger log;
    
    public VolatileStore (IAppContext appContext, String cacheKey, boolean load) {
        super ((Map) new Properties ());
        this.cacheKey = cacheKey;
        this.log = new ObjectLogger (AppContext.logger(), this, cacheKey);
        this.appContext = appContext;
        updatedProperties = new SimpleProperties ();
        // Same object as preferences, viewed as Properties so it can be loaded from text and
        // tested for emptiness.
        loadedProperties = (Properties)(Object)preferences;
        if (load) {
            String propContent = appContext.getCacheManager().getCachedString (cacheKey);
            if (propContent != null) {
                // A malformed cached string does not fail construction; the exception is
                // discarded.
                try {
                    loadedProperties.load (new StringReader(propContent));
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void save () {
        String propContent = null;
        synchronized (this.updatedProperties) {
            // Flag checked and cleared under the write lock, so a write racing with save either
            // lands in this snapshot or sets modified again for the next run.
            if (!this.modified)
                return;
            if (!this.updatedProperties.isEmpty ()) {
                Writer propWriter = new StringWriter ();
                try {
                    this.updatedProperties.store(propWriter);
                } catch (Exception ex) {
                    this.log.error ("unexpected error while storing properties", ex);
                }
                propContent = propWriter.toString ();
            }
            this.modified = false;
        }
        // Cache I/O runs outside the lock so writers are not blocked while the text is stored.
        if (propContent != null && !propContent.isEmpty ()) {
            this.appContext.getCacheManager().store (this.cacheKey, propContent);
        } else if (!this.loadedProperties.isEmpty ()) {
            this.appContext.getCacheManager().remove (this.cacheKey);
        }
    }
    
    /**
     * One task instance is reused for every save request.
     */
    private UpdateThreadManager.PriorityTask saveTask = new UpdateThreadManager.PriorityTask (1) {
        @Override
        public void run() {
            save ();
        }
    };
    
    protected void saveInBackground () {
        try {
            this.appContext.getUpdateManager().runUpdate (1, this.saveTask);
        } catch (Throwable t) {
            AppContext.logger().error(this, "invoke save error", t);
        }
    }    
    
    @Override
    public void put (String key, Object value) {
        // Setting the flag and updating both maps under one lock keeps save from serializing a
        // half-applied write.
        synchronized (this.updatedProperties) {
            this.modified = true;
            super.put (key, value);
            if (value != null) {
                this.updatedProperties.put(key, value);
            } else {
                this.updatedProperties.remove (key);
            }
        }
        this.saveInBackground ();
    }
    
    public void putAll (Map<String,?> properties) {
        boolean isModified = false;
        synchronized (this.updatedProperties) {
            // Skipped when the incoming map already equals updatedProperties, so resending the
            // same settings neither marks modified nor schedules a save.
            if (!properties.equals (this.updatedProperties)) {
                isModified = true;
                this.modified = true;
                for (Map.Entry<String, ?> prop : properties.entrySet()) {
                    String key = prop.getKey();
                    Object value = prop.getValue();
                    // A null value removes the key from the backing map through the base put.
                    super.put (key, value);
                    if (value != null) {
                        this.updatedProperties.put (key, value);
                    } else {
                        this.updatedProperties.remove (key);
                    }
                }
            }
        }
        if (isModified) {
            this.saveInBackground ();
        }
    }
    
    /**
     * Clears updatedProperties and refills it from the given map; keys absent from the map stay in
     * the backing store but are no longer saved.
     */
    public void assign (Map<String,?> properties) {
        boolean isModified = false;
        synchronized (this.updatedProperties) {
            if (!properties.equals (this.updatedProperties)) {
                isModified = true;
                this.modified = true;
                this.updatedProperties.clear ();
                for (Map.Entry<String, ?> prop : properties.entrySet()) {
                    String key = prop.getKey();
                    Object value = prop.getValue();
                    super.put (key, value);
                    if (value != null) {
                        this.updatedProperties.put(key, value);
                    }
                }
            }
        }
        if (isModified) {
            this.saveInBackground ();
        }
    }
    
    /**
     * Writes bare key=value lines without the escaping, comments or timestamp header that
     * Properties.store adds.
     */
    public static class SimpleProperties extends Properties {

        private static final long serialVersionUID = 1L;

        public SimpleProperties() {
            super ();
        }
        
        public void store (Writer writer) throws IOException {
            for (Map.Entry<Object, Object> entry : this.entrySet()) {
                Object value = entry.getValue();
                if (value != null) {
                    // Keys are cast to String; the put methods in this class insert only String
                    // keys.
                    String key = (String)entry.getKey();
                    writer.write(key);
                    writer.write('=');
                    writer.write (value.toString());
                    // Writes character 10, a newline, ending each entry.
                    writer.write(10);
                }
            }
            writer.flush();
        }        
    }
}
