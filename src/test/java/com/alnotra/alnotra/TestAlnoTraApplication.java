package com.alnotra.alnotra;

import com.google.firebase.FirebaseApp;

/**
 * The app's Application under Robolectric, which picks this class by its name. Robolectric
 * creates no content providers, so the FirebaseInitProvider of the manifest never runs; this
 * makes the init it would make, as Firebase documents for such a case, before the app's own
 * onCreate calls Crashlytics.
 */
public class TestAlnoTraApplication extends AlnoTraApplication {
    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
