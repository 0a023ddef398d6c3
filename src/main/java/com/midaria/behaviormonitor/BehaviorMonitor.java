/*
 * Holds one process-wide instance that keeps the Application and reads three configuration strings
 * from resources. init must run first: it stores the Application, initializes LitePal and opens
 * the database, and each getter throws NullPointerException until then. Each getter reads its
 * string on first use and caches it in a static field, so later calls return the cached value.
 */
package com.midaria.behaviormonitor;

import android.app.Application;

import org.litepal.LitePal;

public class BehaviorMonitor {
    private Application mContext;

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static BehaviorMonitor mBehaviorMonitor = new BehaviorMonitor();

    /**
     * Static caches: once filled, each keeps its first value for the life of the process.
     */
    private static String mCollectionEventPrefix;
    private static String mCollectionIgnoreTag;
    private static String mCollectionTag;

    //单例模式，构造函数私有化
    private BehaviorMonitor() {
    }

    public static BehaviorMonitor getInstance() {
        return mBehaviorMonitor;
    }

    public String getCollectionEventPrefix() {
        // Checked before the resource read, because mContext is only set by init.
        if (mContext == null) {
            throw new NullPointerException("please call BehaviorMonitor.init(Context context) first!");
        }
        if (mCollectionEventPrefix == null) {
            mCollectionEventPrefix = mContext.getResources().getString(R.string.collection_event_prefix);
        }
        return mCollectionEventPrefix;
    }

    public String getCollectionIgnoreTag() {
        if (mContext == null) {
            throw new NullPointerException("please call BehaviorMonitor.init(Context context) first!");
        }
        if (mCollectionIgnoreTag == null) {
            mCollectionIgnoreTag = mContext.getResources().getString(R.string.collection_ignore_tag);
        }
        return mCollectionIgnoreTag;
    }

    public String getCollectionTag() {
        if (mContext == null) {
            throw new NullPointerException("please call BehaviorMonitor.init(Context context) first!");
        }
        if (mCollectionTag == null) {
            mCollectionTag = mContext.getResources().getString(R.string.collection_tag);
        }
        return mCollectionTag;
    }

    public void init(Application context) {
        // Only the first call takes effect; an Application passed later is ignored and LitePal is
        // not initialized again.
        if (mContext == null) {//防止多次初始化数据库
            mContext = context;
            LitePal.initialize(context);
            // Opens or creates the database at startup rather than on the first save.
            LitePal.getDatabase();
        }
    }
}
