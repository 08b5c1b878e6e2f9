/*
 * Holds the library's process-wide state: the application Context, the one running Session and a
 * shared SessionHandler. setup must run before any code reads context; that field is lateinit and
 * throws if read earlier. LocalStorage reaches SharedPreferences through this context, so
 * everything that stores settings also depends on setup. FeatureChecker and SessionHandler treat a
 * non-null session as the sign that setup finished.
 */
package core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import recorder.sdk.core.internal.analytics.Session
import recorder.sdk.core.internal.analytics.SessionHandler
import recorder.sdk.core.internal.util.IdGenerator
import recorder.sdk.core.internal.util.LocalStorage
import recorder.sdk.core.internal.util.SessionConfig

/**
 * The library's start: the host hands its Context and the settings to [setup], which stores the
 * settings and starts the session.
 */
internal object SdkContext {

    lateinit var context: Context
        private set

    @Volatile
    var session: Session? = null
        private set

    val sessionManager = SessionHandler()

    fun setup(context: Context, config: SessionConfig) {
        // The application Context is kept, so this long-lived object never holds an Activity.
        this.context = context.applicationContext
        // Must come after the context is assigned, because LocalStorage reads SharedPreferences
        // through SdkContext.context.
        LocalStorage.sessionConfig = config
        // A new random session name, record order 0, and the current time as the start.
        val session = Session(IdGenerator.generateId(), 0, System.currentTimeMillis())
        (this.context as Application).registerActivityLifecycleCallbacks(BackgroundTracker(session))
        // The session is published last, after the tracker is registered. Calling setup again
        // starts a new session and registers another tracker alongside the old one.
        this.session = session
    }

    /**
     * The session is in the background while none of the host's activities is started.
     */
    private class BackgroundTracker(private val session: Session) : Application.ActivityLifecycleCallbacks {
        /**
         * Started activities minus stopped ones; only the lifecycle callbacks below change it.
         */
        private var startedActivities = 0

        override fun onActivityStarted(activity: Activity) {
            startedActivities++
            session.isBackground = false
        }

        override fun onActivityStopped(activity: Activity) {
            // Example: with two activities started, stopping one leaves 1 and keeps the session in
            // the foreground. Stopping the second leaves 0 and marks the session as background.
            startedActivities--
            session.isBackground = startedActivities == 0
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
