/*
 * Application subclass that sets up crash reporting, push, analytics, measurement SDKs and the
 * database at process start, then registers a tracker for activity lifecycle callbacks. The
 * tracker records whether the app is stopped or recently paused, which showErrorDialog checks, and
 * remembers the last resumed activity. A stop, then a start, then a resume of the same activity
 * counts as a return from background and triggers refreshContent. A pause with no create or resume
 * within two seconds triggers refreshWidgets. Both static fields are assigned only in onCreate.
 */
package com.pelnenia.pelnenia;

import io.fabric.sdk.android.Fabric;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.comscore.analytics.comScore;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.pelnenia.pelnenia.database.DatabaseHelper;
import com.pelnenia.pelnenia.push.PushManager;
import com.pelnenia.pelnenia.util.AnalyticsTracker;
import com.pelnenia.pelnenia.util.RestoreHelper;
import com.pelnenia.pelnenia.api.WebServiceHelper;
import com.pelnenia.pelnenia.widget.WidgetArticles;
import com.noticesoftware.PelneNia.R;
import com.quantcast.measurement.service.QuantcastClient;

public class AppDelegate extends Application {

    private static Context appContext;
    private static ActivityLifecycleTracker lifecycleTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        // Returned by getAppContext; it stays null until onCreate runs.
        appContext = getApplicationContext();

        // crashlytics
        Fabric.with(this, new Crashlytics());

        // load push client
        PushManager.initialize();

        // load analytics tracker
        AnalyticsTracker.init(appContext);

