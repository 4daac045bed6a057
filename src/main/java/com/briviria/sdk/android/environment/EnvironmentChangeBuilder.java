package com.briviria.sdk.android.environment;

import android.content.Context;

import com.briviria.sdk.android.util.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Diffs this run's environment properties against the ones the previous run saved to the file
 * "tmp".
 */
public class EnvironmentChangeBuilder {

    private Map changedProperties = new HashMap();
    private Map savedProperties = new HashMap();


    public EnvironmentChangeBuilder(Context context) {

        // Create a map from last execution.
        this.savedProperties = Utils.readMapFromFile(context, "tmp");

    }


    public final void saveProperties(Context context) {

        // Call this after reading this execution and you have finished using the information.
        Utils.writeMapToFile(context, "tmp", this.savedProperties);

    }


    public final Map getChangedProperties() {

        return changedProperties;

    }


    /**
     * The result maps added or changed keys to their new values and removed keys to null. The new
     * map then becomes savedProperties, so call saveProperties afterwards to persist it for the
     * next run.
     */
    public final void computeChanges(Context context) {

        EnvironmentPropertiesBuilder propertiesBuilder = new EnvironmentPropertiesBuilder(context);
        Map newMap = propertiesBuilder.getProperties();

        Set keysRemoved = new HashSet(this.savedProperties.keySet());
        keysRemoved.removeAll(newMap.keySet());

        // Entry sets compare both key and value, so this keeps keys that are new and keys whose
        // value changed.
        Set keysDifferent = new HashSet(newMap.entrySet());
        keysDifferent.removeAll(this.savedProperties.entrySet());
        Map differentProperties = new HashMap();

        Iterator iterAdded = keysDifferent.iterator();

        while (iterAdded.hasNext()) {
            Map.Entry diff = (Map.Entry) iterAdded.next();
            differentProperties.put(diff.getKey(), diff.getValue());
        }

        Iterator iterRemoved = keysRemoved.iterator();

        while (iterRemoved.hasNext()) {
            String key = (String) iterRemoved.next();
            // Null marks a key that existed last run but is absent now.
            differentProperties.put(key, null);
        }

        this.changedProperties = differentProperties;

        this.savedProperties = newMap;

    }
}
