/*
 * Acts as Robolectric's application in tests, supplying host behaviour before MainApp's own
 * onCreate runs. It starts the lifecycle provider and registers a package named
 * com.google.android.gms as installed and enabled. It also creates four app services and registers
 * their binders, so binding to them returns these instances. onTerminate destroys those same
 * instances and empties the HTTPMsg table, so nothing of one test's process reaches the next.
 */
package com.sollaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.sollaren.mcomet.MainApp;
import com.sollaren.position.PositionManagerService;
import com.sollaren.transport.HttpPosterService;
import com.sollaren.update.UpdateService;
import com.sollaren.util.UtilityTimerService;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import app.store.BaseStore;

/**
 * The host's part that Robolectric leaves out: Android creates a bound service and hands its binder to the
 * caller, starts the manifest's lifecycle provider, and a device has Google Play services installed. Robolectric creates this MainApp (robolectric.properties).
 */
public class HostApp extends MainApp {
    /**
     * The service instances created in onCreate, kept so onTerminate destroys exactly these.
     */
    private final List<Service> hosted = new ArrayList<>();

    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        playServices.applicationInfo.enabled = true;
        shadowOf(getPackageManager()).installPackage(playServices);
        host(UtilityTimerService.class);
        host(HttpPosterService.class);
        host(UpdateService.class);
        host(PositionManagerService.class);
        // Services are hosted before super.onCreate, so a bind made while MainApp starts already
        // finds its binder.
        super.onCreate();
    }

    /** At the end of a test its process ends: the services stop, and its unsent posts go with its data. */
    @Override
    public void onTerminate() {
        for (Service service : hosted) service.onDestroy();
        // Empties HTTPMsg, so queued posts from this test are not sent in a later one.
        BaseStore.database.delete("HTTPMsg", null, null);
        super.onTerminate();
    }

    private void host(Class<? extends Service> type) {
        Intent intent = new Intent(this, type);
        // create() runs the service's onCreate once; the same object serves every bind for this
        // intent.
        Service service = Robolectric.buildService(type, intent).create().get();
        hosted.add(service);
        // From now on, binding with an equal intent hands back this service's onBind result under
        // this component name.
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(this, type),
                service.onBind(intent));
    }
}
