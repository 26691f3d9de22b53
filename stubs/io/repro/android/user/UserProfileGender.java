// Stand-in for the Repro SDK's io.repro.android.user.UserProfileGender (the Repro SDK is not
// served); the values the app sets.
package io.repro.android.user;

public enum UserProfileGender {
    MALE,
    FEMALE,
    OTHER
}
