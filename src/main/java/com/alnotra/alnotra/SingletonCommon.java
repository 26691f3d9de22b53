/*
 * Runs the student side of a live lesson. It keeps one Socket.IO connection to the lesson server,
 * a peer-to-peer media call with the teacher, and a shared audio player. Server messages arrive on
 * "room.generalCommand" and go to onGeneralCommand, which starts the room handshake, the peer
 * setup, chat, camera, volume and audio actions, or a disconnection. Nearly all state is static
 * and shared by the socket listeners, peer callbacks, main-thread runnables and UI callers. The
 * peer lifecycle depends on a fixed order of calls: initializePeer tears down any existing media
 * or peer first, and peerEnd then decides, from peerCloseType, whether to build a new peer or
 * finish the lesson.
 */
package com.alnotra.alnotra;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.webkit.URLUtil;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonActivity;

import com.alnotra.alnotra.DataManager.LessonDataManager;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.VolumeDialogFragment;
import com.alnotra.alnotra.Handler.LessonChatHandler;
import com.alnotra.alnotra.Handler.LessonTimeoutHandler;
import com.alnotra.alnotra.Handler.LessonVideoHandler;
import com.alnotra.alnotra.Handler.LessonVolumeHandler;
import com.alnotra.alnotra.Model.AiSpeechData;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.JsonUtils;