        // AppsFlyer
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null, this);
        AppsFlyerLib.getInstance().start(this);


        // Force initialization of database
        new DatabaseHelper(this);


        // Initialize Quantcast Measure.
        String quantcastKey = getString(R.string.quantcast_api_key);
        // A session starts only if the key resource is non-empty; otherwise only an error is
        // logged, and the tracker also skips its per-activity start and stop calls.
        if (!quantcastKey.isEmpty())
            QuantcastClient.activityStart(this, quantcastKey, null, null);
        else
            Log.e("Missing Key", "Missing Quantcast Measure Keys");

        // Initialize ComScore Measure
        String comScoreCustomer = getString(R.string.comscore_customer);
        String comScoreSecret = getString(R.string.comscore_secret);
        // Both strings must be non-empty; if either is empty, none of the three comScore setters
        // runs.
        if (!comScoreCustomer.isEmpty() && !comScoreSecret.isEmpty())
        {
            comScore.setAppContext(getApplicationContext());
            comScore.setCustomerC2(comScoreCustomer);
            comScore.setPublisherSecret(comScoreSecret);
        }
        else
            Log.e("Missing Key", "Missing ComScore Keys");


        // register application life cycle callbacks to track app background/foreground state
        lifecycleTracker = new ActivityLifecycleTracker();
        // The tracker is also kept in a static field so that showErrorDialog, getResumedActivity
        // and refreshWidgets can read its state.
        registerActivityLifecycleCallbacks(lifecycleTracker);
    }

    public static void showErrorDialog(int title, int message, Context context) {

        // isInBackground is true after a stop and between a pause and the next create or resume,
        // so dialogs requested then are dropped without notice.
        if (context == null || lifecycleTracker == null || lifecycleTracker.isInBackground()) {
            // Don't show error dialogs if the app is backgrounded
            // or the context is null or its activity is finishing.
            return;
        } else if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Activity getResumedActivity() {
        // Returns the last activity passed to onActivityResumed. The field is not cleared on
        // pause, stop or destroy, and it is null before the first resume.
        return lifecycleTracker.getResumedActivity();
    }

    /**
     * Track application life cycle callbacks to determine
     * whether or not the application is in the background.
     */
    private static final class ActivityLifecycleTracker implements ActivityLifecycleCallbacks {

        /**
         * STATE_STOPPED means startedActivity was the last one stopped; STATE_RESUMED means that
         * same activity was then started; STATE_NONE clears the sequence.
         */
        protected static final int STATE_NONE = 0;
        protected static final int STATE_STOPPED = 1;
        protected static final int STATE_RESUMED = 2;

        private int state = STATE_NONE;
        private Activity startedActivity;
        private Activity resumedActivity;

        private Handler backgroundHandler;
        private Runnable backgroundCheckTask;
        /**
         * Set by onActivityPaused and cleared by cancelPendingCheck; isInBackground reads it.
         */
        public boolean paused = false;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            state = STATE_NONE;
            startedActivity = null;
            cancelPendingCheck();
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Measure.
            String quantcastKey = activity.getString(R.string.quantcast_api_key);
            if (!quantcastKey.isEmpty())
                QuantcastClient.activityStart(activity);

            // started is only valid when app returns from background
            if (state == STATE_STOPPED && startedActivity == activity)
            {
                // Only a start of the activity that was just stopped, with no other callback in
                // between, advances the state. Stopping A and then starting A gives STATE_RESUMED;
                // stopping A and then starting B resets to STATE_NONE.
                state = STATE_RESUMED;
            }
            else
            {
                state = STATE_NONE;
                startedActivity = null;
            }
        }

        /**
         * Ends the stop, start, resume sequence: refreshContent runs only if onActivityStarted
         * left STATE_RESUMED for this same activity.
         */
        @Override
        public void onActivityResumed(Activity activity) {
            // determine if this is a return from background
            if (state == STATE_RESUMED && startedActivity == activity)
                ((AppDelegate)startedActivity.getApplication()).refreshContent();

            state = STATE_NONE;
            startedActivity = null;
            // Any resume puts the app back in the foreground, so a widget refresh still pending
            // from an earlier pause is cancelled.
            cancelPendingCheck();
            resumedActivity = activity;
        }

        /**
         * Just reset state
         */
        @Override
        public void onActivityDestroyed(Activity activity) {
            state = STATE_NONE;
            startedActivity = null;
        }

        @Override
        public void onActivityPaused(final Activity activity) {
            state = STATE_NONE;
            startedActivity = null;
            paused = true;
            // Handler() binds to the calling thread's looper, so the delayed task runs on the
            // thread that delivers lifecycle callbacks.
            backgroundHandler = new Handler();
            backgroundCheckTask = new Runnable() {

                @Override
                public void run() {
                    ((AppDelegate)activity.getApplication()).refreshWidgets();
                    // After the refresh the task clears paused and its own references, so
                    // isInBackground becomes false again unless the state is STATE_STOPPED.
                    cancelPendingCheck();
                }
            };

            // Run after a delay; cancelled if an activity is created or resumed meanwhile
            backgroundHandler.postDelayed(backgroundCheckTask, 2000);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            state = STATE_NONE;
            startedActivity = null;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Measure.
            String quantcastKey = activity.getString(R.string.quantcast_api_key);
            if (!quantcastKey.isEmpty())
                QuantcastClient.activityStop();

            // startedActivity is kept so a later onActivityStarted of the same activity is
            // recognised as a return from background; this state also makes isInBackground true.
            state = STATE_STOPPED;
            startedActivity = activity;
        }

        private void cancelPendingCheck() {
            paused = false;

            // The check covers calls with no pause pending, such as onActivityCreated or the first
            // resume.
            if (backgroundHandler != null && backgroundCheckTask != null) {
                backgroundHandler.removeCallbacks(backgroundCheckTask);
                backgroundHandler = null;
                backgroundCheckTask = null;
            }
        }

        public boolean isInBackground() {
            // True after a stop, or after a pause whose delayed task has neither run nor been
            // cancelled.
            return (state == STATE_STOPPED || paused);
        }

        public Activity getResumedActivity() {
            return this.resumedActivity;
        }
    }

    public void refreshAppContent() {
        // Public alias that only forwards to refreshContent.
        refreshContent();
    }

    // Refresh content if resumed from background
	public void refreshContent() {
        // Saves restore state first, then reloads settings and syncs push tags; the tracker calls
        // this on a return from background.
        RestoreHelper.saveAutomatic();
        // reload settings
		WebServiceHelper.getInstance().loadSettings(true, false, null);

		// trigger push tag sync
		PushManager.getInstance().syncTags();
	}

    public void refreshWidgets() {
        // Passes the last resumed activity, which is null if no activity has resumed yet.
        RestoreHelper.saveAutomatic();
        // update widgets
        WidgetArticles.getInstance().notifyWidgetUpdate(lifecycleTracker.resumedActivity);
    }
}
