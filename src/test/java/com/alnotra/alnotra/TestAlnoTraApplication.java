package com.alnotra.alnotra;

import android.Manifest;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The app's Application under Robolectric, which picks this class by its name. Robolectric
 * creates no content providers, so this does the host's part a device does before the
 * application's onCreate: it creates the providers the manifest declares (Firebase's init,
 * Picasso's, the file provider...), and grants the install-time permission that the app's target
 * (below API 31) has BluetoothAdapter check, BLUETOOTH, which the manifest asks for.
 */
public class TestAlnoTraApplication extends AlnoTraApplication {
    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        try {
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.BLUETOOTH);
        super.onCreate();
    }
}
