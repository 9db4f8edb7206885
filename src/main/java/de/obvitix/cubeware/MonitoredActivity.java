package de.obvitix.cubeware;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that tells its registered listeners of its life cycle. CubeWareApi registers here so
 * it stops delivering results once the activity is destroyed.
 */
public class MonitoredActivity extends Activity
{

    public interface LifeCycleListener
    {
        void onActivityCreated(MonitoredActivity activity);

        void onActivityStarted(MonitoredActivity activity);

        void onActivityStopped(MonitoredActivity activity);

        void onActivityDestroyed(MonitoredActivity activity);
    }

    /**
     * Listeners are told in the order they were added.
     */
    private final List<LifeCycleListener> mListeners = new ArrayList<LifeCycleListener>();

    public void addLifeCycleListener(LifeCycleListener listener)
    {
        mListeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        for (LifeCycleListener listener : mListeners)
        {
            listener.onActivityCreated(this);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        for (LifeCycleListener listener : mListeners)
        {
            listener.onActivityStarted(this);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        for (LifeCycleListener listener : mListeners)
        {
            listener.onActivityStopped(this);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        for (LifeCycleListener listener : mListeners)
        {
            listener.onActivityDestroyed(this);
        }
    }
}
