// Stand-in for the Studyplus SDK's AccessTokenNotFound (the Studyplus SDK is not served): thrown
// when no Studyplus access token is stored.
package jp.studyplus.android.sdk.service.auth;

public class AccessTokenNotFound extends Exception {
    public AccessTokenNotFound() {
        super("no Studyplus access token");
    }
}
