// Stand-in for Google's App Indexing API (com.google.android.gms.appindexing.AppIndex), which no
// registry serves. API plugs into the real GoogleApiClient of play-services-base: its client
// connects at once, as it needs no Google service on the device. AppIndexApi logs the actions
// it is given; it reports nothing to any index. Only the members the app calls.
package com.google.android.gms.appindexing;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

public final class AppIndex {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("AppIndex.API",
            new Api.AbstractClientBuilder<IndexClient, Api.ApiOptions.NoOptions>() {
                @Override
                public IndexClient buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, ConnectionCallbacks callbacks,
                        OnConnectionFailedListener failedListener) {
                    return new IndexClient(looper, callbacks);
                }
            }, new Api.ClientKey<IndexClient>());

    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }

    public static final class AppIndexApi {
        private AppIndexApi() {
        }

        public void start(GoogleApiClient client, Action action) {
            // Returns nothing, while the real start gives a PendingResult<Status>; an unconnected
            // client is only noted in the log, not refused.
            Log.d("AppIndex", "start " + action + (client.isConnected() ? "" : " (client not connected)"));
        }

        public void end(GoogleApiClient client, Action action) {
            // Returns nothing, unlike the real end, which gives a PendingResult<Status>.
            Log.d("AppIndex", "end " + action);
        }
    }

    /** The client that GoogleApiClient connects for API. */
    static final class IndexClient implements Api.Client {
        private final Handler mHandler;
        private final ConnectionCallbacks mCallbacks;
        private volatile boolean mConnected;

        IndexClient(Looper looper, ConnectionCallbacks callbacks) {
            mHandler = new Handler(looper);
            mCallbacks = callbacks;
        }

        /** Reports the connection on the GoogleApiClient's thread, as a bound service would. */
        @Override public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks progress) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mConnected = true;
                    progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                    mCallbacks.onConnected(null);
                }
            });
        }
        @Override public void disconnect() { mConnected = false; }
        @Override public void disconnect(String reason) { mConnected = false; }
        @Override public boolean isConnected() { return mConnected; }
        @Override public boolean isConnecting() { return false; }
        @Override public int getMinApkVersion() { return 0; }
        @Override public android.content.Intent getSignInIntent() { return null; }
        @Override public IBinder getServiceBrokerBinder() { return null; }
        @Override public String getEndpointPackageName() { return null; }
        @Override public String getLastDisconnectMessage() { return null; }
        @Override public Set<Scope> getScopesForConnectionlessNonSignIn() { return Collections.emptySet(); }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        @Override public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) { }
        @Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { callbacks.onSignOutComplete(); }
        @Override public boolean providesSignIn() { return false; }
        @Override public boolean requiresAccount() { return false; }
        @Override public boolean requiresGooglePlayServices() { return false; }
        @Override public boolean requiresSignIn() { return false; }
        @Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
        @Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
    }
}
