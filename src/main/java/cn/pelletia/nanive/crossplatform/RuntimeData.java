/*
 * Process-wide holder, created on the first getInstance call, for an application Context and an
 * AudioRecord shared between callers.
 */
package cn.pelletia.nanive.crossplatform;

import android.content.Context;
import android.media.AudioRecord;

public class RuntimeData {
    private Context mAppContext;
    private static RuntimeData instance;

    private RuntimeData() {
    }

    public static RuntimeData getInstance() {
        if (instance == null) {
            instance = new RuntimeData();
        }

        return instance;
    }

    public void initContext(Context context) {
        // Keeps whatever Context is passed; getAppContext returns null until this is called.
        this.mAppContext = context;
    }

    public Context getAppContext() {
        return this.mAppContext; 
    }

    private AudioRecord recordInstance;

    public AudioRecord getRecordInstance() {
        return recordInstance;
    }

    public void setRecordInstance(AudioRecord recordInstance) {
        this.recordInstance = recordInstance;
    }



}
