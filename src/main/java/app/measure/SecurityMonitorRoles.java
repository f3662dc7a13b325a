// Out of the build (see README.md): the preference, auto-init and buffer roles that SecurityMonitor
// has in other versions of the app, moved here. Nothing in this app uses them, and they
// rest on classes it does not hold.
package app.measure;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import com.google.firebase.messaging.FirebaseMessaging;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;
import app.measure.buffer.BoundedBuffer;
import app.measure.checks.Checks;
import app.measure.engine.EngineHolder;
import app.measure.execution.ExecutionTask;
import app.measure.factory.TaskFactory;
import app.measure.platform.AppInstance;
import app.measure.registration.RegistrationHub;
import app.measure.scheduling.TaskScheduler;
import app.measure.tasks.ThreadPool;

/**
 * The meaning of owner, subject, state and flag depends on the constructor that set them: a
 * preference owner with its key, an EngineHolder with a marked buffer, or FirebaseMessaging with a
 * task factory.
 */
final class SecurityMonitor {
    public final Object owner;
    public final Object subject;
    public Object state;
    /**
     * In the preference and auto-init roles this marks that state has been loaded; in the buffer
     * role it picks the buffer's capacity.
     */
    public boolean flag;

    public SecurityMonitor(PreferenceProvider owner, String key) {
        this.owner = owner;
        Checks.requireNotEmpty(key);
        subject = key;
    }

    /**
     * Runs its work at most once per instance, under the lock. It loads the stored setting into
     * state and, when there is none, schedules a ThreadPool listener on the scheduler's executor
     * before setting flag.
     */
    public synchronized void initialize() {
        if (flag) {
            return;
        }
        if ((state = readAutoInitSetting()) == null) {
            ThreadPool listener = new ThreadPool(24);
            TaskScheduler scheduler = (TaskScheduler) subject;
            scheduler.schedule(scheduler.executor, listener);
        }
        flag = true;
    }

    /**
     * A stored or manifest setting wins. When neither exists, state stays null and the app's
     * default-enabled flag gives the answer.
     */
    public synchronized boolean isAutoInitEnabled() {
        initialize();
        Boolean enabled = (Boolean) state;
        return enabled != null ? enabled.booleanValue() : ((FirebaseMessaging) owner).firebaseApp.isDefaultEnabled();
    }

    /**
     * Looks first at the "auto_init" preference, then at the manifest meta-data key, and returns
     * null when neither holds a value. For example, with no preference and meta-data set to false,
     * it returns FALSE.
     */
    public Boolean readAutoInitSetting() {
        AppInstance app = ((FirebaseMessaging) owner).firebaseApp;
        app.checkState();
        Context context = app.context;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("auto_init")) {
            return sharedPreferences.getBoolean("auto_init", false);
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                // Without GET_META_DATA applicationInfo.metaData is not filled.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    BaseBundle metaData = applicationInfo.metaData;
                    if (metaData != null && metaData.containsKey("firebase_messaging_auto_init_enabled")) {
                        return applicationInfo.metaData.getBoolean("firebase_messaging_auto_init_enabled");
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no manifest setting; fall through to null
        }
        return null;
    }

    /**
     * The pair goes into the buffer first. Only if the buffer accepts it is the reference marked
     * true; a rejected put returns false and queues nothing.
     */
    public boolean update(String key, String value) {
        synchronized (this) {
            if (!((BoundedBuffer) ((AtomicMarkableReference) subject).getReference()).put(key, value)) {
                return false;
            }
            AtomicMarkableReference reference = (AtomicMarkableReference) subject;
            reference.set((BoundedBuffer) reference.getReference(), true);
        }
        ExecutionTask task = new ExecutionTask(12, this);
        AtomicReference pending = (AtomicReference) state;
        // Only one write task is queued at a time
        do {
            // When the slot already holds another task, compareAndSet fails and the loop ends,
            // returning true without queuing. It retries only while the slot reads empty again.
            if (pending.compareAndSet(null, task)) {
                ((RegistrationHub) ((EngineHolder) owner).hub).executor.execute(task);
                return true;
            }
        } while (pending.get() == null);
        return true;
    }

    /**
     * The preference is read only on the first call, and the cached state is served after that. A
     * missing key caches null and is not read again.
     */
    public String getValue() {
        if (!flag) {
            flag = true;
            PreferenceProvider provider = (PreferenceProvider) this.owner;
            String key = (String) subject;
            state = provider.getPreferences().getString(key, null);
        }
        return (String) state;
    }

    /**
     * apply() writes in the background, so state is set at once and getValue returns the new value
     * without reading the preferences.
     */
    public void setValue(String value) {
        SharedPreferences.Editor editor = ((PreferenceProvider) owner).getPreferences().edit();
        editor.putString((String) subject, value);
        editor.apply();
        state = value;
    }

    /**
     * For example, flag true gives a buffer of 8192 and false gives 1024. The mark starts false
     * and becomes true only once update has accepted a pair.
     */
    public SecurityMonitor(EngineHolder owner, boolean flag) {
        this.owner = owner;
        state = new AtomicReference<>(null);
        this.flag = flag;
        BoundedBuffer buffer = new BoundedBuffer(flag ? 8192 : 1024);
        subject = new AtomicMarkableReference<>(buffer, false);
    }

    /**
     * state and flag keep their defaults, null and false, so the first isAutoInitEnabled call runs
     * initialize.
     */
    public SecurityMonitor(FirebaseMessaging owner, TaskFactory subject) {
        this.owner = owner;
        this.subject = subject;
    }
}
