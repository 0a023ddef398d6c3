package com.jalvelio.agentwebformui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An invisible screen that lends its Activity to code that has none (a service, a dialog): the
 * create callback gets it, and the result callback gets the results of what it starts. The
 * callbacks stay here, by an id in the Intent, until the screen is gone.
 */
public class RequestActivity extends Activity {
    private static final String KEY_ID = "requestId";
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final Map<Integer, Object[]> CALLBACKS = new HashMap<>();

    public interface OnRequestActivityCreate {
        void onCreate(Activity activity);
    }

    public interface OnRequestActivityResult {
        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }

    public static Intent getStartIntent(Context context, OnRequestActivityCreate onCreate, OnRequestActivityResult onResult) {
        int id = NEXT_ID.incrementAndGet();
        synchronized (CALLBACKS) {
            CALLBACKS.put(id, new Object[]{onCreate, onResult});
        }
        return new Intent(context, RequestActivity.class).putExtra(KEY_ID, id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static void start(Context context, OnRequestActivityCreate onCreate, OnRequestActivityResult onResult) {
        context.startActivity(getStartIntent(context, onCreate, onResult));
    }

    private Object[] callbacks() {
        synchronized (CALLBACKS) {
            return CALLBACKS.get(getIntent().getIntExtra(KEY_ID, -1));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object[] callbacks = callbacks();
        if (callbacks == null) {
            finish();
        } else if (callbacks[0] != null) {
            ((OnRequestActivityCreate) callbacks[0]).onCreate(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Object[] callbacks = callbacks();
        if (callbacks != null && callbacks[1] != null) {
            ((OnRequestActivityResult) callbacks[1]).onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            synchronized (CALLBACKS) {
                CALLBACKS.remove(getIntent().getIntExtra(KEY_ID, -1));
            }
        }
        super.onDestroy();
    }
}
