// Stand-in for the Studyplus SDK's StudyplusApi (the Studyplus SDK is not served). A plain
// stand-in: it posts nothing; it logs the record it is given with the stored access token.
package jp.studyplus.android.sdk.service.api;

import android.content.Context;
import android.util.Log;

import jp.studyplus.android.sdk.service.auth.AccessTokenNotFound;
import jp.studyplus.android.sdk.service.auth.CertificationStore;
import jp.studyplus.android.sdk.service.studyrecord.StudyRecordPostRequest;

import org.json.JSONException;

public class StudyplusApi {
    private final Context mContext;

    private StudyplusApi(Context context) {
        mContext = context.getApplicationContext();
    }

    public static StudyplusApi getClient(Context context) {
        return new StudyplusApi(context);
    }

    public void send(StudyRecordPostRequest request) {
        try {
            CertificationStore.create(mContext).getDefault();
            Log.d("StudyplusApi", "study record " + request.toJson());
        } catch (AccessTokenNotFound e) {
            Log.w("StudyplusApi", "not sent: " + e.getMessage());
        } catch (JSONException e) {
            Log.w("StudyplusApi", "not sent: " + e.getMessage());
        }
    }
}
