/*
 * Runs the sign-in screen. It waits for the app service to be ready, then goes straight to
 * MainActivity when a Parse user is cached; otherwise it shows a chain of fragments (intro, form,
 * progress, forgot password) over a full-screen background video. Username/password sign-in goes
 * through Parse. Facebook sign-in opens a session in the form fragment, looks up the Graph profile
 * and possible name or email clashes, then hands off to doFbLogin. The profile values from that
 * lookup reach doFbLogin through static fields of the activity, and each sign-in made here ends in
 * loginSuccess.
 */
package com.pridanor.rocketskates.app.ui.login;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.VideoView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.controller.Local;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.model.User;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.BaseActivity;
import com.pridanor.rocketskates.app.ui.main.MainActivity;
import com.pridanor.rocketskates.app.utils.Utils;
import com.danh32.fontify.TextView;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseSession;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Also the host that every fragment below casts getActivity() to, so those fragments only work
 * while attached to a LoginActivity.
 */
public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";

    // login fragments
    private LoginIntroFragment loginIntroFragment;
    /**
     * Each screen fragment is created once in onCreate and reused by the show methods. Replacing
     * the container therefore swaps the same instances back in, which lets onBackPressed test
     * which one is visible.
     */
    private LoginFormFragment loginFormFragment;
    private LoginProgressFragment loginProgressFragment;
    private ForgotPasswordFragment forgotPasswordFragment;

    // loginin stuff
    private static final int USERNAMEMISSING = ParseException.USERNAME_MISSING;
    /**
     * Parse error codes that promptLoginFailed maps to their own messages; every other code gets
     * the generic failure toast.
     */
    private static final int PASSWORDMISSING = ParseException.PASSWORD_MISSING;
    private VideoView introVideo;
    /**
     * Set on the first pause and never cleared, so every later resume seeks to videoPosition
     * before restarting playback.
     */
    private boolean videoPaused = false;
    private int videoPosition = 0;
    /**
     * Facebook profile values written by the form fragment's Graph lookup and read by doFbLogin.
     * Being static, they can be set from the nested fragment through the static setters below.
     * email starts empty and gender starts as M, so doFbLogin has values even before any lookup
     * has finished.
     */
    private static String userName, fbId, dob;
    private static String email = "";
    private static String gender = "M";
    /**
     * Points at the most recently created LoginActivity; it is set in onCreate and not cleared in
     * onDestroy.
     */
    public  static LoginActivity instance;
    /**
     * Request code for SignUpActivity; both the intro and the form fragment treat RESULT_OK with
     * this code as a finished sign-in.
     */
    private final static int REQ_REGISTER = 1075;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews runs before the fragments are built and before startLogin, since the show
        // methods use introVideo and the fragment container it sets up.
        initViews(savedInstanceState);

        instance = this;

        // login screens
        loginIntroFragment = new LoginIntroFragment();
        loginFormFragment = new LoginFormFragment();
        loginProgressFragment = new LoginProgressFragment();
        forgotPasswordFragment = new ForgotPasswordFragment();

        // If the app service is not up yet, startLogin waits for its init broadcast; otherwise it
        // runs now. Only the first path registers the receiver, which is why onDestroy tolerates
        // an unregister failure.
        if(AppService.get()==null) {
            registerReceiver(serviceInitReceiver,
                    new IntentFilter("com.pridanor.rocketskates.app.broadcast.app_service_init"));
        } else {
            startLogin();
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) !=
        PackageManager.PERMISSION_GRANTED){
        }
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, which happens whenever AppService already existed in onCreate.
        try {
            unregisterReceiver(serviceInitReceiver);
        } catch (IllegalArgumentException e) { }
        super.onDestroy();
    }
    /**
     * Starts the login flow once the app service announces it has initialised; the action check
     * keeps any other action delivered here from triggering it.
     */
    private BroadcastReceiver serviceInitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.pridanor.rocketskates.app.broadcast.app_service_init")) {
                startLogin();
            }
        }
    };

    /**
     * With a cached Parse user the screen is skipped: AppState.me is built from that user and
     * MainActivity replaces this activity. Without one, the intro fragment and logo video are
     * shown.
     */
    private void startLogin() {
        if(ParseUser.getCurrentUser()!=null) {
            AppState.me = new User(ParseUser.getCurrentUser());

            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            showLoginIntro();
        }
    }

    // login & facebook
    private static String getFBGender() {
        return gender;
    }
    /**
     * Accessors for the static Facebook profile fields. The setters are called from the form
     * fragment's clash-query callback, and the getters from doFbLogin.
     */
    private static void setFBGender(String in) {
        gender=in;
    }
    private static String getFBUserName() {
        return userName;
    }
    private static void setFBUserName(String in) {
        userName=in;
    }
    private static String getFBEmail() {return email; }
    private static void setFBEmail(String in) {email = in;}
    private static String getFbId() {return fbId; }
    private static void setFbId(String in) {fbId = in;}

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);
        introVideo = findViewById(R.id.intro_video);
        // Only the logo video is loaded here; the show methods later switch between it and the
        // loop video.
        introVideo.setVideoURI(
                Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.rocket_spaceskate_logo_vid));
        // Runs each time a new URI is prepared, so every video the show methods load also loops
        // and is resized.
        introVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);

                //Get the width of the video
                int videoWidth = mp.getVideoWidth();

                //Get the height of the video
                int videoHeight = mp.getVideoHeight();

                //Aspect ratio of the video
                float videoProportion = (float) videoWidth / videoHeight;

                // Sizes the view to cover the whole screen while keeping the video's aspect ratio,
                // letting one axis overflow. Example: a 1920x1080 video (1.78) on a 1080x1920
                // screen (0.5625) takes the else branch, giving width 1920*1.78 = 3413 and height
                // 1920, so the sides spill past the screen.
                int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
                int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
                float screenProportion = (float)screenWidth / screenHeight;

                android.view.ViewGroup.LayoutParams lp = introVideo.getLayoutParams();

                // A video narrower in proportion than the screen is matched on width. Example: a
                // 4:3 video (1.33) on a 2400x1080 screen (2.22) gets width 2400 and height
                // 2400/1.33 = 1800.
                if (videoProportion < screenProportion) {
                    lp.width = screenWidth;
                    lp.height = (int) (screenWidth / videoProportion);
                } else {
                    lp.width = (int) (screenHeight * videoProportion);
                    lp.height = screenHeight;
                }
                introVideo.setLayoutParams(lp);
            }
        });
    }

    /**
     * The intro is added without a back-stack entry, so it is the base screen.
     * commitAllowingStateLoss lets the swap go through even when it is called after the activity
     * has saved its state, instead of throwing.
     */
    public void showLoginIntro() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, loginIntroFragment)
                .commitAllowingStateLoss();
        // Playback is stopped before the URI changes, then the logo video starts from its
        // beginning.
        if(introVideo.isPlaying()) {
            introVideo.stopPlayback();
        }
        introVideo.setVideoURI(
                Uri.parse("android.resource://"+getPackageName()+"/"+ R.raw.rocket_spaceskate_logo_vid));
        introVideo.start();
    }

    /**
     * Pushed onto the back stack so the fragment manager can pop back to the previous screen; the
     * background switches to the loop video.
     */
    public void showLoginForm() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, loginFormFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
        if(introVideo.isPlaying()) {
            introVideo.stopPlayback();
        }
        introVideo.setVideoURI(
                Uri.parse("android.resource://"+getPackageName()+"/"+ R.raw.rocket_spaceskate_loop_vid));
        introVideo.start();
    }

    /**
     * Shown while a Parse or Facebook sign-in is in flight. onBackPressed has no branch for this
     * fragment, so back does nothing while it is visible.
     */
    public void showLoginProgress() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, loginProgressFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
        if(introVideo.isPlaying()) {
            introVideo.stopPlayback();
        }
        introVideo.setVideoURI(
                Uri.parse("android.resource://"+getPackageName()+"/"+ R.raw.rocket_spaceskate_loop_vid));
        introVideo.start();
    }

    /**
     * Opened from the form fragment. Its own back link pops the back stack rather than calling a
     * show method.
     */
    public void showForgotPassword() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, forgotPasswordFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
        if(introVideo.isPlaying()) {
            introVideo.stopPlayback();
        }
        introVideo.setVideoURI(
                Uri.parse("android.resource://"+getPackageName()+"/"+ R.raw.rocket_spaceskate_loop_vid));
        introVideo.start();
    }

    /**
     * Shared end point of the sign-ins on this screen. It stores the login token via Local, opens
     * MainActivity and finishes this activity, so back cannot return here.
     */
    private void loginSuccess() {
        Toast.makeText(this, R.string.LoginActivity_Login_succeeded, Toast.LENGTH_SHORT).show();
        Local.storeLoginToken(getApplicationContext());

        if (AppState.lastDeviceAddr == null) {
        }

        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        finish();
    }

    // video player
    @Override
    protected void onResume() {
        super.onResume();
        // After any earlier pause, playback resumes from the saved position; on the first resume
        // it simply starts.
        if (videoPaused) {
            introVideo.seekTo(videoPosition);
        }
        introVideo.start();
    }
    @Override
    protected void onPause() {
        super.onPause();
        introVideo.pause();
        videoPaused = true;

        // The position is read after pausing, so it matches the frame left on screen.
        videoPosition = introVideo.getCurrentPosition();
    }

    // login functions
    private void doLogin(String userName, String password) {
        // The progress fragment replaces the form before the network call. On failure the form is
        // shown again, which pushes a new back-stack entry.
        showLoginProgress();
        ParseUser.logInInBackground(userName, password, new LogInCallback() {
            public void done(ParseUser user, ParseException e) {
                if (user != null) {
                    // The session lookup below runs in the background while loginSuccess runs at
                    // once in this callback, so AppState.loginToken may still be unset when
                    // MainActivity starts.
                    AppState.me = new User(user);

                    // get session token
                    ParseSession.getCurrentSessionInBackground(new GetCallback<ParseSession>() {
                        public void done(ParseSession session, ParseException e) {
                            if (session != null)
                                AppState.loginToken = session.getSessionToken();
                        }
                    });

                    // Geo
                    if(AppState.lastGpsLocation != null) {
                        // The last known GPS fix is saved on the user as a geo point, and the save
                        // result is ignored.
                        ParseGeoPoint geoPoint = new ParseGeoPoint(AppState.lastGpsLocation.getLatitude(), AppState.lastGpsLocation.getLongitude());
                        user.put("geo", geoPoint);
                        user.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException pe) { }
                        });
                    }

                    // set tag and alias
                    JPushInterface.setAlias(LoginActivity.this, user.getObjectId() + "", new TagAliasCallback() {
                        @Override
                        public void gotResult(int i, String s, Set<String> set) {
                        }
                    });
                    // The device is registered for push with the Parse object id as its alias, and
                    // with a single tag, en.
                    Set<String> tags = new TreeSet<String>();
                    tags.add("en");
                    JPushInterface.setTags(LoginActivity.this, 1, tags);

                    loginSuccess();
                } else {
                    // The failure toast is shown first, then the form returns so the user can
                    // retry.
                    promptLoginFailed(e);
                    showLoginForm();
                }
            }
        });
    }

    /**
     * Signs in through ParseFacebookUtils, which creates the Parse user on first use. There are
     * three branches: a new account is filled from the static profile fields with fallbacks, a
     * returning account has only some fields overwritten, and any error goes back to the intro.
     */
    private void doFbLogin(final String fbToken) {
        showLoginProgress();
        ParseFacebookUtils.logIn(this, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException err) {
                // FB login and signup at the same time in ParseUser.
                if (err == null && user.isNew())  {
                    Log.e("doFbLogin", "done");
                    AppState.loginToken = user.getSessionToken();
                    // New account: the email is filled only when Parse has none, taking whatever
                    // email the profile lookup stored.
                    if(user.getEmail() == null) {
                        user.setEmail(getFBEmail());
                    }
                    if (getFBUserName() != null) {
                        user.setUsername(getFBUserName());
                    } else {
                        // The username falls back to ACTON followed by the current date string
                        // when no Facebook name was stored; gender falls back to M.
                        user.setUsername("ACTON" + new Date().toString());
                    }
                    if (getFBGender() != null) {
                        user.put("gender", getFBGender());
                    } else {
                        user.put("gender", "M");
                    }
                    if (getFbId() != null) {
                        user.put("fbId", getFbId());
                    }
                    // dob is set to the moment of sign-up.
                    user.put("dob", new Date());
                    // Geo
                    if(AppState.lastGpsLocation != null) {
                        ParseGeoPoint geoPoint = new ParseGeoPoint(AppState.lastGpsLocation.getLatitude(), AppState.lastGpsLocation.getLongitude());
                        user.put("geo", geoPoint);
                    }
                    // The save runs in the background while loginSuccess continues at once, so the
                    // new values reach the server only after MainActivity has started.
                    user.saveInBackground();

                    AppState.me = new User(user);
                    loginSuccess();
                } else if(err == null && user != null) {
                    Log.e("doFbLogin", "error");
                    // Returning account: the email is replaced whenever it differs from the stored
                    // Facebook email, including the dup. form set on a name or email clash.
                    if (user.getEmail() == null || (user.getEmail() != null && !user.getEmail().equals(getFBEmail()))) {
                        user.setEmail(getFBEmail());
                    }
                    // The username is replaced only when it differs from the Facebook name and is
                    // exactly 25 characters long; every other username is kept.
                    if (!user.getUsername().equals(getFBUserName()) && user.getUsername().length() == 25) {
                        user.setUsername(getFBUserName());
                    }

                    // gender is rewritten unconditionally here, so a returning user takes the
                    // latest Graph value, or the default M when no lookup has set one.
                    user.put("gender", getFBGender());
                    if (getFbId() != null) {
                        user.put("fbId", getFbId());
                    }
                    // Geo
                    if(AppState.lastGpsLocation != null) {
                        ParseGeoPoint geoPoint = new ParseGeoPoint(AppState.lastGpsLocation.getLatitude(), AppState.lastGpsLocation.getLongitude());
                        user.put("geo", geoPoint);
                    }
                    user.saveInBackground();

                    AppState.loginToken = user.getSessionToken();
                    AppState.me = new User(user);
                    loginSuccess();
                } else {
                    // Any error reaches this branch, which returns to the intro rather than the
                    // form.
                    promptLoginFailed(err);
                    showLoginIntro();
                }
            }
        });
    }

    /**
     * Logs the Parse error code and picks a toast: username missing, password missing, or a
     * generic failure for any other code.
     */
    private void promptLoginFailed(ParseException e) {
        Log.e(TAG, String.valueOf(e.getCode()));
        if (e.getCode() == USERNAMEMISSING) {
            Toast.makeText(getApplicationContext(), R.string.LoginActivity_username_missing, Toast.LENGTH_SHORT).show();
        } else if (e.getCode() == PASSWORDMISSING) {
            Toast.makeText(getApplicationContext(), R.string.LoginActivity_password_missing, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.LoginActivity_Login_failed, Toast.LENGTH_SHORT).show();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Forgot Password Reset Fragment
    ///////////////////////////////////////////////////////////////////////////////////////
    public static class ForgotPasswordFragment extends Fragment {
        /**
         * Sends a Parse password-reset mail to the typed address and shows the server's message
         * when the request fails.
         */
        private EditText emailText;
        private TextView checkButton;
        private TextView back;
        private String email_send_sucess = "";
        private String email_send_fail = "";


        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Resolved in onAttach, where the fragment has a context for getString; the reset
            // callback then shows the stored text.
            email_send_sucess = getString(R.string.LoginActivity_send);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_forgot_password, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            initView(view);
        }

        private void initView(View view) {
            emailText = view.findViewById(R.id.find_user_email_text);
            checkButton = view.findViewById(R.id.email_check_button);
            back = view.findViewById(R.id.email_check_back);

            checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The text is sent as typed, even when empty. Parse reports any problem
                    // through the callback, whose message is shown unchanged.
                    ParseUser.requestPasswordResetInBackground(emailText.getText().toString(), new RequestPasswordResetCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                Utils.showToast(email_send_sucess);
                            } else {
                                Utils.showToast(e.getMessage());
                            }
                        }
                    });
                }
            });

            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pops this fragment's back-stack entry, returning to whatever
                    // showForgotPassword replaced.
                    getFragmentManager().popBackStack();
                }
            });


        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Loading spinner fragment
    public static class LoginProgressFragment extends Fragment {
        /**
         * Only inflates a progress layout; it holds no state and triggers nothing.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_login_progress, container, false);
        }
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Login form fragment
    public static class LoginFormFragment extends Fragment {
        /**
         * Hosts both sign-in forms: username/password goes through doLogin, and Facebook goes
         * through a UiLifecycleHelper whose session callback gathers profile data and then calls
         * doFbLogin.
         */
        private TextView loginButton;
        private TextView forgotPassword;
        private EditText userNameText, passwordText;
        private LoginButton fbLoginButton;
        private UiLifecycleHelper uiHelper;
        RequestAsyncTask request;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The helper receives each lifecycle call forwarded below (onCreate, onResume,
            // onPause, onDestroy, onActivityResult), which drive the session and this callback.
            uiHelper = new UiLifecycleHelper(getActivity(), new Session.StatusCallback() {
                @Override
                public void call(final Session session, SessionState state, Exception exception) {
                    // Ignores session changes once the host activity is finishing or destroyed,
                    // and acts only on an opened session.
                    if (!LoginFormFragment.this.getActivity().isFinishing() && !LoginFormFragment.this.getActivity().isDestroyed())
                        if (state.isOpened()) {
                            final String fbToken = session.getAccessToken();
                            Log.e("call", "call");
                            // make request to the /me API
                            request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                                // callback after Graph API response with user object
                                @Override
                                public void onCompleted(final GraphUser user, final Response response) {
                                    Log.e("onCompleted", "onCompleted");
                                    // Checks whether another Parse user already has this Facebook
                                    // name as username or this Facebook email. The user already
                                    // linked to this Facebook id is excluded from the match.
                                    ParseQuery<ParseUser> byNameQuery = ParseUser.getQuery();
                                    ParseQuery<ParseUser> byEmailQuery = ParseUser.getQuery();
                                    byNameQuery.whereEqualTo("username", user.getName());
                                    if (response.getGraphObject().getProperty("email") != null) {
                                        byEmailQuery.whereEqualTo("email", response.getGraphObject().getProperty("email"));
                                    }
                                    List<ParseQuery<ParseUser>> queryList = new ArrayList<>();
                                    queryList.add(byNameQuery);
                                    queryList.add(byEmailQuery);
                                    ParseQuery<ParseUser> mainQuery = ParseQuery.or(queryList);
                                    // The account's own user, from an earlier sign-in, is no clash.
                                    mainQuery.whereNotEqualTo("fbId", user.getId());
                                    mainQuery.getFirstInBackground(new GetCallback<ParseUser>() {
                                        @Override
                                        public void done(ParseUser object, ParseException err) {
                                            if (object != null && user != null) {
                                                Log.e("getFirstInBackground", "1111111");
                                                setFBUserName(user.getName() + "1");
                                                if (response.getGraphObject().getProperty("email") != null) {
                                                    setFBEmail("dup." + response.getGraphObject().getProperty("email").toString());
                                                } else {
                                                    setFBEmail(user.getId() + "@facebook.com");
                                                }
                                                if (response.getGraphObject().getProperty("gender") != null) {
                                                    // Graph gender male maps to M, any other value to F,
                                                    // and a missing value to O.
                                                    setFBGender("male".equals(response.getGraphObject().getProperty("gender").toString()) ? "M" : "F");
                                                } else {
                                                    setFBGender("O");
                                                }
                                                setFbId(user.getId());
                                            } else if (object == null && user != null) {
                                                Log.e("getFirstInBackground", "222222");
                                                setFBUserName(user.getName());
                                                if (response.getGraphObject().getProperty("email") != null) {
                                                    setFBEmail(response.getGraphObject().getProperty("email").toString());
                                                } else {
                                                    setFBEmail(user.getId() + "@facebook.com");
                                                }
                                                if (response.getGraphObject().getProperty("gender") != null) {
                                                    setFBGender("male".equals(response.getGraphObject().getProperty("gender").toString()) ? "M" : "F");
                                                } else {
                                                    setFBGender("O");
                                                }
                                                setFbId(user.getId());
                                            }
                                        }
                                    });
                                }
                            }).executeAsync();
                            // The Graph request and the clash query run asynchronously; doFbLogin
                            // is started here right after executeAsync returns.
                            if (fbToken != null) {
                                Log.e("fbToken", "fbToken");
                                ((LoginActivity) getActivity()).doFbLogin(fbToken);
                            }
                        }
                }
            });
            uiHelper.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_login_form, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            initView(view);
        }

        private void initView(View view) {
            userNameText = view.findViewById(R.id.user_name_text);
            passwordText = view.findViewById(R.id.password_text);
            loginButton = view.findViewById(R.id.login_button);
            forgotPassword = view.findViewById(R.id.forgot_password);

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hides the keyboard first. It then signs in only when both fields are
                    // non-empty; otherwise it shows a toast.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
                    }
                    if ((!userNameText.getText().toString().isEmpty()) && (!passwordText.getText().toString().isEmpty())) {
                        ((LoginActivity)getActivity()).doLogin(userNameText.getText().toString(), passwordText.getText().toString());
                    } else {
                        Toast.makeText(getActivity(), R.string.LoginActivity_username_password_missing, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            forgotPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((LoginActivity)getActivity()).showForgotPassword();
                }
            });
            // Binding the button to this fragment sends the Facebook login result to its
            // onActivityResult; the button asks for public_profile and email.
            fbLoginButton = view.findViewById(R.id.fb_login_button);
            fbLoginButton.setFragment(this);
            fbLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        }

        @Override
        public void onResume() {
            super.onResume();
            uiHelper.onResume();
        }
        @Override
        public void onPause() {
            super.onPause();
            uiHelper.onPause();
        }
        @Override
        public void onDestroy() {
            super.onDestroy();
            uiHelper.onDestroy();
        }
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A finished sign-up ends the login. Any other result goes to the Facebook helper, and
            // the read permissions are set again.
            if(requestCode == REQ_REGISTER && resultCode == Activity.RESULT_OK) {
                ((LoginActivity)getActivity()).loginSuccess();
            } else {
                uiHelper.onActivityResult(requestCode, resultCode, data);
                fbLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
            }

        }
        @Override
        public void onSaveInstanceState(Bundle savedState) {
            super.onSaveInstanceState(savedState);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Intro fragment
    public static class LoginIntroFragment extends Fragment {
        /**
         * First screen: Log in opens the form, and Register starts SignUpActivity for a result.
         */
        private Button loginButton, registerButton;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_login_intro, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            initView(view);
        }

        private void initView(View view) {
            loginButton = view.findViewById(R.id.login_button);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((LoginActivity)getActivity()).showLoginForm();
                }
            });
            registerButton = view.findViewById(R.id.register_button);
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivityForResult(new Intent(getActivity(), SignUpActivity.class), REQ_REGISTER);
                }
            });
        }

        /**
         * Only a successful sign-up is acted on; a cancelled one leaves the intro in place.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The sign-up result comes back to this fragment, which started SignUpActivity.
            if (requestCode == REQ_REGISTER && resultCode == Activity.RESULT_OK) {
                ((LoginActivity) getActivity()).loginSuccess();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // From the intro, the task is sent to the back rather than closed. The form returns to the
        // intro and forgot password returns to the form, both through the show methods so the
        // background video changes too. Progress has no case, so back is ignored there.
        if (loginIntroFragment.isVisible()) {
            moveTaskToBack(false);
        } else if (loginFormFragment.isVisible()) {
            showLoginIntro();
        } else if (forgotPasswordFragment.isVisible()) {
            showLoginForm();
        }
    }
}