import io.skyway.Peer.AnswerOption;
import io.skyway.Peer.Browser.Canvas;
import io.skyway.Peer.Browser.MediaConstraints;
import io.skyway.Peer.Browser.MediaStream;
import io.skyway.Peer.Browser.Navigator;
import io.skyway.Peer.MediaConnection;
import io.skyway.Peer.OnCallback;
import io.skyway.Peer.Peer;
import io.skyway.Peer.PeerCredential;
import io.skyway.Peer.PeerError;
import io.skyway.Peer.PeerOption;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SingletonCommon {

    /**
     * Set while a delayed teacher-disconnected dialog is pending, so repeated disconnect messages
     * queue only one 40-second runnable.
     */
    private boolean misDialogThreadWaiting;

    /**
     * Called by gotoStartLesson when a "startLesson" command arrives before the teacher connection
     * flag is set. It must be registered before that command can arrive, because the call is not
     * null-checked.
     */
    private LessonStartCallback mLessonStartCallback;

    /**
     * Receives speech and recognition results from the socket. The "sendChat" (chivox),
     * "speechToTextRecording" and "chivoxRecording" branches call it without a null check.
     */
    private LessonActivityCallback mLessonActivityCallback;

    /**
     * Player mode for "playSound" commands: every command is treated as play, and no status is
     * sent back to the server.
     */
    public static final int OLD_PLAYER = 111;

    /**
     * Player mode for "secondPlaySound" commands: the command carries a button_type, and
     * sendAudioCondition reports each state change back to the server.
     */
    public static final int NEW_PLAYER = 222;

    //0: default
    public static final int DISCONNECTION_PATTERN_DEFAULT = 0;

    //1: finish lesson
    public static final int DISCONNECTION_PATTERN_FINISH = 1;

    //2: teacher exit
    public static final int DISCONNECTION_PATTERN_TEACHER_EXIT = 2;

    //3: teacher timeout
    public static final int DISCONNECTION_PATTERN_TEACHER_TIMEOUT = 3;

    //4: student exit
    public static final int DISCONNECTION_PATTERN_STUDENT_EXIT = 4;

    //5: student timeout
    public static final int DISCONNECTION_PATTERN_STUDENT_TIMEOUT = 5;

    /**
     * Set by the "studentForceLessonDisconnection" command. In peerEnd this pattern shows the
     * finished screen, resets values and closes the socket.
     */
    public static final int DISCONNECTION_PATTERN_FORCE_TERMINATION = 6;

    /**
     * Set by the "studentForceReconnect" command. peerEnd has no dedicated case for it, so it
     * takes the default branch and shows the finished screen.
     */
    public static final int DISCONNECTION_PATTERN_FORCE_RECONNECT = 7;

    //8: teacher disconnected
    public static final int DISCONNECTION_PATTERN_TEACHER_DISCONNECT = 8;

    /**
     * Passed where an AudioManager stream type is expected. It is the target stream for converted
     * Bluetooth volume and, outside a lesson, the player's own stream.
     */
    public static final int AUDIO_MODE_BLUETOOTH = 6;

    /**
     * The mode of the most recent processAudioData call. sendAudioCondition reads it to decide
     * whether a status goes to the server at all.
     */
    public static int mPlayerType;

    /**
     * Used for system services, resources and the player's data source. finishLesson sets it to
     * null, so setContext must be called again before audio, volume or chat-text methods run in a
     * new session.
     */
    public static Context context;

    /**
     * The current screen. Several flows act only when it is a LessonActivity (or a CustomActivity
     * for finishLesson), and UI work is posted through its runOnUiThread.
     */
    public static Activity activity;

    /**
     * Renderer for the student's own camera stream (_msLocal). Set with otherCanvas through
     * setCanvas; video methods do nothing while either canvas is null.
     */
    private static Canvas localCanvas;

    /**
     * Renderer for the teacher's stream (_msRemote).
     */
    private static Canvas otherCanvas;

    static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Tells peerEnd what to do once the peer is torn down: "refresh" builds a new peer,
     * "disconnection" finishes the lesson, and an empty value only re-enables the reconnect
     * control.
     */
    private static String peerCloseType = "";
    public static boolean isLessonChatFragment = false;
    /**
     * True from the start of initializePeer until the media STREAM callback arrives. It stops a
     * second initialization from starting while one is in flight.
     */
    public static boolean isPeerProcess = false;
    public static String peerID;
    public static Peer _peer;
    private static MediaConnection _media;
    public static MediaStream _msLocal;
    public static MediaStream _msRemote;
    /**
     * Three states. null means no peer attempt is current (the initial value, and also set after
     * errors and by peerEnd). false means an attempt has been made. initializePeer and
     * pauseConnection branch on each state.
     */
    public static Boolean isPeerActive;
    /**
     * Outgoing chat envelope. It holds a reference to paramsInfo, so later writes to paramsInfo
     * show up in conf; it is cloned before being emitted.
     */
    public static JSONObject conf = new JSONObject();
    public static JSONObject sendMessage = new JSONObject();
    public static JSONObject paramsInfo = new JSONObject();
    public static JSONObject selectedBook = new JSONObject();
    public static JSONObject callanProgress = new JSONObject();
    /**
     * Set elsewhere when the lesson starts. sendSelectedTextBookMessage reads it to pick the
     * message type and to add the start-of-lesson lines once, then clears it.
     */
    public static boolean startLesson = false;
    public static boolean isCallan = false;
    public static boolean isTextToSpeechProcessing = false;
    /**
     * Highest remaining-time notice already shown. lessonNotice only posts a notice whose counter
     * is greater than the last one, and peerEnd resets this to 0 on disconnection.
     */
    public static int noticeCounter = 0;
    public static JSONObject textbook = new JSONObject();
    public static JSONObject textBookData = new JSONObject();
    public static JSONObject oldTextBookData = new JSONObject();
    public static JSONObject myBook = new JSONObject();

    /**
     * Not read or written by any method in this class.
     */
    public static int connectId = 0;

    /**
     * Set by peerConnect and cleared by resetValue. initializePeer refuses to start without it,
     * and gotoStartLesson uses it to choose between reconnecting the peer and opening the lesson
     * screen.
     */
    public static boolean teacherConnected = false;
    public static int teachersID;
    public static boolean _bCalling = false;
    public static boolean startTimer = false;
    public static boolean lessonStartedStopAuto = false;
    public static boolean lessonHideapp = false;
    public static boolean startLessonTimer = false;
    public static long firstRemainingTime = 0;
    public static String stud_image;
    /**
     * Student identity and session payload, filled by establishConnection and sent as a clone with
     * most room commands. initiateCall, selectedTextbook and studentSelectedSideMenuTextbook write
     * into it directly, so their keys stay in every later message.
     */
    public static final JSONObject connectConfig = new JSONObject();
    /**
     * Becomes true once connectToServer starts the socket and false after clearConnection.
     * onConnect closes any socket that connects while this is false, and onConnectError uses it to
     * choose between starting the student timeout and dismissing a dialog.
     */
    private static boolean isSocketConnect;
    /**
     * Set after a connect error, so the next successful connect fetches server info again before
     * the peer is rebuilt.
     */
    private static boolean forceUpdateServerInfo;
    /**
     * Supplies peer options (service key or self-hosted mode, credentials, peer id) and answer
     * bandwidths. initializePeer reads it without a null check, so it must be set before the
     * delayed peer build runs.
     */
    private static JSONObject serverInfo;
    private static int sOnAirId;
    private static int sStudentLessonCount;
    /**
     * Last command name received from the room. peerEnd sends it back to the server when it is one
     * of the two lesson-disconnect commands.
     */
    private static String generalCommand = "";

    //variables for socketio-client
    public static String chatHash = "";
    public static String usersApiToken = "";
    public static String result = null;
    /**
     * Starts true, so no peer is built before the first socket connect. onConnect clears it and
     * onConnectError sets it again; destroyPeer also skips its final destroy while it is set.
     */
    public static boolean dontInitiatePeer = true;

    //for land & port
    public static boolean isLessonVideoVisible = false;
    public static int lessonVideoOrientation = 0;
    public static int newOrientation = 0;
    public static boolean isForegroundMode = false;

    //volume
    public static int savedVolume = 3;

    //audio play
    public static boolean repeatAudioTracker = false;
    /**
     * URL of the clip loaded in the player, or null. A play command for the same URL resumes
     * instead of reloading, and every stop, error or completion path clears it.
     */
    private static String mCurrentPlayUrl;
    /**
     * The single player for all lesson audio. Every path reuses it by calling stop and reset
     * before loading a new source, and never replaces the instance.
     */
    public static MediaPlayer mp = new MediaPlayer();

    //audio manager
    public static AudioManager mAudioManager;

    //volume dialog fragment
    private static VolumeDialogFragment sVdf;

    /**
     * Set while a camera refresh is queued on the UI thread. Both toggle methods ignore requests
     * until it clears, so a toggle that arrives during a refresh is dropped.
     */
    public static boolean mIsRefreshingCamera = false;

    public static NetworkHelper sNetworkHelper;

    /**
     * Audio mode to restore in resetAudioManager; it starts at 0 until setPrevAudioMode stores the
     * mode in use before the lesson.
     */
    public static int mPrevAudioMode = 0;

    /**
     * Raised by a teacher sudden-disconnect message and cleared by
     * dismissTeacherDisconnectedDialog. The delayed dialog runnable shows the dialog only if it is
     * still set after 40 seconds, and "teacherTimedOut" is ignored while it is set.
     */
    public boolean mHasReceiveTeacherSuddenDisconnect = false;
    //###variables for socketio-client

    private static SingletonCommon ourInstance = new SingletonCommon();

    /**
     * The constructor is private, so getInstance returns the only instance; it holds the callback
     * fields and the command listener, while everything else is static.
     */
    private SingletonCommon() {}

    public static SingletonCommon getInstance() {
        return ourInstance;
    }

    /**
     * Implemented by the screen that waits for a lesson to start; it opens the lesson screen.
     */
    public interface LessonStartCallback {
        void goToLessonActivity();
    }

    /**
     * Implemented by the lesson screen, which receives speech-recognition results and indicator
     * updates from socket commands.
     */
    public interface LessonActivityCallback {
        void hideTextToSpeechIndicators();
        void goToChatInterface(String convertedText, boolean buttonType, boolean processRecognize, boolean isChivox);
    }

    /**
     * Handler objects are built when the class loads, from whatever activity is set at that
     * moment, and are shared by every later session.
     */
    public static final LessonVideoHandler lVideoHandler
            = new LessonVideoHandler(SingletonCommon.activity);
    public static final LessonChatHandler lChatHandler
            = new LessonChatHandler(SingletonCommon.activity);
    private static final LessonTimeoutHandler lTimeoutHandler
            = new LessonTimeoutHandler(SingletonCommon.activity);
    public static final LessonVolumeHandler lVolumeHandler
            = new LessonVolumeHandler(SingletonCommon.activity);

    /**
     * Only logs each reconnection attempt made by the socket client.
     */
    private static Emitter.Listener onReconnectAttempt = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            Log.d("[SOCKET]", "OnReconnect Attempt");
        }
    };

    /**
     * Runs on any failed connection or reconnection. It clears the media and peer, and marks the
     * session so the next successful connect rebuilds the peer with fresh server info.
     */
    private static Emitter.Listener onConnectError = new Emitter.Listener() {

        @Override
        public void call(Object... args) {

            Log.d("[SOCKET]", "OnConnect: ERROR");
            System.out.println(args[0]);

            //clear media and peer after socket reconnect fail
            forceUpdateServerInfo = true;
            // Stops initializePeer from building a peer while the socket is down, and makes
            // destroyPeer skip its final destroy during this teardown.
            dontInitiatePeer = true;
            SingletonCommon.getInstance().destroyMedia();

            // While a session is active, a lost connection starts the student-disconnect timeout
            // and leaves foreground mode. Otherwise the waiting dialog is dismissed, but only if
            // the teacher has not yet connected.
            if(isSocketConnect) {
                lTimeoutHandler.startDCStudentTimeout(activity);
                isForegroundMode = false;
            } else {
                if(!teacherConnected) {
                    LessonDataManager.getInstance().dismissDialog();
                }
            }
        }
    };

    /**
     * Runs on every successful connect and reconnect; it is the entry to the room handshake.
     */
    private static Emitter.Listener onConnect = new Emitter.Listener() {

        @Override
        public void call(Object... args) {

            // A connect that lands after clearConnection (isSocketConnect false) is refused by
            // closing the socket.
            if(!isSocketConnect) {
                Log.d("[SOCKET]", "OnConnect: false");
                closeSocket();
                return;
            }

            // Permits peer setup again and ends timeout pattern 5, which onConnectError starts
            // through startDCStudentTimeout.
            dontInitiatePeer = false;
            lTimeoutHandler.endTimeout(5);

            isForegroundMode = true;

            Log.d("[SOCKET]", "OnConnect: True");

            // After an earlier connect error, server info is fetched again and the peer rebuilt
            // before the user check. The user check runs whether or not the request succeeds.
            if(forceUpdateServerInfo) {
                forceUpdateServerInfo = false;
                sNetworkHelper = new NetworkHelper(context);
                sNetworkHelper.requestServerInfo(new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject serverInfo) {
                        setServerInfo(serverInfo);
                        initializePeer();
                        checkFetchedUser();
                    }

                    @Override
                    public void error(String message, String title) {
                        checkFetchedUser();
                    }
                });
            } else {
                checkFetchedUser();
            }
        }
    };

    /**
     * Diagnostic handler: it logs the server's test payload and replies on the "Testing" event.
     */
    private static Emitter.Listener onTesting = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            JSONObject data = (JSONObject) args[0];
            Log.d("Result:","Connected From the Server");
            System.out.println(data);
            ioSocket.emit("Testing", "Connected From Android");
        }
    };

    /**
     * Runs when a clip finishes. It restores teacher audio and the output routing that playAudio
     * changed, and reports status 5 to the server.
     */
    private static MediaPlayer.OnCompletionListener onCompletionListener
            = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Bluetooth output uses the voice-call stream, and wired or speaker output uses the
            // music stream, the same choice that playAudio makes.
            int streamType;
            if(SingletonCommon.isBluetoothHeadsetConnected()) {
                streamType = AudioManager.STREAM_VOICE_CALL;
            } else {
                streamType = AudioManager.STREAM_MUSIC;
            }

            // The current flags are captured first and then written back, so the teacher audio
            // state is re-applied to the video handler and the remote track.
            boolean prevOwnAudioValue = LessonVideoHandler.ownAudio;
            int streamVolume = mAudioManager.getStreamVolume(streamType);

            if(mAudioManager != null){
                mp.reset();

                if(lVideoHandler != null) {
                    LessonVideoHandler.ownAudio = prevOwnAudioValue;
                    lVideoHandler.setTeacherAudioEnabled(LessonVideoHandler.ownAudio);
                    // When teacher audio is on and no Bluetooth device is connected, the server is
                    // asked to set the "own" volume back to the current stream level; playAudio
                    // had set it to 0.
                    if(!isBluetoothHeadsetConnected() && LessonVideoHandler.ownAudio){
                        changeVolumeRequest("own", streamVolume);
                    }
                    setPlayingAudio(false);
                    if(_msRemote != null) {
                        _msRemote.setEnableAudioTrack(0, LessonVideoHandler.ownAudio);
                    }
                }

                // Restores routing: a wired headset gets the stream's maximum volume with the
                // earpiece path, Bluetooth gets the music volume scaled onto the Bluetooth stream,
                // and the speaker keeps the current level.
                if (mAudioManager.isWiredHeadsetOn()) {
                    setVolume(streamType,
                            mAudioManager.getStreamMaxVolume(streamType), 100);
                    mAudioManager.setSpeakerphoneOn(false);
                } else if(isBluetoothHeadsetConnected()) {
                    setConvertedAudioVolume(streamType, AUDIO_MODE_BLUETOOTH, 0);
                    mAudioManager.setSpeakerphoneOn(false);
                } else {
                    setVolume(streamType, streamVolume, 0);
                }

                // Clearing the URL makes the next play of the same clip reload it instead of
                // resuming.
                mCurrentPlayUrl = null;
                repeatAudioTracker = false;
                // Sets teacher volume level 50, which speakerVolume maps to control 3 and which
                // also turns teacher audio on, then reports status 5 for a NEW_PLAYER clip.
                SingletonCommon.changeMediaVolume("other", 50);
                SingletonCommon.sendAudioCondition(5);
            }
        }
    };

    /**
     * On a playback error the player is reset and the URL cleared, so the next play reloads.
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener.
     */
    private static MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int errorCode, int extra) {
            Log.d("secondPlaySound error", errorCode+"");
            // Error code -38 is skipped without a report; every other code reports status 4 when
            // the clip came from the NEW_PLAYER path.
            if(errorCode == -38) {

            } else {
                sendAudioCondition(4);
            }
            mp.reset();
            mCurrentPlayUrl = null;
            mp.setOnErrorListener(onErrorListener);
            mp.setOnCompletionListener(onCompletionListener);
            return true;
        }
    };

    /**
     * Dispatches each "room.generalCommand" message by its command name. Each message must carry a
     * "content" object, or the getJSONObject call throws and the whole message is dropped by the
     * outer catch.
     */
    private Emitter.Listener onGeneralCommand = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            JSONObject receivedData = (JSONObject) args[0];
            // The name is saved in the shared field first, so peerEnd can later see which
            // disconnect command caused the teardown.
            getInstance().generalCommand = receivedData.optString("command");
            Log.d("[SOCKET]", "onGeneralCommand: " + getInstance().generalCommand);

            try {
                JSONObject content = receivedData.getJSONObject("content");

                switch (getInstance().generalCommand) {
                    // The room answered the handshake. Any teacher-disconnected dialog is closed,
                    // student settings are sent again, and a peer build is tried; it only proceeds
                    // if the teacher is marked connected.
                    case "roomConnected":
                        dismissTeacherDisconnectedDialog();
                        studentConnectToRoom();
                        initializePeer();
                        break;
                    // Sets volume control 3, then either reconnects the peer if it is missing or
                    // opens the lesson screen if the teacher is not yet connected.
                    case "startLesson":
                        onGoingLesson();
                        getInstance().gotoStartLesson();
                        dismissTeacherDisconnectedDialog();
                        break;
                    // The "params.info.memberType" field selects one of three payload forms. Any
                    // other member type is ignored.
                    case "sendChat":
                        content = receivedData.getJSONObject("content");
                        JSONObject params = content.getJSONObject("params");
                        JSONObject info = params.getJSONObject("info");
                        String memberType = info.getString("memberType");
                        if (memberType.equals("teacher")) {
                            result = params.getString("message");
                            DebugLog.d("ChatData: " + result);
                            String decodedMessage = null;
                            try {
                                // A teacher message can be plain text or a JSON object. For an
                                // object, only its "jpn" field is used, and that field is
                                // URL-decoded.
                                Object json = new JSONTokener(result).nextValue();

                                // Plain-text messages are shown exactly as received.
                                if (json instanceof JSONObject) {
                                    JSONObject obj = new JSONObject(result);
                                    result = obj.getString("jpn");
                                    decodedMessage = URLDecoder.decode(result, "UTF-8");
                                }
                            } catch (JSONException e) {
                                DebugLog.w("failure: can't create JSONTokener object.");
                            }

                            // When decoding did not run, the raw message (or the "jpn" field) is
                            // shown, so a failed parse still shows text.
                            String chatMessage = decodedMessage == null ? result : decodedMessage;

                            Teacher teacher = LessonDataManager.getInstance().getTeacher();
                            lChatHandler.addChatMessage(chatMessage,
                                    params, teacher.getIconImageUrl(), 2);
                        } else if (memberType.equals("teacher_file")) {
                            // File messages carry a JSON object with a "file" array of
                            // host-and-path strings. Each entry becomes a separate chat item of
                            // type 6.
                            String fileMessage = params.getString("message");
                            JSONObject object = new JSONObject(fileMessage);
                            JSONArray jsonArray = object.getJSONArray("file");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String item = jsonArray.getString(i);
                                result = "https://" + item;
                                result = URLDecoder.decode(result, "UTF-8");
                                Teacher teacher = LessonDataManager.getInstance().getTeacher();
                                lChatHandler.addChatMessage(result,
                                        params, teacher.getIconImageUrl(), 6);
                            }
                        } else if (memberType.equals("chivox")) {
                            // The AI speech result is sent to the lesson screen with the
                            // recognition flags false and the AI speech flag set.
                            String receivedMessage = params.getString("message");
                            mLessonActivityCallback.goToChatInterface(receivedMessage,false, false, true);
                        }

                        break;
                    case "toggleCamera":
                        // Only the flat form, with "enable" and "type" at the top of content, is
                        // handled; a content object that has "params" is ignored.
                        if (!content.has("params")) {
                            Integer enable = content.optInt("enable");
                            String type = content.optString("type");
                            Log.d("[SOCKET][TOGGLECAMERA]", "type: " + type + "," + enable.equals(1));

                            // The server's type is named from its own side, so "own" changes the
                            // student's camera state and "others" the teacher's. The "others"
                            // argument in these calls makes the methods skip sending a
                            // toggleCamera message back.
                            switch (type) {
                                case "own":
                                    toggleMyCamera("others", enable.equals(1));
                                    break;
                                case "others":
                                    toggleOtherCamera("others", enable.equals(1));
                                    break;
                                default:
                                    Log.e("[SOCKET][TOGGLECAMERA]", "type : " + type + " is unknown");
                            }
                        }
                        break;
                    case "changeVolume":
                        // Cleared before the volume is applied; LessonVideoHandler reads this
                        // flag.
                        LessonVideoHandler.toggleListener = false;
                        changeMediaVolume(receivedData.getJSONObject("content"));
                        break;
                    // The teacher asked for a fresh peer. The disconnected dialog is closed, and
                    // resetPeer rebuilds the peer unless a reconnect is already under way.
                    case "refreshPeerJS":
                        dismissTeacherDisconnectedDialog();
                        resetPeer();
                        break;
                    // Starts a full teardown with the force-termination pattern; the clip in the
                    // same content is then handled by the playSound branch.
                    case "studentForceLessonDisconnection":
                        Log.d("[SOCKET]", "DISCONNECTION_PATTERN_FORCE_RECONNECT");
                        clearConnection(DISCONNECTION_PATTERN_FORCE_TERMINATION);
                        // falls through to playSound
                    case "playSound":
                        // An OLD_PLAYER clip is always played, because processAudioData uses
                        // button type 1 for this player.
                        content = receivedData.getJSONObject("content");
                        Log.d("[SOCKET]", "playSound: " + content.toString());
                        processAudioData(content,SingletonCommon.OLD_PLAYER);
                        break;
                    // A NEW_PLAYER clip carries a button_type (0 stop, 1 play, 2 pause, 3 replay)
                    // that controlAudio acts on.
                    case "secondPlaySound":
                        JSONObject contentTwo = receivedData.getJSONObject("content");
                        Log.d("[SOCKET]", "secondPlaySound: " + contentTwo.toString());
                        processAudioData(contentTwo,SingletonCommon.NEW_PLAYER);
                        break;
                    // Each of these commands starts a teardown with its own pattern; peerEnd
                    // chooses the screen that follows from the pattern.
                    case "lessonDisconnect":
                        clearConnection(DISCONNECTION_PATTERN_FINISH);
                        break;
                    case "teacherLessonDisconnectOthers":
                        clearConnection(DISCONNECTION_PATTERN_TEACHER_EXIT);
                        break;
                    case "studentForceReconnect":
                        Log.d("[SOCKET]", "Proceed clear connection testing");
                        clearConnection(DISCONNECTION_PATTERN_FORCE_RECONNECT);
                        break;
                    // Both commands wait 40 seconds before showing the teacher-disconnected
                    // dialog. It is shown only on a live LessonActivity and only when the lesson
                    // is not a normal lesson.
                    case "teacherSuddenDisconnect":
                    case "teacherLessonDisconnect":
                        // Set before any check, so a later "teacherTimedOut" is ignored even when
                        // no dialog gets scheduled.
                        mHasReceiveTeacherSuddenDisconnect = true;
                        if(activity instanceof LessonActivity){
                            if (!activity.isDestroyed()) {
                                if(!LessonDataManager.getInstance().isNormalLesson()) {
                                    // At most one runnable is pending at a time; duplicate
                                    // messages during the wait only refresh the flag.
                                    if(!misDialogThreadWaiting) {
                                        misDialogThreadWaiting = true;
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                misDialogThreadWaiting = false;
                                                // A reconnect in the meantime (roomConnected,
                                                // startLesson or refreshPeerJS) clears the flag
                                                // through dismissTeacherDisconnectedDialog, so the
                                                // dialog is skipped.
                                                if (mHasReceiveTeacherSuddenDisconnect) {
                                                    LessonVideoHandler.disconnectionPattern = DISCONNECTION_PATTERN_TEACHER_DISCONNECT;
                                                    if (activity instanceof LessonActivity) {
                                                        ((LessonActivity) activity).showTeacherDisconnectedDialog();
                                                    }
                                                }
                                            }
                                        }, 40000);
                                    }
                                }
                            }
                        }
                        break;
                    // The teacher timeout ends the lesson only in a normal lesson, and only when
                    // no sudden-disconnect state is active, so the dialog flow and the timeout
                    // never both act.
                    case "teacherTimedOut":
                        // Once the teacher-disconnect dialog pattern is set, the timeout is
                        // ignored.
                        if(LessonVideoHandler.disconnectionPattern != DISCONNECTION_PATTERN_TEACHER_DISCONNECT){
                            if(!mHasReceiveTeacherSuddenDisconnect) {
                                if(LessonDataManager.getInstance().isNormalLesson()) {
                                    clearConnection(DISCONNECTION_PATTERN_TEACHER_TIMEOUT);
                                }
                            }
                        }
                        break;
                    // Speech-to-text results go to the lesson screen. A text containing "Error :"
                    // is cut down to the error part first.
                    case "speechToTextRecording":
                        ArrayList<String> listItems = new ArrayList<String>();
                        boolean btnType = content.optBoolean("btnType");
                        boolean processRecognize = content.optBoolean("processRecognize");
                        String speechText = content.optString("speechText");

                        // The text is split on commas; each error branch below assumes that enough
                        // comma and colon pieces exist, and any missing piece throws and drops the
                        // message.
                        ArrayList<String> speechTextArray = new ArrayList<>(Arrays.asList(speechText.split(",")));

                        if (speechText.contains("Error :")) {
                            // In Japanese, the first comma piece is split on a colon with optional
                            // whitespace before it. For example, "Error : timeout,x" becomes "
                            // timeout".
                            if (AlnoTraApplication.getLanguage().equals("ja")) {
                                ArrayList<String> items = new ArrayList<>(Arrays.asList(speechTextArray.get(0).split("\\s*:")));
                                speechText = items.get(1);
                            } else {
                                // In other languages, the second comma piece is used: its pieces 1
                                // and 2 are joined with a colon and every "}" is removed. For
                                // example, "{a, m: Error : bad}" becomes " Error: bad".
                                ArrayList<String> items = new ArrayList<>(Arrays.asList(speechTextArray.get(1).split("\\s*:")));
                                speechText = items.get(1) + ":" + items.get(2);
                                speechText = speechText.replaceAll("\\}", "");
                            }
                        }

                        mLessonActivityCallback.goToChatInterface(speechText, btnType, processRecognize, false);
                        break;
                    // A recording state change with no text; the lesson screen gets null and the
                    // AI speech flag set.
                    case "chivoxRecording":
                        boolean button_type = content.optBoolean("btnType");
                        boolean process_recognize = content.optBoolean("processRecognize");
                        mLessonActivityCallback.goToChatInterface(null, button_type, process_recognize,true);
                        break;
                    // The content is only logged, and the speech button is enabled again when a
                    // lesson is running.
                    case "chivoxAction":
                        Log.d("chivoxAction", content.toString() + "");
                        makeAiSpeechButtonEnable();
                        break;
                    // Both chart commands pass content to the LessonActivity on the UI thread, and
                    // only while a lesson is running.
                    case "callanChart":
                        showCallanChart(content);
                        break;
                    case "mouseTrack":
                        mouseTrack(content);
                        break;
                }
            } catch (Exception e) {
                // A malformed or unexpected payload in any branch ends here, so one bad message
                // does not stop later ones.
                e.printStackTrace();
            }
        }
    };

    public static Socket ioSocket;

    /**
     * Builds a new, unconnected client for SOCKET_URL. For an https URL it uses the platform's
     * default SSL context and a hostname check that accepts only SOCKET_HOST.
     */
    private static Socket getSocket() {
        try {
            IO.Options options = new IO.Options();

            String socketUrl = NetworkHelper.SOCKET_URL;

            // A plain http URL keeps the library's default options.
            if(socketUrl.startsWith("https://")) {
                try {
                    IO.setDefaultSSLContext(SSLContext.getDefault());
                    // Connections to any host other than SOCKET_HOST are rejected; for
                    // SOCKET_HOST, the platform's default verifier decides.
                    HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            HostnameVerifier hv =
                                    HttpsURLConnection.getDefaultHostnameVerifier();
                            if (hostname.equals(NetworkHelper.SOCKET_HOST)) {
                                return hv.verify(hostname, session);
                            } else {
                                return false;
                            }
                        }
                    };

                    IO.setDefaultHostnameVerifier(hostnameVerifier);

                    // The same verifier is set both as the global default and on these options, so
                    // every socket built here gets the same check.
                    options.sslContext = SSLContext.getDefault();
                    options.hostnameVerifier = hostnameVerifier;
                    options.secure = true;

                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }

            return IO.socket(socketUrl, options);
        } catch (URISyntaxException e) {
            // A malformed SOCKET_URL cannot be recovered from here, so it stops the caller with an
            // unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Must be called before initializePeer's delayed build, which reads serverInfo without a null
     * check.
     */
    public static void setServerInfo(JSONObject info) {
        serverInfo = info;
    }

    public static void setContext(Context con) {
        context = con;
    }

    /**
     * Also called by screens as they change, since UI posts and instanceof checks always read the
     * latest value.
     */
    public static void setActivity(Activity act) {
        activity = act;
    }

    public void setLessonStartCallback(LessonStartCallback callback) { mLessonStartCallback = callback; }

    public void setLessonActivityCallback(LessonActivityCallback callback) { mLessonActivityCallback = callback; }

    /**
     * The first canvas is the student's own preview, and the second shows the teacher.
     */
    public static void setCanvas(Canvas canvasA, Canvas canvasB) {
        localCanvas = canvasA;
        otherCanvas = canvasB;
    }

    /**
     * Starts a lesson session: it saves the identifiers used by later payloads, builds a new
     * socket, attaches the listeners and connects. The room handshake continues in onConnect.
     */
    public void connectToServer(String userToken, int teacherID,
                                String hash, int onAirID, int studentLesson_count){
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        usersApiToken = userToken;
        chatHash = hash;
        sOnAirId = onAirID;
        sStudentLessonCount = studentLesson_count;
        teachersID = teacherID;

        // Any earlier ioSocket reference is replaced without being closed here; closeSocket is the
        // call that closes it.
        ioSocket = getSocket();
        System.out.println("Socket:");
        System.out.println(ioSocket);

        // Listeners are attached before connect is called, so the first connect event is not
        // missed.
        ioSocket.on("connect", onConnect);
        ioSocket.on("connect_error", onConnectError);
        ioSocket.on("reconnect_attempt", onReconnectAttempt);
        ioSocket.on("room.generalCommand", onGeneralCommand);
        ioSocket.on("testAndroid", onTesting);

        ioSocket.connect();
        // Set after connect returns; onConnect closes the socket when this flag is false.
        isSocketConnect = true;
    }

    /**
     * Closes the socket and clears the reference, so methods that check ioSocket become no-ops
     * until connectToServer runs again.
     */
    public static void closeSocket() {
        if (ioSocket != null) {
            ioSocket.close();
            ioSocket = null;
            Log.d("[SOCKET]", "Closed");
        }
    }

    /**
     * Makes sure the user profile is loaded before the handshake. If it is not loaded, it is
     * fetched first, and establishConnection runs whether the fetch succeeds or not.
     */
    public static void checkFetchedUser() {
        UserDataManager manager = UserDataManager.getInstance();
        if(manager.isFetchedUser()) {
            establishConnection();
        } else {
            // establishConnection returns without sending anything when the user is still missing
            // after the fetch.
            manager.requestFetchUser(sNetworkHelper, new UserDataManager.Callback() {
                @Override
                public void finish(boolean isSuccess) {
                    establishConnection();
                }
            });
        }
    }

    /**
     * Closes the teacher-disconnected dialog if it is showing, then resets the disconnect state. A
     * pending 40-second runnable then finds the flag cleared and does nothing.
     */
    private void dismissTeacherDisconnectedDialog() {
            // The dialog is only dismissed on a live LessonActivity, in a non-normal lesson, and
            // while the disconnect pattern is set.
            if(activity instanceof LessonActivity) {
                if (!activity.isDestroyed()) {
                    if(!LessonDataManager.getInstance().isNormalLesson()) {
                        if(LessonVideoHandler.disconnectionPattern == DISCONNECTION_PATTERN_TEACHER_DISCONNECT) {
                            ((LessonActivity)activity).dismissTeacherDisconnectedDialog();
                        }
                    }
                }
            }
        // Reset on every call, even when no dialog was shown.
        LessonVideoHandler.disconnectionPattern = DISCONNECTION_PATTERN_DEFAULT;
        mHasReceiveTeacherSuddenDisconnect = false;
    }

    /**
     * Wraps any command as {command, content, mode} and emits it on "room.generalCommand". With no
     * socket, the message is silently dropped.
     */
    public static void sendGeneralCommand(String command, JSONObject content, String mode) {
        if(ioSocket == null){
            return;
        }
        try {
            Log.d("[SOCKET][EMIT]", "sendGeneralCommand command -> "
                    + command + ", content -> " + content.toString());
            JSONObject emit = new JSONObject();
            emit.put("command", command);
            emit.put("content", content);
            emit.put("mode", mode);
            ioSocket.emit("room.generalCommand", emit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the player mode and action from a play command. An OLD_PLAYER command always plays,
     * and a NEW_PLAYER command reads "button_type"; a missing field is caught and logged.
     */
    public static void processAudioData(JSONObject content, int pType){
        mPlayerType = pType;
        try {
            int btnType = 1;// default is play audio
            // Only NEW_PLAYER content must carry button_type; for example, content
            // {"button_type":2,"src":"/a.mp3"} pauses.
            if (pType == NEW_PLAYER){
                btnType = content.getInt("button_type");
            }
            // The "src" field is required in both modes.
            controlAudio(btnType,content.getString("src"));

        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Carries out one player action. Play and stop also move the teacher volume so the teacher
     * does not talk over the clip: 0 on play, 50 on stop. Unknown types are ignored.
     */
    private static void controlAudio(int btnType, String defUrl) {

        switch (btnType) {
            // Stopping restores teacher volume 50 and reports status 0.
            case 0 : // stop audio
                try {
                    changeMediaVolume("other", 50);
                    stopAudioPlay();
                    sendAudioCondition(0);
                } catch (Exception e) { e.printStackTrace(); }
                break;
            case 1 : // play audio
                try {
                    // Playing the same URL again resumes from the current position; a new URL
                    // stops and resets the player, mutes the teacher and loads the new source.
                    if(defUrl.equals(mCurrentPlayUrl)) {
                        resumeAudio();
                    } else {
                        mp.stop();
                        mp.reset();
                        changeMediaVolume("other", 0);
                        playAudio(defUrl);
                    }
                    // Status 1 is reported even when resume or loading failed, as long as no
                    // exception was thrown here.
                    sendAudioCondition(1);
                } catch (Exception e) { e.printStackTrace(); }
                break;
            // Pause reports status 2 only if the player was actually playing.
            case 2: // pause audio
                try {
                    pauseAudio();
                } catch (Exception e) { e.printStackTrace(); }
                break;
            // Replay is handled by restartAudio, which reports status 3.
            case 3: // replay audio
                try {
                    restartAudio(defUrl);
                } catch (Exception e) { e.printStackTrace(); }
                break;
            default:
                break;
        }
    }

    /**
     * The URL is marked current before any check, and is cleared if loading throws. Teacher
     * audio is muted while a clip plays, and the completion listener turns it back on.
     */
    public static void playAudio(String theDefUrl){
        // Runs on the caller's thread, and prepare blocks until the source is loaded.
        try {
            // Marks that a clip is loaded, which restartAudio uses to decide between rewinding and
            // reloading.
            repeatAudioTracker = true;
            mCurrentPlayUrl = theDefUrl;

            // The audio manager is looked up again on every play, so context must be set.
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int streamType;
            // Bluetooth output uses the voice-call stream, and otherwise the music stream is used.
            if(isBluetoothHeadsetConnected()) {
                streamType = AudioManager.STREAM_VOICE_CALL;
            } else {
                streamType = AudioManager.STREAM_MUSIC;
            }

            if(mAudioManager == null){
                return;
            }

            // A wired headset gets the stream's maximum volume, without the loudspeaker.
            if(mAudioManager.isWiredHeadsetOn()) {
                setVolume(streamType, mAudioManager.getStreamMaxVolume(streamType),
                        100);
                mAudioManager.setSpeakerphoneOn(false);
            } else if(isBluetoothHeadsetConnected()) {
                // During a lesson, the music volume is scaled onto the Bluetooth stream and the
                // stream type is kept; outside a lesson, the player itself uses the Bluetooth
                // stream type.
                if(LessonDataManager.getInstance().isDuringLesson()) {
                    setConvertedAudioVolume(AudioManager.STREAM_MUSIC,
                            AUDIO_MODE_BLUETOOTH, 0);
                } else {
                    streamType = AUDIO_MODE_BLUETOOTH;
                }
                mAudioManager.setSpeakerphoneOn(false);
            } else {
                // On the speaker, the stream is set to its own current level, so the volume does
                // not change.
                mAudioManager.setStreamVolume(streamType,
                        mAudioManager.getStreamVolume(streamType), 0);
            }

            // Teacher audio is muted for the length of the clip. The server is told "own" volume 0
            // unless Bluetooth is connected, and it is marked that audio is playing, but only once
            // a remote stream exists.
            if(lVideoHandler != null) {
                LessonVideoHandler.ownAudio = false;
                lVideoHandler.setTeacherAudioEnabled(LessonVideoHandler.ownAudio);
                if(_msRemote != null) {
                    _msRemote.setEnableAudioTrack(0, LessonVideoHandler.ownAudio);
                    if(!isBluetoothHeadsetConnected()) {
                        changeVolumeRequest("own", 0);
                    }
                    setPlayingAudio(true);
                }
            }

            // The server base is sent as the Referer; a string that URLUtil does not accept as a
            // URL is treated as a path under SERVER_BASE. For example, "/audio/1.mp3" loads
            // SERVER_BASE plus "/audio/1.mp3".
            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", NetworkHelper.SERVER_BASE);
            mp.setAudioStreamType(streamType);
            mp.setDataSource(context,
                    Uri.parse(URLUtil.isValidUrl(theDefUrl) ? theDefUrl :
                    NetworkHelper.SERVER_BASE + theDefUrl),headers);
            // The stream type must be set before the data source and prepare, so it takes effect
            // for this clip.
            mp.prepare();
            mp.start();

            // Listeners are attached only after a successful start, so a failure before this line
            // leaves them unchanged from earlier clips.
            mp.setOnErrorListener(onErrorListener);
            mp.setOnCompletionListener(onCompletionListener);
        } catch (Exception e){
            // Any failure clears the URL, so the next play command for it loads the clip again
            // instead of resuming.
            mCurrentPlayUrl = null;
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if nothing is playing, so status 2 is never sent for an idle player.
     */
    public static void pauseAudio(){
        if (mp!=null){
            if(mp.isPlaying()){
                mp.pause();
                sendAudioCondition(2);
            }
        }
    }

    /**
     * Starts the clip from the beginning. A clip that is still loaded and playing is rewound in
     * place; every other case is a full reload through playAudio.
     */
    public static void restartAudio(String theDefUrl) {
        if(mp == null) {
            return;
        }
        // repeatAudioTracker is true only between a play and a stop, completion or teardown.
        if(repeatAudioTracker){
            // When the same clip is loaded but paused, it is reloaded, not rewound.
            if(theDefUrl.equals(mCurrentPlayUrl)) {
                if(!mp.isPlaying()) {
                    mp.stop();
                    mp.reset();
                    restartAudioWithMessage(theDefUrl);
                } else {
                    // Pausing before the seek keeps playback from continuing from the old position
                    // while it rewinds.
                    mp.pause();
                    mp.seekTo(0);
                    mp.start();
                    sendAudioCondition(3);
                }
            } else {
                // A different URL replaces the loaded clip.
                mp.stop();
                mp.reset();
                restartAudioWithMessage(theDefUrl);
            }
        } else {
            mp.stop();
            mp.reset();
            restartAudioWithMessage(theDefUrl);
        }
    }

    /**
     * Reports status 3 after the reload, whether or not the reload succeeded.
     */
    private static void restartAudioWithMessage(String theDefUrl) {
        playAudio(theDefUrl);
        sendAudioCondition(3);
    }

    /**
     * Resumes from the current position; used when a play command repeats the loaded URL.
     */
    public static void resumeAudio() {
        if(mp == null) {
            return;
        }
        mp.start();
    }

    /**
     * The dialog whose mute button mirrors teacher audio; changeMediaVolume updates it on the UI
     * thread.
     */
    public void setVolumeDialogFragment(VolumeDialogFragment vdf) {
        sVdf = vdf;
    }

    /**
     * Applies a volume command whose content has "type" and "volume" fields; a missing type
     * becomes an empty string and matches no case.
     */
    public static void changeMediaVolume(JSONObject content) {
        changeMediaVolume(content.optString("type"), content.optInt("volume"));
    }

    /**
     * "own" controls the student's microphone and "other" the teacher's sound. Each also updates
     * the video handler and, for teacher sound, the remote audio track and the mute button.
     */
    public static void changeMediaVolume (String type, int volume) {

        Log.d("logData", type + "-" + volume);

        // Reads context without a null check, so a call after finishLesson fails.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        switch (type) {
            case "own":
                // Only values above 1 keep the microphone on; 0 and 1 both mute it.
                LessonVideoHandler.otherAudio = volume > 1;
                lVideoHandler.setStudentAudioEnabled(LessonVideoHandler.otherAudio);
                audioManager.setMicrophoneMute(!LessonVideoHandler.otherAudio);
                break;
            // Teacher sound maps the 0–100 volume onto handler levels, and any value above 0
            // enables the teacher's audio track.
            case "other":
                lVolumeHandler.setVolumeControl(speakerVolume(volume));
                lVolumeHandler.volumeProgress();
                // For example, volume 50 gives level 3 and audio on, and volume 0 gives level 0
                // and audio off.
                LessonVideoHandler.ownAudio = volume > 0;
                lVideoHandler.setTeacherAudioEnabled(LessonVideoHandler.ownAudio);
                if(_msRemote != null) {
                    _msRemote.setEnableAudioTrack(0, LessonVideoHandler.ownAudio);
                }

                // The dialog is updated on the UI thread, since this can be called from a socket
                // thread.
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(sVdf != null) {
                                sVdf.setMuteButtonChecked(LessonVideoHandler.ownAudio);
                            }
                        }
                    });
                }

                break;

        }
    }

    /**
     * Maps a 0–100 volume onto levels 0–5 by steps of 20. 0 gives 0, 1–20 gives 1, 21–40 gives 2,
     * and 100 gives 5; for example, 50 gives ((50−1)/20)+1 = 3.
     */
    public static int speakerVolume(int a){
        int value;

        if(a == 0) {
            value = 0;
        } else {
            value = (((a - 1) / 20)) + 1;
        }

        return value;
    }

    /**
     * Tells the other side whether a clip is playing, so its view of the teacher audio matches the
     * mute applied during playback.
     */
    public static void setPlayingAudio(Boolean boolValue) {
        JSONObject content = new JSONObject();
        try {
            content.put("value", boolValue);
            content.put("chatHash", SingletonCommon.chatHash);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendGeneralCommand("setPlayingAudio", content, "to");
    }

    /**
     * Reports a player status only for NEW_PLAYER clips: 0 stopped, 1 playing, 2 paused, 3
     * replayed, 4 error, 5 completed.
     */
    public static void sendAudioCondition(int btn_type) {
        if(mPlayerType == NEW_PLAYER){
            JSONObject content = new JSONObject();
            try {
                content.put("button_type", btn_type);
                content.put("chatHash", SingletonCommon.chatHash);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendGeneralCommand("secondPlaySound",content,"to");
        }
    }

    /**
     * Asks the teacher side to start or stop speech recording. Repeat taps within about one second
     * send nothing.
     */
    public static void requestTextToSpeech(boolean isBtnType, boolean isToStudent) {
        JSONObject content = new JSONObject();
        try {
            // The payload always has toStudent set to false; the isToStudent argument is only
            // stored in mSwitchToChat.
            content.put("toStudent", false);
            content.put("btnType", isBtnType);
            content.put("initOnTb", true);
            content.put("chatHash", SingletonCommon.chatHash);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mSwitchToChat = isToStudent;
        // The first call sets the guard and sends; later calls during the guard window only update
        // mSwitchToChat.
        if (!mPreventClick){
            mPreventClick = true;
            sendGeneralCommand("speechToTextRecording", content, "to");
        }

        // Every call, sent or not, schedules a new timer that clears the guard one second later.
        // The guard is therefore cleared one second after the first of these calls, and the later
        // timers clear it again.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                mPreventClick = false;
            }
        }, 1000);
    }

    /**
     * Same flow as requestTextToSpeech with the same one-second guard, but it sends
     * "chivoxRecording" with the reference text from data.
     */
    public static void requestAiSpeech(boolean isBtnType,
                                              boolean isToStudent,
                                       AiSpeechData data) {
        JSONObject content = new JSONObject();
        try {
            content.put("refText", data.getRefText());
            content.put("toStudent", false);
            content.put("btnType", isBtnType);
            content.put("initOnTb", true);
            content.put("chatHash", SingletonCommon.chatHash);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mSwitchToChat = isToStudent;
        if (!mPreventClick){
            mPreventClick = true;
            sendGeneralCommand("chivoxRecording", content, "to");
        }

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                mPreventClick = false;
            }
        }, 1000);
    }

    /**
     * Sends a volume change for one side to the other party; "own" and "other" are named from this
     * device's side.
     */
    public static void changeVolumeRequest(String otherOwn, int volume) {
        JSONObject content = new JSONObject();
        try {
            content.put("type", otherOwn);
            content.put("volume", volume);
            content.put("chatHash", SingletonCommon.chatHash);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendGeneralCommand("changeVolume",content,"to");
    }

    /**
     * Turns the handler's 0–5 level back into a 0–100 scale; for example, level 3 gives 60.
     */
    public static int micVolume(){
        return lVolumeHandler.getVolumeControl() * 20;
    }

    /**
     * Prefix of both the Japanese and the English textbook messages built by textBookInfo.
     */
    public static final String beginningOfChangedTextBookMessage = "The Student choose textbook ";
    public static final String beginningOfChangedTextBookMessageTeacher = "Teacher chose textbook ";
    /**
     * Stores the isToStudent argument from the speech request methods.
     */
    public static boolean mSwitchToChat = true;
    /**
     * Debounce guard shared by both speech request methods, so a tap on one also blocks the other
     * for a second.
     */
    public static boolean mPreventClick = false;

    /**
     * send the selected textbook message to the chat
     */
    public static void sendSelectedTextBookMessage(JSONObject result, String textBookInfo) {
        // Type 0 is used after the lesson has started and type 1 before it.
        int messageType = 1;
        if (startLesson){
            messageType = 0;
        }

        String[] messages = context.getResources().getStringArray(R.array.message_item_title);

        // The server gets a chat message only for a pre-selected textbook that is not Callan; the
        // local chat line is always added.
        TextBook textBook = TextBookDataManager.getInstance().getPreSelectedTextBook();

        if(textBook != null) {
            if (!textBook.isCallan()) {

                try {
                    // conf keeps a reference to paramsInfo, so writing "info" and "message" after
                    // linking them still ends up in the sent clone.
                    conf.put("chatHash", chatHash);
                    conf.put("params", paramsInfo);
                    paramsInfo.put("info", connectConfig);
                    paramsInfo.put("message", result.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A clone is sent, so later changes to the shared objects cannot alter the queued
                // message.
                sendGeneralCommand("sendChat", JsonUtils.clone(conf),"all");

            }
        }

        // Adds the student's own textbook line with the saved icon.
        lChatHandler.addChatMessage(textBookInfo, stud_image, messageType);

        // The start of the lesson is announced once. A Callan book first adds its Q&A and reading
        // progress, then both flags are cleared so the lines are not repeated.
        if (startLesson) {
            if (isCallan) {
                lChatHandler.addChatMessage("[" + context.getString(R.string.callan_progress_qa_text) + "]"
                                + "\n"+ callanProgress.optString("qa")
                                + "\n[" + context.getString(R.string.callan_progress_reading_text) + "]"
                                + "\n"+ callanProgress.optString("read")
                        , "", 0);
                isCallan = false;
            }

            lChatHandler.addChatMessage(context.getString(R.string.lesson_chat_message_start_lesson), "", 0);
            startLesson = false;
        }
    }


    /**
     * Sends a bilingual notice that audio cannot be played, through the same shared chat envelope
     * as textbook messages.
     */
    public static void sendNotPlayAudioMessage(Activity act) {
        try {


            // The two language texts are packed as a JSON string in "message", the same form the
            // sendChat handler parses for teacher messages.
            JSONObject result = new JSONObject();
            result.putOpt("eng", act.getString(R.string.dialog_not_support_audio_teacher));
            result.putOpt("jpn", act.getString(R.string.dialog_not_support_audio_student_message));


            conf.put("chatHash", chatHash);
            conf.put("params", paramsInfo);
            paramsInfo.put("info", connectConfig);
            paramsInfo.put("message", result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendGeneralCommand("sendChat", JsonUtils.clone(conf),"all");
    }

    /**
     * Ends the session on the student side: closes the socket, dismisses the video dialog and
     * returns a CustomActivity to the teacher detail screen. Context is cleared last.
     */
    public static void finishLesson() {
        clearEvents();
        closeSocket();
        lVideoHandler.dismissDialog();
        if (activity != null) {
            if (activity instanceof CustomActivity) {
                ((CustomActivity) activity).returnTeacherDetailActivity();
            }
        }
        // Later calls that read context fail until setContext is called again.
        context = null;
    }

    /**
     * Handles the student leaving. With no peer, the teacher is notified and the session ends at
     * once; otherwise clearConnection tears down first, and peerEnd calls this again after the
     * peer is gone.
     */
    public static void studentOthers(){
        // While timeout pattern 5 is running, it is ended and the peer reference dropped, so the
        // direct-exit branch below is taken.
        if(lTimeoutHandler.getCurrentPattern() == 5) {
            lTimeoutHandler.endTimeout(5);
            _peer = null;
        }

        // The exit message and the final teardown run only on the pass where no peer remains.
        if(_peer == null) {
            sendGeneralCommand("studentLessonDisconnectOthers",
                    JsonUtils.clone(connectConfig),"to");
            resetValue();
            finishLesson();
        } else {
            // The student-exit pattern makes peerEnd call studentOthers again after teardown.
            clearConnection(DISCONNECTION_PATTERN_STUDENT_EXIT);
        }

    }

    /**
     * Reached from peerEnd for the student-timeout pattern, after the timeout flag has been
     * stored.
     */
    private static void studentTimeout() {
        resetValue();
        finishLesson();
    }

    /**
     * Reports the new orientation and screen size so the other side can lay out the student's
     * video.
     */
    public static void changeOrientation(int orientationVal, int width, int height) {
        JSONObject params = new JSONObject();
        JSONObject screenBouds = new JSONObject();

        try {
            screenBouds.put("width", width);
            screenBouds.put("height", height);
            params.put("screenBounds", screenBouds);
            params.put("orientation", orientationVal);
            params.put("chatHash", chatHash);
            params.put("deviceType", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendGeneralCommand("deviceDidChangeOrientation", params,"to");
    }

    /**
     * Posts a remaining-time notice to the chat once per stage. Counters 1 to 3 select the text,
     * and a counter that is not greater than lastCounter is ignored.
     */
    public static void lessonNotice(int counter, int lastCounter) {
        // For example, lastCounter 1 with counter 1 posts nothing, and counter 2 posts the second
        // notice.
        if(counter <= lastCounter) {
            return;
        }

        Log.d("con", context.toString());

        String message;
        switch (counter) {
            // Stages 1 and 2 swap their 3-minute and 5-minute texts depending on the
            // UserDataManager user flag; stage 3 is always the 1-minute text.
            case 1:
                message = UserDataManager.getInstance().isSapuriUser()
                        ? context.getApplicationContext().getString(R.string.remaining_time_alert_3mitute)
                        : context.getApplicationContext().getString(R.string.remaining_time_alert_5mitute);
                noticeCounter = counter;
                break;
            case 2:
                message = UserDataManager.getInstance().isSapuriUser()
                        ? context.getApplicationContext().getString(R.string.remaining_time_alert_5mitute)
                        : context.getApplicationContext().getString(R.string.remaining_time_alert_3mitute);
                noticeCounter = counter;
                break;
            case 3:
                message = context.getApplicationContext().getString(R.string.remaining_time_alert_1mitute);
                noticeCounter = counter;
                break;
            // A counter above 3 posts an empty message and leaves noticeCounter unchanged.
            default:
                message = "";
                break;
        }

        lChatHandler.addChatMessage(message, "", 0);
    }

    /**
     * Starts a full teardown that ends in peerEnd with the "disconnection" type. The pattern
     * chosen here decides what peerEnd shows or does next.
     */
    public static void clearConnection(int disconnectionPattern) {
        Log.d("[CLEAR_CONNECTION]", "init");
        resetValue();
        LessonVideoHandler.disconnectionPattern = disconnectionPattern;
        lVideoHandler.disableReconnect(context);
        // Set after resetValue, which clears peerCloseType; doing it the other way round would
        // lose the disconnection type.
        peerCloseType = "disconnection";
        // A socket reconnect that happens after this is refused in onConnect.
        isSocketConnect = false;
        startDestroy();
    }

    /**
     * Tears down media while the app is in the background, without ending the lesson. peerEnd then
     * only re-enables the reconnect control.
     */
    public static void pauseConnection() {
        // Returns when no attempt is current (null), or when the peer is inactive and nothing is
        // in progress; it proceeds if the peer is active or still being built.
        if(isPeerActive == null || !isPeerActive && !isPeerProcess) {
            return;
        }

        Log.d("[PEER][PAUSE]", "INIT");

        isPeerActive = false;
        isPeerProcess = false;
        // An empty close type makes peerEnd take its reconnect-only branch instead of rebuilding
        // the peer or finishing the lesson.
        peerCloseType = "";
        // Marks that the lesson was paused by hiding the app.
        lessonHideapp = true;
        lVideoHandler.dismissDialog();
        lVideoHandler.enableReconnect();
        startDestroy();
    }

    /**
     * The media connection is closed first when there is one, because its CLOSE callback continues
     * with the streams and the peer; otherwise the streams and the peer are torn down directly.
     */
    private static void startDestroy() {
        if(_media != null) {
            getInstance().destroyMedia();
        } else {
            getInstance().destroyMSandPeer();
        }
    }

    /**
     * Clears the connection flags and orientation. Because the teacher flag is cleared,
     * initializePeer refuses to run until peerConnect sets it again.
     */
    public static void resetValue() {
        teacherConnected = false;
        isPeerActive = false;
        isPeerProcess = false;
        peerCloseType = "";
        newOrientation = 0;
        lessonVideoOrientation = 0;
    }

    /**
     * Sets the volume control to level 3 when the lesson starts; volume 50 maps to the same level
     * in speakerVolume.
     */
    public static void onGoingLesson() {
        lVolumeHandler.setVolumeControl(3);
        Log.d("[OnGoingLesson:] ", "True");
    }

    /**
     * Sends the room join and then the student settings, both built from connectConfig. Resetting
     * isPeerActive to null lets the next initializePeer start as a fresh attempt.
     */
    private static void studentConnectToRoom() {
        isPeerActive = null;
        if(ioSocket!=null){
            ioSocket.emit("common.connectToRoom", JsonUtils.clone(connectConfig));
        }
        // Sent even when the socket is null; sendGeneralCommand then drops it.
        sendGeneralCommand("passStudentSettings", JsonUtils.clone(connectConfig),"to");
    }

    /**
     * Handles "startLesson": with the teacher connected and no peer, the peer is rebuilt; without
     * the teacher connected, the lesson screen is opened.
     */
    public void gotoStartLesson() {
        if(teacherConnected) {
            // A connected lesson with a peer needs nothing more.
            if(_peer == null) {
                Log.d("[SOCKET]","OnConnect: reconnect to peer again");
                if(mLessonActivityCallback != null){
                    if (isTextToSpeechProcessing) {
                        mLessonActivityCallback.hideTextToSpeechIndicators();
                    }
                }
                resetPeer();
            }
        } else {
            // The start callback is not null-checked, so it must be registered before a lesson can
            // start.
            mLessonStartCallback.goToLessonActivity();
        }
    }

    /**
     * Builds a new peer, or tears down the old one first. Each teardown ends in peerEnd, which
     * sees the "refresh" type and calls this method again, so the build below only runs once no
     * media or peer is left.
     */
    public static void initializePeer() {
        Log.d("[PEER][INIT]", "start");

        // Each guard stops the build without changing state: no peer before the first connect,
        // after a socket close, or before the teacher is marked connected.
        if(dontInitiatePeer) {
            return;
        }

        if(ioSocket == null) {
            Log.d("[PEER][INIT]", "socket is already closed or null");
            return;
        }

        if(!teacherConnected) {
            Log.d("[PEER][INIT]", "lesson already over");
            return;
        }

        // For an attempt already under way, a backgrounded app pauses instead, and a foreground
        // build in progress is not started twice. A null state begins a new attempt.
        if(isPeerActive != null && !isPeerActive) {
            if(!isForegroundMode) {
                Log.d("[PEER][INIT]", "cannot initialize peer nc app is inactive");
                pauseConnection();
                return;
            } else if(isPeerProcess){
                Log.d("[PEER][INIT]", "peer is on process");
                return;
            }
        } else {
            isPeerActive = false;
        }

        // "refresh" tells peerEnd to call this method again after the teardown below.
        peerCloseType = "refresh";

        isPeerProcess = true;
        disableReconnect();
        lVideoHandler.showETReconnecting();

        // Media goes before the peer; destroyMedia either closes it, which leads to the CLOSE
        // callback, or tears down the streams and peer directly.
        if(_media != null) {
            Log.d("[PEER][INIT]", "media is not null");
            getInstance().destroyMedia();
            return;
        } else if(_peer != null) {
            Log.d("[PEER][INIT]", "peer is not null");
            getInstance().destroyPeer();
            return;
        }

        // Nothing to tear down, so the close type is cleared before building.
        peerCloseType = "";

        Handler handler = new Handler(Looper.getMainLooper());
        // The build runs on the main thread after one second.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    PeerOption peerOption = new PeerOption();

                    // Server info selects either the hosted service, using its key and
                    // SERVER_HOST, or a self-hosted PeerJS server on SOCKET_HOST at port 3000,
                    // path "/peerjs", without TURN.
                    if(serverInfo.optBoolean("is_using_skyway")) {
                        peerOption.key = serverInfo.optString("skyway_key");
                        peerOption.domain = NetworkHelper.SERVER_HOST;
                        peerOption.secure = true;
                    } else {
                        peerOption.type = Peer.PeerTypeEnum.PEERJS;
                        peerOption.host = NetworkHelper.SOCKET_HOST;
                        peerOption.port = 3000;
                        peerOption.path = "/peerjs";
                        peerOption.turn = false;
                    }

                    peerOption.debug = Peer.DebugLevelEnum.ONLY_ERROR;

                    // Credentials are read from a JSON string in "skyway_credentials" for both
                    // modes; a missing or invalid string throws, and the catch below ends the
                    // attempt.
                    JSONObject skywayCred =
                            new JSONObject(serverInfo.optString("skyway_credentials"));

                    PeerCredential credential = new PeerCredential();
                    credential.timestamp = skywayCred.optLong("timestamp");
                    credential.ttl = skywayCred.optLong("ttl");
                    credential.authToken = skywayCred.optString("authToken");

                    DebugLog.d("timeStamp: " + credential.timestamp + "\n"
                            + "ttl: " + credential.ttl);

                    peerOption.credential = credential;

                    // The peer id comes from server info, and the OPEN callback passes it on to
                    // the teacher.
                    peerID = serverInfo.optString("skyway_id");

                    _peer = new Peer(activity.getApplicationContext(), peerID, peerOption);

                    Log.d("[PEER][INIT]", "Initialized new Peer");
                    System.out.println(_peer);

                    // Callbacks are attached right after construction so the OPEN event reaches
                    // initiateCall.
                    setPeerCallback(_peer);

                    Navigator.initialize(_peer);

                } catch (Exception e) {
                    Log.d("[PEER]", "Error occured during initialize peer");
                    e.printStackTrace();

                    // On failure, peerEnd handles the current close type; this path cleared it to
                    // empty, so only the reconnect control is re-enabled.
                    SingletonCommon.getInstance().peerEnd();
                }
            }
        }, 1000);
    }

    /**
     * Connects peer events to the call flow: OPEN asks the teacher to call, CALL answers with
     * local media, CLOSE finishes the teardown, and ERROR allows a retry.
     */
    public static void setPeerCallback(Peer peer) {
        if(peer == null) {
            return;
        }

        // OPEN carries the assigned id as a String; the call request uses the id from server info.
        peer.on(Peer.PeerEventEnum.OPEN, new OnCallback(){
            @Override
            public void onCallback(Object object){
                Log.d("[PEER][CALLBACK]", "[On/Open]");

                if(object instanceof String){
                    Log.d("[PEER][CALLBACK]", "ID:" + peerID + ", "+(String)object);
                    initiateCall(peerID);
                }
            }
        });

        // Answers an incoming call from the teacher.
        peer.on(Peer.PeerEventEnum.CALL, new OnCallback(){
            @Override
            public void onCallback(Object object){
                Log.d("[PEER][CALLBACK]", "[On/Call]");

                // A second call while a media connection exists starts a fresh peer cycle instead
                // of answering.
                if(_media != null) {
                    resetPeer();
                    return;
                }

                // Anything other than a MediaConnection is logged and ignored.
                if(!(object instanceof MediaConnection)){
                    Log.d("[PEER][CALLBACK]", "calling fail => " +  object.toString());
                    return;
                }

                // A call that arrives while the app is in the background is not answered; the
                // connection is paused.
                if(!isForegroundMode) {
                    Log.d("[PEER][CALLBACK]", "cannot answer media because foregroundMode is false");
                    pauseConnection();
                    return;
                }

                Log.d("[PEER][CALLBACK]", "check media object"+_peer);
                // Local camera and microphone media are taken with default constraints just before
                // answering.
                _msLocal = Navigator.getUserMedia(new MediaConstraints());

                _media = (MediaConnection) object;
                AnswerOption answerOption = new AnswerOption();
                // With server info, the answer uses the VP8 codec and the server's video
                // bandwidth; audio bandwidth is set only when it is positive.
                if(serverInfo != null) {
                    answerOption.videoCodec = "VP8";
                    answerOption.videoBandwidth = serverInfo.optInt("video_bandwidth");
                    if(serverInfo.optInt("audio_bandwidth", 0) > 0) {
                        answerOption.audioBandwidth = serverInfo.optInt("audio_bandwidth", 0);
                    }
                }
                // Media callbacks are attached after answering; the STREAM callback then completes
                // the attempt.
                _media.answer(_msLocal, answerOption);

                Log.d("[PEER][CALLBACK]", "check media ->"+_media.isOpen());

                setMediaCallback(_media);
                _bCalling = true;
                // Ends timeout pattern 3 once the call is answered.
                lTimeoutHandler.endTimeout(3);
            }
        });

        // Only logged; the teardown is handled by the CLOSE event.
        peer.on(Peer.PeerEventEnum.DISCONNECTED, new OnCallback(){
            @Override
            public void onCallback(Object object){
                Log.d("[PEER][CALLBACK]", "[On/Disconnected]");
            }
        });

        // Drops the peer's callbacks before destroying it, so no further events arrive. peerEnd
        // then runs whatever the close type requests.
        peer.on(Peer.PeerEventEnum.CLOSE, new OnCallback(){
            @Override
            public void onCallback(Object object){
                Log.d("[PEER][CALLBACK]", "[On/Close]" + object);

                // Callbacks are removed from the current _peer, which is the peer that raised this
                // event in the normal flow.
                unsetPeerCallback(_peer);

                if(_peer != null && !_peer.isDestroyed()) {
                    _peer.destroy();
                }

                // The reference is cleared before peerEnd, so a "refresh" rebuild sees no peer and
                // goes on to build a new one.
                _peer = null;
                SingletonCommon.getInstance().peerEnd();
                peerCloseType = "";
            }
        });

        // Errors do not tear anything down. Setting isPeerActive to null lets the next
        // initializePeer start a new attempt, and the reconnect control is enabled.
        peer.on(Peer.PeerEventEnum.ERROR, new OnCallback(){
            @Override
            public void onCallback(Object object){
                PeerError err = (PeerError)object;

                Log.d("[PEER][CALLBACK]", "[On/Error]" + err + " : " + err.getMessage());
                System.out.println(err.getMessage());

                if(err.exception != null) {
                    err.exception.printStackTrace();
                }

                isPeerActive = null;
                lVideoHandler.enableReconnect();
            }
        });
    }

    /**
     * Sends "callStudent" so the teacher side places the call to this peer id, with the current
     * camera and audio flags.
     */
    public static void initiateCall(String id){
        Log.d("Tag", "Call student: "+id);

        // info is connectConfig itself, not a copy, so these keys stay in every later message
        // built from it.
        JSONObject info = connectConfig;

        try {
            info.put("peerID", id);
            // The keys are named from the teacher's side: "own" carries the teacher video flag and
            // "others" the student's.
            info.put("own", LessonVideoHandler.otherVideo);
            info.put("others", LessonVideoHandler.ownVideo);
            info.put("own_audio", LessonVideoHandler.ownAudio);
            info.put("others_audio", LessonVideoHandler.otherAudio);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendGeneralCommand("callStudent", info,"to");
        Log.d("[SOCKET]", "initiateCall " + info.toString());
    }

    /**
     * Skips the rebuild when the video handler already shows a reconnect in progress; otherwise it
     * is the same as initializePeer.
     */
    public static void resetPeer() {
        if(LessonVideoHandler.isReconnecting) {
            Log.d("[PEER][RESET]", "peer stop because it is reconnecting w/ loader already");
            return;
        }

        initializePeer();
    }

    public static void connectChat(){
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }

    /**
     * Tells the teacher side that the student is choosing a textbook.
     */
    public static void selectingTextbook(){
        sendGeneralCommand("studentSelectingTextbook", JsonUtils.clone(connectConfig),"to");
    }

    /**
     * Stores the chosen book in connectConfig, so it stays in later payloads, then announces it.
     */
    public static void selectedTextbook(JSONObject textBook){
        try {
            connectConfig.put("textbook",textBook);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendGeneralCommand("studentSelectedTextbook", JsonUtils.clone(connectConfig),"to");
    }

    /**
     * The side-menu selection is stored in connectConfig under its own key in the same way.
     */
    public static void studentSelectedSideMenuTextbook(JSONObject params){
        try {
            connectConfig.put("sideMenuTBData",params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendGeneralCommand("studentSelectedSideMenuTextbook", JsonUtils.clone(connectConfig),"to");
    }

    /**
     * Writes the book's fields into the shared textBookData and returns that same object, so each
     * call overwrites the previous result.
     */
    public static JSONObject myBook(TextBook bookData) {
        try {
            // The category id is sent as a string, and "class" and "class_eng" both hold the
            // English category name.
            textBookData.put("teacher_id", teachersID);
            textBookData.put("textbook_category_id", Integer.toString(bookData.getCategoryId()));
            textBookData.put("class_eng", bookData.getEnglishCategoryName());
            textBookData.put("chapter", bookData.getTitle());
            textBookData.put("connectId", bookData.getConnectId());
            textBookData.put("class", bookData.getEnglishCategoryName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return textBookData;
    }

    /**
     * Builds the textbook link message for both languages in the shared selectedBook object and
     * returns it. The connect id goes in a data attribute so the link can be matched to the book.
     */
    public static JSONObject textBookInfo(TextBook textBook) {

        // A null or empty subcategory name falls back to the category name; the English text does
        // the same with the English names.
        String subCategoryJapanese = (textBook.getSubCatName() == null ||
                textBook.getSubCatName().equals("")) ? textBook.getCategoryName() :
                textBook.getSubCatName();

        String subCategoryEnglish = (textBook.getEngSubCatName() == null ||
                textBook.getEngSubCatName().equals("")) ?
                textBook.getEnglishCategoryName() :
                textBook.getEngSubCatName();

        String jpnText =  beginningOfChangedTextBookMessage + "<a href=\"javascript: void(0)\" data-connectId=\""+textBook.getConnectId()+"\">" +
                subCategoryJapanese + " - " + textBook.getTitle() + "</a>";

        String engText = beginningOfChangedTextBookMessage + "<a href=\"javascript: void(0)\" data-connectId=\""+textBook.getConnectId()+"\">" +
                subCategoryEnglish + " - " + textBook.getTitleEn() + "</a>";

        try {
            selectedBook.put("eng", engText);
            selectedBook.put("jpn", jpnText);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The same shared object is returned on every call, and each call overwrites the previous
        // result.
        return selectedBook;
    }

    /**
     * An open media connection is only closed here; its CLOSE callback then removes the streams
     * and peer. A connection that is not open, or no connection at all, is torn down at once.
     */
    private void destroyMedia() {
        Log.d("[PEER]", "destroyMedia init");
        // Closing an open connection leads to the media CLOSE callback, which releases the
        // reference and calls destroyMSandPeer.
        if(_media != null && _media.isOpen()) {
            _media.close();
            Log.d("[PEER]", "destroyMedia closed media");
        } else if(_media != null) {
            // Callbacks are removed before the reference is dropped, so a late event cannot run
            // the CLOSE handler again.
            unsetMediaCallback(_media);
            _media = null;
            destroyMSandPeer();
        } else {
            destroyMSandPeer();
        }
    }

    /**
     * Remote stream first, then local stream, then the peer; destroyPeer ends in peerEnd, directly
     * or through the peer's CLOSE callback.
     */
    private void destroyMSandPeer() {
        destroyMSRemote();
        destroyMSLocal();
        destroyPeer();
    }

    /**
     * Tears down the peer. With no open connections, the peer is destroyed and peerEnd runs at
     * once; otherwise the peer is disconnected and possibly destroyed, and peerEnd is left to the
     * CLOSE callback.
     */
    private void destroyPeer() {
        Log.d("[PEER][DESTROY]", "Init");
        if(_peer != null) {
            // The media navigator is terminated before the peer is closed.
            Navigator.terminate();
            Log.d("[PEER][DESTROY]", "terminate navigator");

            String err = "";

            int sizeOfConnections = 0;
            // A null connections map is handled the same as an empty one; in both cases err is
            // non-empty.
            if(_peer.connections == null) {
                err = "peer connection is null";
            } else {
                sizeOfConnections = _peer.connections.size();
                err = "";
            }

            if(sizeOfConnections == 0) {
                err = "done with connection size -> " + sizeOfConnections;
            } else {
                Log.d("[PEER][DESTROY]", "_peer.connections.size: " + sizeOfConnections);
            }

            // A non-empty err means no open connections, so teardown finishes here without waiting
            // for a CLOSE event.
            if(!err.equals("")) {
                Log.d("[PEER][DESTROY]", err);

                if(_peer != null) {
                    if(!_peer.isDestroyed()) {
                        _peer.destroy();
                    }
                    _peer = null;
                }

                // peerEnd continues with the current close type, for example rebuilding after
                // "refresh".
                peerEnd();

                return;
            }

            // With connections still open, the peer is first disconnected from the signaling
            // server.
            if(!_peer.isDisconnected()) {
                _peer.disconnect();
                Log.d("[PEER][DESTROY]", "peer disconnected");
            }

            // It is only destroyed when a close type is set and peer setup is not blocked;
            // otherwise it is only disconnected.
            if(!peerCloseType.isEmpty()
                    && !_peer.isDestroyed() && !dontInitiatePeer) {
                _peer.destroy();
                Log.d("[PEER][DESTROY]", "destroyPeer() peer destroyed");
            }

            Log.d("[PEER][DESTROY]", "done with connection size -> " + sizeOfConnections);
        } else {
            // With no peer, peerEnd runs at once, so the close type still takes effect.
            peerEnd();
        }
    }

    /**
     * Final step of every teardown. It acts on peerCloseType (rebuild, finish or allow reconnect)
     * and always clears it, so a second end cannot act again.
     */
    private void peerEnd() {
        Log.d("[PEER][END]", "peer " + _peer);
        Log.d("[PEER][END]", "media " + _media);
        Log.d("[PEER][END]", "msLocal " + _msLocal);
        Log.d("[PEER][END]", "msRemote " + _msRemote);

        // Null marks that no attempt is current, so a rebuild starts as a fresh attempt in
        // initializePeer.
        isPeerActive = null;

        // reset lesson peer again
        if(peerCloseType.equals("refresh")) {
            // The lesson timer flag is cleared before the rebuild.
            startLessonTimer = false;
            initializePeer();
        } else if(peerCloseType.equals("disconnection")) {
            Log.d("[PEER][END]", "disconnection pattern : "
                    + LessonVideoHandler.disconnectionPattern);

            // The lesson is finished in the data manager and the notice counter, dialog and timer
            // state are reset before the pattern decides the screen.
            LessonDataManager.getInstance().finishLesson(activity);

            noticeCounter = 0;
            lVideoHandler.dismissDialog();
            firstRemainingTime = 0;
            startLessonTimer = false;

            // The two lesson-disconnect commands are sent back to the room using the saved command
            // name.
            if(generalCommand.equals("lessonDisconnect") || generalCommand.equals("studentLessonDisconnect")) {
                sendGeneralCommand(getInstance().generalCommand,
                        JsonUtils.clone(connectConfig),"to");
            }

            // The pattern set in clearConnection chooses what follows. Teacher exit, finish, force
            // reconnect and default all show the finished screen; student exit and timeout end the
            // session; force termination also closes the socket; teacher disconnect ends the
            // session.
            switch (LessonVideoHandler.disconnectionPattern){
                case DISCONNECTION_PATTERN_TEACHER_EXIT:
                    lVideoHandler.showLessonFinished(activity);
                    break;
                // studentOthers now finds no peer, so it sends the exit message and finishes.
                case DISCONNECTION_PATTERN_STUDENT_EXIT:
                    studentOthers();
                    break;
                // The timeout flag is stored before the teardown, so later screens can read it.
                case DISCONNECTION_PATTERN_STUDENT_TIMEOUT:
                    LessonDataManager.getInstance().setIsStudentTimeout(true);
                    studentTimeout();
                    break;
                case DISCONNECTION_PATTERN_FINISH:
                    lVideoHandler.showLessonFinished(activity);
                    break;
                // Closes the socket here as well, so no more room commands arrive after the forced
                // end.
                case DISCONNECTION_PATTERN_FORCE_TERMINATION:
                    lVideoHandler.showLessonFinished(activity);
                    resetValue();
                    clearEvents();
                    closeSocket();
                    break;
                case DISCONNECTION_PATTERN_TEACHER_DISCONNECT:
                    resetValue();
                    finishLesson();
                    break;
                // Includes the force-reconnect pattern and any unknown value.
                default:
                    lVideoHandler.showLessonFinished(activity);
                    break;
            }
        } else {
            Log.d("[PEER][CLOSE]", "Unknown type");

            // An empty close type, from a pause or a failed build, only lets the user reconnect.
            lVideoHandler.enableReconnect();
        }

        // Cleared last, so a later end with no new close type changes nothing.
        peerCloseType = "";
    }

    /**
     * The renderer is removed on the UI thread, but the stream is closed and cleared right away.
     * The posted runnable re-checks for null and skips when the stream is already gone.
     */
    public void destroyMSLocal() {
        if(_msLocal != null) {
            if(localCanvas != null) {
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(_msLocal != null) {
                                _msLocal.removeVideoRenderer(localCanvas,0);
                            }
                        }
                    });
                }
            }

            _msLocal.close();
            Log.d("[PEER]", "close _msLocal");
            _msLocal = null;
            Log.d("[PEER]", "null _msLocal");
        }
    }

    /**
     * Stops the clip player, since clips mute the teacher's track, then removes, closes and clears
     * the remote stream on the UI thread.
     */
    public void destroyMSRemote() {
        // Clearing the URL makes the next play of the same clip reload.
        if(mp != null) {
            mp.stop();
            mp.reset();
            mCurrentPlayUrl = null;
        }
        repeatAudioTracker = false;
        // The remote stream is closed only when there is an activity and a teacher canvas;
        // otherwise it stays referenced.
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(_msRemote != null && otherCanvas != null) {
                        _msRemote.removeVideoRenderer(otherCanvas, 0);
                        _msRemote.close();
                        _msRemote = null;
                    }
                }
            });
        }
        Log.d("[PEER]", "destroyMS() null _msRemote ");
    }

    /**
     * Removes every peer event handler, including CONNECTION, which setPeerCallback never sets; a
     * null peer is only logged.
     */
    public static void unsetPeerCallback(Peer peer) {
        if(peer == null) {
            Log.d("[PEER][UNSET]", "peer callbacks empty");
            return;
        }

        peer.on(Peer.PeerEventEnum.OPEN, null);
        peer.on(Peer.PeerEventEnum.CONNECTION, null);
        peer.on(Peer.PeerEventEnum.CALL, null);
        peer.on(Peer.PeerEventEnum.CLOSE, null);
        peer.on(Peer.PeerEventEnum.DISCONNECTED, null);
        peer.on(Peer.PeerEventEnum.ERROR, null);

        Log.d("[PEER][UNSET]", "peer callbacks");
    }

    /**
     * Removes the three media handlers, so events from a finished connection are ignored.
     */
    public static void unsetMediaCallback(MediaConnection media) {
        if(media == null) {
            Log.d("[PEER][UNSET]", "media callbacks empty");
            return;
        }

        media.on(MediaConnection.MediaEventEnum.STREAM, null);
        media.on(MediaConnection.MediaEventEnum.CLOSE, null);
        media.on(MediaConnection.MediaEventEnum.ERROR, null);

        Log.d("[PEER][UNSET]", "media callbacks");
    }

    /**
     * Attaches the teacher stream to its canvas half a second later when teacher video is on and
     * the lesson video is visible; with teacher video off, the teacher video view is disabled.
     */
    public static void showMSRemote() {
        if (LessonVideoHandler.otherVideo && _msRemote != null) {
            if(isLessonVideoVisible) {
                if (_msRemote.getEnableAudioTrack(0)) {
                    _msRemote.setEnableAudioTrack(0, true);
                }

                // The renderer is added after a delay on the canvas's own queue and only if the
                // stream still exists, since a teardown may have cleared it in the meantime.
                otherCanvas.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(SingletonCommon._msRemote != null) {
                            SingletonCommon._msRemote.addVideoRenderer(otherCanvas, 0);
                        }
                    }
                }, 500);
            }
        } else if(!LessonVideoHandler.otherVideo) {
            // With video on but no stream, nothing happens; STREAM calls this again once media
            // arrives.
            lVideoHandler.setTeacherVideoEnabled(false);
        }
    }

    /**
     * Connects media events: STREAM ends the attempt and shows the teacher, CLOSE leads to stream
     * and peer teardown, and ERROR allows a retry.
     */
    public static void setMediaCallback(MediaConnection media) {
        // The teacher's stream has arrived; the current audio and video flags are applied to it
        // before it is shown.
        media.on(MediaConnection.MediaEventEnum.STREAM, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                _msRemote = (MediaStream) object;
                lVideoHandler.startLocal();
                lVideoHandler.enableReconnect();

                // Ends the in-progress state, so a later initializePeer may start again.
                isPeerProcess = false;

                // Track 0 gets teacher audio from the audio flag and teacher video from the video
                // flag.
                _msRemote.setEnableAudioTrack(0, LessonVideoHandler.ownAudio);
                _msRemote.setEnableVideoTrack(0, LessonVideoHandler.otherVideo);

                showMSRemote();

                Log.d("[PEER][MEDIA_CB]", "media on connection");
            }
        });

        // Teardown continues only when a remote stream was received; a close before any stream
        // only logs.
        media.on(MediaConnection.MediaEventEnum.CLOSE, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                Log.d("[PEER][MEDIA_CB]", "Close init");
                // A close before any stream leaves the callbacks and the media reference as they
                // are.
                if(_msRemote == null) {
                    Log.d("[PEER][MEDIA_CB]", "_msRemote is null");
                    return;
                }
                // Callbacks are removed and the reference dropped before the teardown, so
                // startDestroy will not try to close this media again.
                unsetMediaCallback(_media);
                _media = null;
                SingletonCommon.getInstance().destroyMSandPeer();
                lVideoHandler.showETReconnecting();
            }
        });

        // Like the peer ERROR event, this tears nothing down; it only resets the attempt state and
        // enables the reconnect control.
        media.on(MediaConnection.MediaEventEnum.ERROR, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                PeerError err = (PeerError)object;
                Log.d("[PEER][MEDIA_CB]", "[On/MediaError]" + err);
                isPeerActive = null;
                lVideoHandler.enableReconnect();
            }
        });
    }

    /**
     * Sets the student's camera flag and refreshes both renderers. Type "own" also tells the
     * teacher; any other type disables the student video view.
     */
    public static void toggleMyCamera(String type, boolean hasPermission) {
        if(ioSocket == null) {
            return;
        }

        // Requests made while a refresh is queued are dropped, so this flag and the renderers
        // cannot get out of step.
        if(mIsRefreshingCamera) {
            return;
        }

        LessonVideoHandler.ownVideo = hasPermission;

        toggleCameras(LessonVideoHandler.ownVideo, LessonVideoHandler.otherVideo);
        // Only "own", a change made on this device, is echoed to the teacher; changes that came
        // from the server pass "others" so they are not sent back.
        switch (type) {
            case "own":
                JSONObject content = new JSONObject();
                try {
                    content.put("chatHash", SingletonCommon.chatHash)
                            .put("enable", hasPermission)
                            .put("type", "other");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendGeneralCommand("toggleCamera", content, "to");
                break;
            default:
                // A server-driven change turns the student video view off, whatever the new flag.
                lVideoHandler.setStudentVideoEnabled(false);
                break;
        }
    }

    /**
     * Sets the teacher's camera flag and view; type "own" tells the teacher, and any other type is
     * applied only here.
     */
    public static void toggleOtherCamera(String type, boolean hasPermission) {
        if(mIsRefreshingCamera) {
            return;
        }

        LessonVideoHandler.otherVideo = hasPermission;

        toggleCameras(LessonVideoHandler.ownVideo, LessonVideoHandler.otherVideo);
        // The video view follows the new permission even if the renderer refresh above was
        // skipped.
        lVideoHandler.setTeacherVideoEnabled(hasPermission);

        // Server-driven calls pass "others", which matches no case, so nothing is echoed back.
        switch (type) {
            case "own":
                JSONObject content = new JSONObject();
                try {
                    content.put("chatHash", SingletonCommon.chatHash)
                            .put("enable", hasPermission)
                            .put("type", "own");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                sendGeneralCommand("toggleCamera", content, "to");
                break;
        }
    }

    /**
     * Applies both camera flags to the renderers on the UI thread. It needs the activity, both
     * streams and both canvases; otherwise it does nothing.
     */
    public static void toggleCameras(boolean ownVideo, boolean otherVideo) {
        if(activity != null && _msRemote != null && otherCanvas != null &&
                _msLocal != null && localCanvas != null && !mIsRefreshingCamera) {
            // Set before posting and cleared at the end of the runnable, so the toggle methods
            // drop changes while the refresh is queued.
            mIsRefreshingCamera = true;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ownVideo) {
                        refreshStudentVideo();
                    } else {
                        disableStudentVideo();
                    }

                    if (otherVideo) {
                        refreshTeacherVideo();
                    } else {
                        disableTeacherVideo();
                    }

                    // On Android 8.0 and later, an enabled student camera is refreshed a second
                    // time after the teacher's video.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if(ownVideo) {
                            refreshStudentVideo();
                        }
                    }
                    // Cleared only at the end of the runnable; if the runnable never runs, later
                    // toggles stay blocked.
                    mIsRefreshingCamera = false;
                }
            });
        }
    }

    /**
     * Re-attaches the teacher's stream on the UI thread; activity is assumed non-null whenever the
     * stream and canvas exist.
     */
    public void reconnectOtherCamera() {
        if (_msRemote != null && otherCanvas != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshTeacherVideo();
                }
            });
        }
    }

    /**
     * Re-attaches the student's own preview on the UI thread; activity is assumed non-null here
     * too.
     */
    public void reconnectMyCamera() {
        if (_msLocal != null && localCanvas != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshStudentVideo();
                }
            });
        }
    }

    /**
     * Disables the track, removes the renderer, enables the track and adds the renderer again, in
     * that order, so the canvas starts again from a fresh frame.
     */
    public static void refreshTeacherVideo() {
        if(_msRemote == null || otherCanvas == null) {
            return;
        }

        _msRemote.setEnableVideoTrack(0, false);
        _msRemote.removeVideoRenderer(otherCanvas, 0);
        _msRemote.setEnableVideoTrack(0, true);
        _msRemote.addVideoRenderer(otherCanvas, 0);
    }

    /**
     * Same disable, remove, enable and add sequence for the student's own camera.
     */
    public static void refreshStudentVideo() {

        if(_msLocal == null || localCanvas == null) {
            return;
        }

        _msLocal.setEnableVideoTrack(0, false);
        _msLocal.removeVideoRenderer(localCanvas, 0);
        _msLocal.setEnableVideoTrack(0, true);
        _msLocal.addVideoRenderer(localCanvas, 0);
    }

    /**
     * Stops the teacher's video track and removes it from its canvas; the stream stays open.
     */
    public static void disableTeacherVideo() {
        if(_msRemote == null || otherCanvas == null) {
            return;
        }

        _msRemote.setEnableVideoTrack(0, false);
        _msRemote.removeVideoRenderer(otherCanvas, 0);
    }

    /**
     * Stops the student's camera track and removes it from its canvas; the stream stays open.
     */
    public static void disableStudentVideo() {
        if(_msLocal == null || localCanvas == null) {
            return;
        }

        _msLocal.setEnableVideoTrack(0, false);
        _msLocal.removeVideoRenderer(localCanvas, 0);
    }

    public static void clearEvents() {
    }

    /**
     * Fills connectConfig with the session and user values that most room commands carry, then
     * joins the room. Nothing is sent when no user is loaded.
     */
    private static void establishConnection() {
        User user = UserDataManager.getInstance().getUser();
        if(user == null) {
            return;
        }

        // The icon saved here is shown next to the student's own chat lines.
        stud_image = user.getIconImageUrl();

        try {
            connectConfig.put("chatHash", chatHash);
            connectConfig.put("deviceType", "android");
            connectConfig.put("enableMyCamera", 0);
            connectConfig.put("firstTime", 1);
            connectConfig.put("ipAddress", "10.0.2.2");
            connectConfig.put("lessonType", 1);
            connectConfig.put("memberType", "student");
            connectConfig.put("onairID", sOnAirId);
            connectConfig.put("peerID", "STUDENT-20");
            connectConfig.put("studentLessonCount", sStudentLessonCount);
            connectConfig.put("studentName", user.getNickName());
            connectConfig.put("teacherID", teachersID);
            connectConfig.put("userID", user.getUserId());
            connectConfig.put("appVersion", AlnoTraApplication.getVersion());
            // The socket id is included only while a socket exists.
            if(ioSocket != null) {
                connectConfig.put("socketID", ioSocket.id());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("[SOCKET]", "CONNECTION-TEST -> connectConfig : " + connectConfig.toString());
        // Sends the room join and the student settings from the values just filled in.
        studentConnectToRoom();
    }

    /**
     * The reconnect control is disabled only after the teacher has connected; before that, there
     * is no call to protect.
     */
    private static void disableReconnect() {
        if(!teacherConnected) {
            return;
        }

        lVideoHandler.disableReconnect(context);
    }

    /**
     * Marks the teacher as connected and starts the first peer build. Repeat calls, or calls with
     * no socket, do nothing.
     */
    public static void peerConnect() {
        if(ioSocket == null) {
            return;
        }

        // The teacher flag stays set until resetValue, so only the first call in a session builds
        // the peer here.
        if(teacherConnected) {
            return;
        }

        Log.d("[PEER]", "start peer");
        teacherConnected = true;
        disableReconnect();
        initializePeer();
    }

    /**
     * Sets the start-of-lesson media flags: the student camera as requested, and teacher video and
     * both audio directions on.
     */
    public static void initVideo(boolean mOwnVideoValue) {
        LessonDataManager.getInstance().setCameraEnabled(mOwnVideoValue);
        LessonVideoHandler.ownVideo = mOwnVideoValue;
        LessonVideoHandler.otherVideo = true;
        LessonVideoHandler.ownAudio = true;
        LessonVideoHandler.otherAudio = true;
    }

    /**
     * Returns the cached audio manager, creating it on first use; it returns null only when no
     * context is set.
     */
    public static AudioManager getAudioManager() {
        if(context == null) {
            return null;
        }

        if(mAudioManager == null) {
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        return mAudioManager;
    }

    /**
     * Saved so resetAudioManager can put the device's audio mode back after the lesson.
     */
    public static void setPrevAudioMode(int mode) {
        mPrevAudioMode = mode;
    }

    /**
     * Changes the system audio mode; does nothing when there is no context.
     */
    public static void setAudioMode(int mode) {
        if(getAudioManager() == null) {
            return;
        }
        getAudioManager().setMode(mode);
    }

    /**
     * Reports true if the adapter exists, is enabled, and any of the A2DP, HEADSET or HEALTH
     * profiles is connected; in every other case it is false.
     */
    public static boolean isBluetoothHeadsetConnected() {
        boolean isBluetoothOn = false;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            // The loop stops at the first connected profile.
            int[] a2dp = new int[]{BluetoothProfile.A2DP, BluetoothProfile.HEADSET, BluetoothProfile.HEALTH};
            for (int aA2dp : a2dp) {
                int state = mBluetoothAdapter.getProfileConnectionState(aA2dp);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    isBluetoothOn = true;
                    break;
                }
            }
        }
        DebugLog.d("Test","isBluetoothHeadsetConnected: "+isBluetoothOn);
        return isBluetoothOn;
    }

    /**
     * Scales the current volume of one stream to the same share of another stream's range. For
     * example, level 9 of 15 mapped onto a range of 7 gives round(7/15 × 9) = round(4.2) = 4.
     */
    public static int getEquivalentVolume(int fromStreamType, int toStreamType) {

        // Returns 0 when there is no context.
        if(getAudioManager() == null) {
            return 0;
        }

        int fromStreamMaxVolume = getAudioManager().getStreamMaxVolume(fromStreamType);
        int fromStreamCurrentVolume = getAudioManager().getStreamVolume(fromStreamType);

        int toStreamMaxVolume = getAudioManager().getStreamMaxVolume(toStreamType);

        // A source stream whose maximum volume is 0 makes the ratio infinite.
        float ratio = (float)toStreamMaxVolume / (float)fromStreamMaxVolume;

        int equivalentVolume = Math.round(ratio * fromStreamCurrentVolume);

        return equivalentVolume;
    }

    /**
     * Copies one stream's volume share onto another; used for Bluetooth output.
     */
    public static void setConvertedAudioVolume(int fromStreamType, int toStreamType, int flags) {
        setVolume(toStreamType, getEquivalentVolume(fromStreamType, toStreamType), flags);
    }

    /**
     * Sets a stream volume and, without a headset, switches the loudspeaker to match: off for
     * index 0 and on for any higher index.
     */
    public static void setVolume(int streamType, int index, int flags) {
        if(getAudioManager() == null) {
            return;
        }

        // With a wired or Bluetooth headset, the speakerphone setting is left alone.
        if (index == 0 && !isHeadsetConnected()
                && getAudioManager().isSpeakerphoneOn()) {
            getAudioManager().setSpeakerphoneOn(false);
        }else if (index > 0 && !isHeadsetConnected()
                && !getAudioManager().isSpeakerphoneOn()) {
            getAudioManager().setSpeakerphoneOn(true);
        }
        getAudioManager().setStreamVolume(streamType, index, flags);
    }

    /**
     * Restores audio routing after a lesson: loudspeaker only without a headset, microphone
     * unmuted, and the saved audio mode.
     */
    public static void resetAudioManager() {
        if(getAudioManager() == null) {
            return;
        }

        if (isHeadsetConnected()) {
            getAudioManager().setSpeakerphoneOn(false);
        } else {
            getAudioManager().setSpeakerphoneOn(true);
        }

        getAudioManager().setMicrophoneMute(false);

        // Uses the mode stored by setPrevAudioMode; it is 0 if none was stored.
        getAudioManager().setMode(mPrevAudioMode);
    }

    /**
     * True for a wired headset or any connected Bluetooth profile; false when no context is set.
     */
    public static boolean isHeadsetConnected() {

        if(getAudioManager() == null){
            return false;
        }

        return getAudioManager().isWiredHeadsetOn()
                || isBluetoothHeadsetConnected();
    }

    /**
     * Stops and resets the player, but only when a clip is playing or loaded; this also clears the
     * URL and replay flag so the next play reloads.
     */
    public static void stopAudioPlay() {
        if(mp != null && (mp.isPlaying() || mCurrentPlayUrl != null)) {
            repeatAudioTracker = false;
            mCurrentPlayUrl = null;
            mp.stop();
            mp.reset();
        }
    }

    /**
     * Shows a chart from the teacher on the lesson screen, only during a lesson on a live
     * LessonActivity, and on the UI thread since socket messages arrive on another thread.
     */
    public void showCallanChart(JSONObject content) {
        DebugLog.d("[socket]","call: "+content);

        // Null content, no activity, a destroyed activity or no lesson in progress all drop the
        // message.
        if(content == null
                || activity == null || activity.isDestroyed()
                || !LessonDataManager.getInstance().isDuringLesson()) {
            return;
        }

        // Other activities ignore the chart.
        if(activity instanceof LessonActivity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((LessonActivity)activity).showCallanChart(content);
                }
            });
        }
    }

    /**
     * Moves the chart pointer on the lesson screen with the same checks and UI-thread posting as
     * showCallanChart.
     */
    public void mouseTrack(JSONObject content) {
        Log.d("[socket]","call: "+content);

        if(content == null
                || activity == null || activity.isDestroyed()
                || !LessonDataManager.getInstance().isDuringLesson()) {
            return;
        }

        if(activity instanceof LessonActivity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((LessonActivity)activity).moveMouseInChart(content);
                }
            });
        }
    }

    /**
     * Enables the speech button again after an AI speech action, only during a lesson on a live
     * LessonActivity. This is called on the socket thread, not posted to the UI thread.
     */
    private void makeAiSpeechButtonEnable() {
        if(activity == null || activity.isDestroyed()
                || !LessonDataManager.getInstance().isDuringLesson()) {
            return;
        }

        if(activity instanceof LessonActivity) {
            ((LessonActivity)activity).makeSpeechButtonEnable();
        }
    }

}
