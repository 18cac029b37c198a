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

/**
 * The host's part that Robolectric leaves out: Android creates a bound service and hands its binder to the
 * caller, starts the manifest's lifecycle provider, and a device has Google Play services installed. Robolectric creates this MainApp (robolectric.properties).
 */
public class HostApp extends MainApp {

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
        super.onCreate();
    }

    private void host(Class<? extends Service> type) {
        Intent intent = new Intent(this, type);
        Service service = Robolectric.buildService(type, intent).create().get();
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(this, type),
                service.onBind(intent));
    }
}
