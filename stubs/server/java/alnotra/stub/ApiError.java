// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

/**
 * An error the server answers with the app's error object: HTTP 200 with
 * {"error": {"id": id, "message": message}}, which NetworkHelper.createPostRequest hands to
 * callback.error(id, message). The ids are those of the app's Network/NetworkError.Id.
 */
public class ApiError extends RuntimeException {

    // Network/NetworkError.Id values the stand-in answers with
    public static final String INVALID_API_TOKEN = "invalid_api_token";
    public static final String NOT_SIGN_IN = "users_api_token_is_required";
    public static final String EMAIL_AND_PASSWORD_IS_INCORRECT = "email_and_password_is_incorrect";
    public static final String USER_VALIDATION_ERROR = "user_validation_error";
    public static final String NEXMO_ERROR = "nexmo_error";
    public static final String THIS_NUMBER_IS_ALREADY_IN_USE = "this_number_is_already_in_use";

    public final String id;

    public ApiError(String id, String message) {
        super(message);
        this.id = id;
    }
}
