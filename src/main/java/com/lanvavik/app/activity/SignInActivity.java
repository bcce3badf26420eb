/*
 * Runs the sign-in screen, which offers email and password login plus Google, Facebook and VK
 * sign-in. Every login button first checks the network, records the chosen method in the static
 * loginMethod and opens PromoCodeActivity. When that screen returns, handleActivityResult picks
 * the provider flow by loginMethod and carries the entered code along as a voucher. Provider flows
 * gather a profile map and post it through registerWithProvider, while email login posts
 * credentials directly. On success the user status is stored through KeyStoreUtils and
 * RegResultActivity opens, and its return closes this screen. The response callbacks run on
 * OkHttp's thread and fill shared fields (loginResult, errorMessage, accessToken, userId) that a
 * runOnUiThread block then reads.
 */
package com.lanvavik.app.activity;

import okhttp3.Response;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.CallbackManager;
import com.facebook.login.LoginResult;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.lanvavik.app.handler.VSOkHttpClient;
import com.lanvavik.app.utility.KeyStoreUtils;
import com.lanvavik.app.utility.NetworkUtils;

import io.fluenzity.app.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Relies on helpers inherited from BaseActivity (showReview, showError, findClickableView,
 * getActivity, getHostActivity, requestFocus), which this class calls but does not define.
 */
public class SignInActivity extends BaseActivity {


    private ScrollView scrollView;
    /**
     * Outcome code written by the response callbacks and read on the UI thread: 0 means success, 1
     * a server error, 2 (email only) an unknown email that triggers registration, and -1 an
     * unparsed or unexpected reply.
     */
    int loginResult;
    /**
     * errorMessage is reset to "UNSPECIFIED ERROR" on each response and replaced by server or
     * localized text. username is filled only by the email login response.
     */
    String errorMessage, sessionInfo, username;
    /**
     * Static, so it is shared by all instances of this class. It is set before the promo code
     * screen opens and read when that screen's result arrives, which decides the provider flow.
     */
    private static String loginMethod = "";
    /**
     * Created once in onCreate and non-cancelable. It is shown before each network call and
     * dismissed in the callbacks and in onDestroy.
     */
    private ProgressDialog progressDialog;
    private EditText emailInput, passwordInput;
    private TextInputLayout emailLayout, passwordLayout;
    private static final String activityClassName = SignInActivity.class.getName();
    @BindView(R.id.socialbutton)
    LinearLayout social_normal;
    @BindView(R.id.socialbutton2)
    LinearLayout social_ru;
    /**
     * Built in onCreate with the email scope requested, so handleGoogleSignInResult can read
     * account.getEmail().
     */
    private com.google.android.gms.auth.api.signin.GoogleSignInClient googleClient;
    /**
     * Set by a successful Facebook login and handed to the Graph profile request.
     */
    private com.facebook.AccessToken facebookToken = null;
    /**
     * Appended to the provider name sent to the server, for example "facebook.not" when the
     * activity was started with the is_not extra set to 1.
     */
    private String providerSuffix = "";
    /**
     * Distinguishes the promo code result from the other request codes used here: 1, 2 and 1001.
     */
    private final int promoCodeRequestCode = 341;
    /**
     * Recreated on every Facebook login attempt. handleActivityResult forwards results to it only
     * when it is non-null, so it stays null until the first Facebook attempt.
     */
    private CallbackManager callbackManager;
    /**
     * Filled from the server's JSON fields "id" and "userId" on a successful login.
     */
    String accessToken, userId;
    /**
     * Holds the promo code between the promo screen and the asynchronous Google or VK callback
     * that builds the profile map.
     */
    private String voucher;
    @BindView(R.id.btn_fb)
    Button btn_fb;
    @BindView(R.id.btn_linked_in)
    Button btn_linked_in;
    @BindView(R.id.btn_google)
    Button btn_google;
    @BindView(R.id.btn_we2x_login)
    Button btn_we2x_login;
    @BindView(R.id.btn_we2x_change_password)
    Button btn_we2x_change_password;
    @BindView(R.id.btn_we2x)
    Button btn_we2x;
    /**
     * Self reference that is passed to RegistrationActivity.registerAccount when an unknown email
     * is registered automatically.
     */
    private SignInActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_try_3);
        ButterKnife.bind(this);

        // Title and up navigation are configured, but the bar is hidden right away at the end of
        // this block.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.SignIn);
        getSupportActionBar().hide();

        activity = this;
        // Default sign-in plus the email scope. The email ends up in the profile map sent to the
        // server.
        googleClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build());
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 when the key is missing, so only an explicit value of 1 sets the
            // suffix.
            if (extras.getInt("is_not") == 1) {
                providerSuffix = ".not";
            }

        }
        // Registers the ButterKnife-bound buttons through findClickableView; their ids are the
        // ones switched on in onClick.
        setupButtons();
        Log.i("TAG", "Locale.getDefault().getLanguage(): " + Locale.getDefault().getLanguage());

        if (Locale.getDefault().getLanguage().contains("") || Locale.getDefault().getLanguage().contains("")
                || Locale.getDefault().getLanguage().contains("")) {
            social_normal.setVisibility(View.GONE);
            social_ru.setVisibility(View.VISIBLE);
        } else {
            social_normal.setVisibility(View.VISIBLE);
            social_ru.setVisibility(View.GONE);
        }

        // Not cancelable, so the user cannot dismiss it while a request is still running.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.sending___));
        progressDialog.setTitle(R.string.PleaseWait);
        progressDialog.setCancelable(false);

        scrollView = (ScrollView) findViewById(R.id.sv);
        emailLayout = (TextInputLayout) findViewById(R.id.input_layout_email);
        passwordLayout = (TextInputLayout) findViewById(R.id.input_layout_password);
        emailInput = ((EditText) findViewById(R.id.input_email));
        passwordInput = ((EditText) findViewById(R.id.input_password));
        // Both fields are revalidated after every edit, so error hints update while the user
        // types.
        emailInput.addTextChangedListener(new InputWatcher(emailInput));
        passwordInput.addTextChangedListener(new InputWatcher(passwordInput));

        RelativeLayout btnFb = ((RelativeLayout) findViewById(R.id.facebook));
        RelativeLayout btnGoogle = ((RelativeLayout) findViewById(R.id.google));
        RelativeLayout btnEmail = ((RelativeLayout) findViewById(R.id.btn_login));

        RelativeLayout btnFbRu = ((RelativeLayout) findViewById(R.id.facebook_ru));
        RelativeLayout btnGoogleRu = ((RelativeLayout) findViewById(R.id.google_ru));
        RelativeLayout btnVk = ((RelativeLayout) findViewById(R.id.vk));

        // The regional and normal button sets share the same handlers; the visibility choice above
        // only decides which set is visible.
        btnFbRu.setOnClickListener(v -> startFacebookLogin());
        btnFb.setOnClickListener(v -> startFacebookLogin());
        btnGoogle.setOnClickListener(v -> loginWithGoogle());
        btnGoogleRu.setOnClickListener(v -> loginWithGoogle());
        btnVk.setOnClickListener(v -> loginWithVk());

        // Email login also goes through the promo screen first. Field validation runs only later,
        // in loginWithEmail, after the promo result arrives.
        btnEmail.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetworkUtils.isConnectedToNetwork(getActivity())) {
                            setLoginMethod("email");
                            openPromoCode();

                        } else {
                            showReview(getString(R.string.information), getString(R.string.no_internet), null);
                        }
                    }
                }
        );


        // Logs the signing certificate fingerprint as reported by the VK SDK. Any failure is
        // ignored so that it never blocks the screen from opening.
        try {
            Log.i("TAG", "fingerprints " + Arrays.toString(com.vk.sdk.util.VKUtil.getCertificateFingerprint(this, getPackageName())));

        } catch (Exception e) {

        }

        com.lanvavik.app.model.User.cleanCache();

    }

    @Override
    public void onDestroy() {
        // Dismissed before super so that a dialog still showing is not left attached to a
        // destroyed window.
        hideProgress();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        com.lanvavik.app.model.User.cleanCache();
        super.onPause();
    }


    public void backClick(View view) {
        finish();
    }

    /**
     * Static because loginMethod is static. It returns the value it just set, which the email
     * button ignores.
     */
    static String setLoginMethod(String login_method) {
        loginMethod = login_method;
        return loginMethod;
    }

    private void setupButtons() {


        // btn_we2x_login is registered here but has no case in onClick, so its clicks reach the
        // default branch.
        findClickableView(R.id.btn_fb);
        findClickableView(R.id.btn_linked_in);

        findClickableView(R.id.btn_google);

        findClickableView(R.id.btn_we2x_login);
        findClickableView(R.id.btn_we2x);
        findClickableView(R.id.btn_we2x_change_password);


    }

    @Override
    public void onClick(View v) {
        // Each social case goes through the same network check and promo screen as the layout
        // buttons; the LinkedIn button only shows a message.
        switch (v.getId()) {
            case R.id.btn_fb:
                startFacebookLogin();

                break;
            case R.id.btn_google:
                loginWithGoogle();

                break;
            case R.id.btn_linked_in:
                showError(null, "Yet to implement.");
                break;
            case R.id.btn_we2x:

                openRegistration();

                break;
            case R.id.btn_we2x_change_password:
                openChangePassword();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation is treated exactly like the back button.
        onBackPressed();
        return true;
    }

    // A request code to be passed to startActivity() for the
    // Google Sign-in process. This same code must be used for the
    // subsequent onActivityResult().
    final int googleSignInRequestCode = 1001;


    // Creates and starts a Google Sign-In intent
    private void startGoogleSignIn() {
        Log.i("TAG", "trace_login: signIn");
        Intent signInIntent = googleClient.getSignInIntent();
        // The result returns through onActivityResult under request code 1001, where
        // handleActivityResult passes it to handleGoogleSignInResult.
        startActivityForResult(signInIntent, googleSignInRequestCode);
    }

    private void startVkLogin() {
        try {

            // Asks for the email scope. The outcome comes back through onActivityResult and is
            // handled by the VKSdk.onActivityResult branch of handleActivityResult; exceptions are
            // only logged.
            VKSdk.login(this, "email");
        } catch (Exception e) {
            Log.i("TAG", e.toString(), e);

        }

    }

    private void loginWithGoogle() {
        // The Google intent itself starts only after the promo screen returns OK, from
        // handleActivityResult.
        if (NetworkUtils.isConnectedToNetwork(getActivity())) {
            loginMethod = "google";
            openPromoCode();
        } else {
            showReview(getString(R.string.information), getString(R.string.no_internet), null);
        }
    }

    private void loginWithVk() {
        // The method value set here is the one handleActivityResult maps to startVkLogin once the
        // promo screen returns.
        if (NetworkUtils.isConnectedToNetwork(getActivity())) {
            loginMethod = "";
            openPromoCode();
        } else {
            showReview(getString(R.string.information), getString(R.string.no_internet), null);
        }
    }

    private void openChangePassword() {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivity(intent);
    }

    /**
     * RegistrationActivity returning result code 3 closes this screen (see handleActivityResult).
     */
    final int registrationRequestCode = 2;

    private void openRegistration() {
        Intent intent = new Intent(this, RegistrationActivity.class);
        startActivityForResult(intent, registrationRequestCode);
    }

    /**
     * Any return from RegResultActivity, whatever its result code, finishes this activity.
     */
    final int regResultRequestCode = 1;

    private void openRegResult() {
        Intent intent = new Intent(this, RegResultActivity.class);
        startActivityForResult(intent, regResultRequestCode);
    }


    /**
     * PromoCodeActivity is expected to return RESULT_OK with a USER_CODE_INPUT extra. Only then
     * does the chosen login flow continue.
     */
    private void openPromoCode() {
        Intent intent = new Intent(this, PromoCodeActivity.class);

        startActivityForResult(intent, promoCodeRequestCode);
    }

    /**
     * Checks this class's own request codes first, then offers the result to the VK SDK, and
     * finally forwards it to the Facebook callback manager. A promo result that is not OK, or has
     * no data, fails its branch and falls through to the VK and Facebook handlers.
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("TAG", "trace_login: onActivityResult");

        if (requestCode == googleSignInRequestCode) {
            Log.i("TAG", "trace_login: onActivityResult Google");


            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data);

            handleGoogleSignInResult(task);

        } else if (requestCode == regResultRequestCode) {
            // Returning from RegResultActivity means the login has completed, so the sign-in
            // screen closes regardless of the result code.
            finish();

        } else if (requestCode == registrationRequestCode) {
            // Result code 3 from registration closes the sign-in screen; any other code leaves it
            // open.
            if (resultCode == 3) {
                finish();
            }

        } else if (requestCode == promoCodeRequestCode
                && resultCode == Activity.RESULT_OK
                && data != null) {
            // getStringExtra returns null if the promo screen sent no code. The Facebook, email
            // and VK paths leave out a null voucher when they build their maps.
            String promoCode = data.getStringExtra("USER_CODE_INPUT");

            if (loginMethod.equals("facebook")) {

                // Facebook receives the code as a parameter, and its callbacks capture it rather
                // than reading the voucher field.
                loginWithFacebook(promoCode);

            } else if (loginMethod.equals("google")) {

                voucher = promoCode;
                // The code is saved in the field because the Google result arrives later in a
                // separate onActivityResult call.
                startGoogleSignIn();

            } else if (loginMethod.equals("email")) {

                voucher = promoCode;


                // Validation, the network check and the request all happen inside loginWithEmail.
                loginWithEmail(promoCode);
            } else if (loginMethod.equals("")) {

                voucher = promoCode;


                // As with Google, the code is kept in the field until the VK token callback builds
                // the profile.
                startVkLogin();
            }
        } else if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<com.vk.sdk.VKAccessToken>() {
            @Override
            public void onResult(com.vk.sdk.VKAccessToken result) {
                // Пользователь успешно авторизовался
                try {
                    // After authorization, fetches the current user's profile; the response's
                    // parsed model is a list whose first entry is that user.
                    com.vk.sdk.api.VKApi.users().get().executeWithListener(new com.vk.sdk.api.VKRequest.VKRequestListener() {

                        @Override
                        public void onComplete(VKResponse response) {


                            // The cast and get(0) assume the list holds at least one user; any
                            // exception thrown in the listener itself is not caught by the try
                            // around executeWithListener.
                            VKApiUserFull user = (VKApiUserFull) ((VKList) response.parsedModel).get(0);

                            Log.i("VK User name", user.first_name + " " + user.last_name + " " + result.email + " " + user.photo_200);

                            // The email comes from the access token, not the user model. Without
                            // it the user sees a message, and the dialog's handler opens
                            // RegistrationActivity.
                            if (result.email == null) {

                                showReview("", getString(R.string.email_not_exists), new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        startActivity(new Intent(getHostActivity(), RegistrationActivity.class));
                                    }
                                });

                            } else {
                                String username = user.first_name;
                                String email = result.email;
                                String photo_url = user.photo_200;

                                // Keys follow the set registerWithProvider expects: username,
                                // email, photo_url and provider, with voucher and referrer added
                                // when present.
                                Map<String, String> profileInfo = new HashMap<>();
                                profileInfo.put("username", username);
                                profileInfo.put("email", email);
                                profileInfo.put("photo_url", photo_url);
                                profileInfo.put("provider", "" + providerSuffix);

                                // The voucher is included only when a promo code was actually
                                // returned.
                                if (voucher != null) {
                                    profileInfo.put("voucher", voucher);
                                }


                                registerWithProvider(profileInfo);
                            }
                        }
                    });

                } catch (Exception e) {
                    Log.i("TAG", e.toString(), e);

                }
            }

            @Override
            public void onError(com.vk.sdk.api.VKError error) {
                // Authorization errors are only logged; no message is shown and no progress dialog
                // was opened for this path.
                Log.i("TAG", "VKError");
                // Произошла ошибка авторизации (например, пользователь запретил авторизацию)
            }
        })) {

            if (callbackManager != null) callbackManager.onActivityResult(requestCode, resultCode, data);
        } else {
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handled after super, so the base class sees the result first.
        handleActivityResult(requestCode, resultCode, data);

    }

    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            Log.i("TAG", "trace_login: handleSignInResult");
            // getResult throws ApiException when sign-in failed or was cancelled. The catch below
            // only logs it, so the user sees no message.
            GoogleSignInAccount account = completedTask.getResult(com.google.android.gms.common.api.ApiException.class);

            Map<String, String> profileInfo = new HashMap<>();
            profileInfo.put("username", account.getDisplayName());
            // The Google account id is sent in the "password" field of the provider registration.
            profileInfo.put("password", account.getId());
            profileInfo.put("email", account.getEmail());

            // getPhotoUrl is null for accounts without a picture, so an empty value is sent
            // instead of calling toString on null.
            if (account.getPhotoUrl() == null) {
                profileInfo.put("photo_url", "");
            } else {
                profileInfo.put("photo_url", account.getPhotoUrl().toString());

            }
            // For example "google.not" when the screen was opened with is_not set to 1.
            profileInfo.put("provider", "google" + providerSuffix);
            profileInfo.put("voucher", voucher);
            registerWithProvider(profileInfo);

        } catch (com.google.android.gms.common.api.ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.d("GOOGLE", e.toString());
            Log.w("GOOGLE ERROR", "signInResult:failed code=" + e.getStatusCode());

        }
    }

    private String getSavedReferrer() {
        // Read from private preferences file "re" under key "code". The default is returned when
        // nothing has been saved.
        SharedPreferences prefs = getSharedPreferences("re", MODE_PRIVATE);
        return prefs.getString("code", "");
    }

    //profileInfo: username, email, photo_url, provider
    private void registerWithProvider(Map<String, String> profileInfo) {
        Log.i("TAG", "trace_login: doVSRegisterWithProvider");
        // Adds the referrer to the caller's own map, which is the same map the UI callback reads
        // email and username from below.
        profileInfo.put("referrer", getSavedReferrer());

        try {
            // Checked before showProgress, so no dialog appears when offline.
            if (!NetworkUtils.isConnectedToNetwork(getActivity())) {

                showReview(getString(R.string.information), getString(R.string.no_internet), null);
                return;
            }
            showProgress();
            // Builds a signed POST to "login_from_provider" carrying every entry of the profile
            // map.
            okhttp3.Request request = VSOkHttpClient.requestSigned("login_from_provider", "POST", profileInfo, "email");
            Log.i("TAG", "trace_login: doVSRegisterWithProvider: " + request.url().toString() + profileInfo.keySet().toString());

            // enqueue runs the callbacks below on OkHttp's background thread, which is why the
            // result handling is wrapped in runOnUiThread.
            VSOkHttpClient.getClient().newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    Log.e("TAG", "trace_login: onFailure", e);
                    call.cancel();
                    // The IOException message becomes the text shown to the user, and the progress
                    // dialog is then dismissed.
                    errorMessage = e.getMessage();
                    showError("Error", errorMessage);
                    hideProgress();

                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    Log.i("TAG", "trace_login: onResponse");
                    // The body can be read only once, so it is kept as a string for parsing and
                    // logging.
                    String responseBody = response.body().string();
                    // The shared fields are reset per response so values from an earlier attempt
                    // do not carry over into this one.
                    errorMessage = "UNSPECIFIED ERROR";
                    String codeError = "";
                    sessionInfo = "";
                    loginResult = -1;
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        Log.d("", json.toString());

                        // Success requires both keys. For example {"id":"t1","userId":"7"} sets
                        // loginResult to 0 with accessToken "t1" and userId "7".
                        if (json.has("id") && json.has("userId")) {
                            accessToken = json.getString("id");
                            userId = json.getString("userId");
                            Log.d("", "successful login!");
                            loginResult = 0;
                            sessionInfo = "accessToken=" + accessToken + ", userId=" + userId;

                        } else if (json.has("error")) {
                            // The message becomes "code::description". If reading fails, it
                            // becomes whatever code was read followed by "::", so a missing code
                            // gives just "::".
                            loginResult = 1;
                            try {
                                codeError = "";
                                codeError = json.getJSONObject("error").getString("code");
                                errorMessage = codeError + "::" + json.getJSONObject("error").getString("description");
                            } catch (Exception e) {
                                Log.e("", "codeError ERROR::" + e.toString(), e);
                                errorMessage = codeError + "::";
                            }
                        } else {
                            // Neither success nor error: loginResult stays -1 and the message
                            // stays "UNSPECIFIED ERROR".
                            Log.e(activityClassName, "codeError ERROR::RESPONSE WAS NOT ABLE TO PARSE");
                        }
                    } catch (Exception e) {
                        // A body that is not valid JSON also leaves loginResult at -1.
                        Log.i("TAG", "trace_login: onResponse: " + e.toString());
                        Log.e("", e.toString(), e);
                    }

                    SignInActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                if (loginResult == 0) {
                                    // Stores status "4" together with the server ids and the email
                                    // and username from the profile map, then shows
                                    // RegResultActivity, whose return finishes this activity.
                                    KeyStoreUtils.setUserStatusDetailed(SignInActivity.this, "4", userId, accessToken, profileInfo.get("email"), "", profileInfo.get("username")

                                    );
                                    openRegResult();

                                } else {
                                    showError("Error", errorMessage);

                                }

                            } catch (Exception e) {
                                Log.e("TAG", e.toString(), e);

                            } finally {

                                // finally ensures the dialog is dismissed even if storing the
                                // status or opening the next screen throws.
                                hideProgress();
                            }
                        }
                    });
                }
            });

        } catch (Exception e) {
            // Errors thrown while building or enqueuing the request are only logged.
            Log.e("ERROR", e.toString());
        }
    }

    private void showProgress() {
        // The guard prevents a second show call while a request is already in progress.
        if (!progressDialog.isShowing()) progressDialog.show();
    }

    private void hideProgress() {
        try {
            // The null check covers onDestroy running before onCreate finished, and any exception
            // from dismiss is ignored.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        } catch (Exception e) {
        }
    }


    /**
     * A new CallbackManager is created and registered with the LoginManager singleton on each
     * call. The login result reaches it through the forwarding at the end of handleActivityResult.
     */
    private void loginWithFacebook(String voucher) {
        Log.i("TAG", "facebook.logInToFacebookNow");


// Callback registration
        callbackManager = CallbackManager.Factory.create();
        com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager, new com.facebook.FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i("TAG", "facebook.logInToFacebookNow OK");

                // The token is kept in the field and used right away, together with the captured
                // voucher, to fetch the profile.
                facebookToken = loginResult.getAccessToken();
                fetchFacebookProfile(facebookToken, voucher);
            }

            @Override
            public void onCancel() {
                Log.i("TAG", "facebook.logInToFacebookNow on cancel");

                // Logging out on cancel means the next attempt starts from a logged-out state.
                logOutFacebook();
            }

            @Override
            public void onError(com.facebook.FacebookException error) {
                Log.i("TAG", "facebook.logInToFacebookNow on error");
                // Errors are only logged, and no dialog is shown to the user.
                Log.e(activityClassName, error.toString());
            }
        });

        com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    // Asks for a promo code before logging in with Facebook
    private void startFacebookLogin() {
        Log.i("TAG", "logInToFacebook()_1");

        // The Facebook login itself starts only after the promo screen returns OK, through
        // loginWithFacebook.
        if (NetworkUtils.isConnectedToNetwork(getActivity())) {
            loginMethod = "facebook";
            openPromoCode();
        } else {
            showReview(getString(R.string.information), getString(R.string.no_internet), null);
        }
    }

    // Fetches the Facebook profile for the given access token
    // and registers with our server using it.
    private void fetchFacebookProfile(com.facebook.AccessToken facebookAccessToken, final String voucher) {

        // The network is checked again because this runs asynchronously after the Facebook login.
        if (NetworkUtils.isConnectedToNetwork(getActivity())) {
            Log.i("TAG", "facebook.getUserProfile() OK ");
            // Graph "me" request. Its callback builds the profile map and hands it to
            // registerWithProvider.
            GraphRequest facebookReq = GraphRequest.newMeRequest(facebookAccessToken, new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject fbUsrObj, GraphResponse response) {
                    try {
                        Log.i("TAG", "facebook.getUserProfile() on completed " + response.toString());
                        // Without an email the user sees an explanation, and the dialog's handler
                        // restarts the Facebook login with the same voucher.
                        if (fbUsrObj.has("email")) {
                            String username = fbUsrObj.getString("name");
                            String email = fbUsrObj.getString("email");
                            // getString throws when "id" is absent, which sends control to the
                            // catch below.
                            fbUsrObj.getString("id");
                            JSONObject picture = fbUsrObj.getJSONObject("picture");

                            Map<String, String> profileInfo = new HashMap<>();
                            profileInfo.put("username", username);
                            profileInfo.put("email", email);
                            // The photo address is nested as picture.data.url in the Graph
                            // response.
                            profileInfo.put("photo_url", picture.getJSONObject("data").getString("url"));
                            profileInfo.put("provider", "facebook" + providerSuffix);
                            if (voucher != null) {
                                profileInfo.put("voucher", voucher);
                            }

                            registerWithProvider(profileInfo);
                        } else {
                            showReview(getString(R.string.facebook_login_email_title)
                                    , getString(R.string.facebook_login_email_desc), new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            loginWithFacebook(voucher);
                                        }
                                    });
                        }
                    } catch (Exception e) {
                        // Any JSON or lookup failure shows a generic Facebook error, and a failure
                        // to show that dialog is itself ignored.
                        try {
                            showReview(getString(R.string.information)
                                    , getString(R.string.facebook_error), null);
                        } catch (Exception controlException) {
                        }
                        Log.e("TAG", "getUserProfile() exception ", e);
                    }
                }
            });
            Bundle parameters = new Bundle();
            // Limits the response to these fields and asks for a picture 200 pixels wide.
            parameters.putString("fields", "id,name,email,picture.width(200)");
            facebookReq.setParameters(parameters);
            facebookReq.executeAsync();


        } else {
            Log.i("TAG", "facebook.getUserProfile() NO NET ");
            showReview(getString(R.string.information)
                    , getString(R.string.no_internet), null);
        }
    }

    private void logOutFacebook() {
        // Log the user out of Facebook
        com.facebook.login.LoginManager.getInstance().logOut();
    }

    public void onClickForgotPassword(View v) {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);

        // Opened without expecting a result, so returning from it leaves this screen as it was.
        startActivity(intent);
    }

    public void onClickCreateAccount(View v) {

        // Same path as the registration button, so result code 3 from registration also closes
        // this screen.
        openRegistration();
    }

    private boolean validateEmail() {
        // The text is trimmed, must be non-empty and must match Android's email pattern. On
        // failure the field shows an error and takes focus; otherwise the error is cleared.
        String email = emailInput.getText().toString().trim();

        if (email.isEmpty() || !isValidEmail(email)) {
            emailLayout.setError(getString(R.string.not_valid_mail));
            requestFocus(emailInput);
            return false;
        } else {
            emailLayout.setErrorEnabled(false);
        }

        return true;
    }

    private Boolean isInvalidPassword(String password) {
        // Invalid when blank, when the field holds fewer than 8 characters, or when it is all
        // digits. For example "1234567" fails on length and "12345678" fails as digits only.
        if (password.trim().isEmpty() || passwordInput.length() < 8
                || password.matches("^[0-9]*$")) {
            return true;
        } else return password.matches("");
    }

    private boolean validatePassword() {

        // Sets or clears the password field's error and returns whether the password passed.
        if (isInvalidPassword(passwordInput.getText().toString())) {

            passwordLayout.setError(getString(R.string.not_valid_password));
            requestFocus(passwordInput);
            return false;
        } else {

            passwordLayout.setErrorEnabled(false);

        }

        return true;
    }

    private static boolean isValidEmail(String email) {
        // Returns false for null or empty input before the pattern matcher is reached.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private String getEmailText() {
        return emailInput.getText().toString();
    }

    private String getUsernameFromEmail() {
        try {
            // Takes the text before the first '@'. If splitting throws, the whole text is returned
            // instead.
            return emailInput.getText().toString().split("@")[0];

        } catch (Exception e) {

        }
        return emailInput.getText().toString();
    }

    private String getPasswordText() {
        return passwordInput.getText().toString();
    }

    /**
     * One watcher class serves both fields and picks the validator by the id of the view it was
     * created with.
     */
    private class InputWatcher implements TextWatcher {
        private View view;

        private InputWatcher(View view) {
            this.view = view;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Handler method for any text change (text value and/or formatting,
            // including assistive typing information e.g. autocorrection suggestions).
            switch (view.getId()) {
                case R.id.input_email:
                    validateEmail();
                    break;
                case R.id.input_password:
                    validatePassword();
                    break;

            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            // Handler method for not-yet-actually-applied changes.
        }

        @Override

        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Handler method for actually-applied changes.
        }
    }

    private void loginWithEmail(String voucher) {
        // Validates both fields, checks the network, then posts the email, password and optional
        // voucher to the login endpoint.
        Log.i("TAG", "doVSLogin called");

        try {
            // Calling both validators first lets both fields show their errors. The check below
            // short-circuits, so on its own it would skip the email check whenever the password
            // fails.
            validatePassword();
            validateEmail();

            if (!validatePassword() || !validateEmail()) {
                return;
            }

            if (!NetworkUtils.isConnectedToNetwork(getActivity())) {

                showReview("Error", getString(R.string.no_internet), null);
                return;
            }
            Map<String, String> postData = new HashMap<>();
            postData.put("password", getPasswordText());
            postData.put("email", getEmailText());
            if (voucher != null) {
                postData.put("voucher", voucher);

                Log.i("TAG", "doVSLogin voucher ok");
            } else {
                Log.i("TAG", "doVSLogin voucher fail");
            }

            showProgress();

            // include=user asks for the user object, which is read below for the username.
            String args = "api/users/login?include=user";

            okhttp3.Request request = VSOkHttpClient.request(args, "POST", postData);


            try {

                Log.i("TAG", "doVSLogin getClient URL " + request.url().toString());
                Log.i("TAG", "doVSLogin getClient HEADERS " + request.headers().toString());
                Log.i("TAG", "doVSLogin getClient POST " + Arrays.toString(postData.keySet().toArray()));
            } catch (Exception e) {
            }


            VSOkHttpClient.getClient().newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    Log.e("TAG", "doVSLogin failure" + e.toString(), e);
                    call.cancel();
                    errorMessage = e.getMessage();
                    showError("Error", errorMessage); // specific error message, e.g. "no network"
                    hideProgress();

                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    // Read once and logged, then parsed below.
                    String responseBody = response.body().string();
                    Log.i("TAG", "loginResponse: " + responseBody);
                    errorMessage = "UNSPECIFIED ERROR";
                    String codeError = "";
                    sessionInfo = "";
                    loginResult = -1;
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        Log.d("", json.toString());

                        // Success: the token and user id are stored, and the username is taken
                        // from the nested user object when present.
                        if (json.has("id") && json.has("userId")) {
                            accessToken = json.getString("id");
                            userId = json.getString("userId");
                            Log.d("", "successful login!");
                            loginResult = 0;
                            sessionInfo = "accessToken=" + accessToken + ", userId=" + userId;
                            // grab the username, if the response has one
                            username = "";
                            if (json.has("user")) {
                                JSONObject userJson = json.getJSONObject("user");
                                if (userJson.has("username")) {
                                    username = userJson.getString("username");
                                }
                            }
                        } else {
                            if (json.has("error")) {
                                // An error message "email failed" sets status 2, which makes the
                                // UI step below register the account instead of showing an error.
                                if (json.getJSONObject("error").has("message")
                                        && json.getJSONObject("error").getString("message").equals("email failed")) {
                                    loginResult = 2; // Status: delegate to the registration method.
                                    Log.i("TAG", "loginResponse start automatic register");
                                } else {

                                    Log.i("TAG", "loginResponse generic register fail");
                                    loginResult = 1;
                                    codeError = "";
                                    try {
                                        codeError = json.getJSONObject("error").getString("code");
                                    } catch (Exception e) {
                                        Log.e("", "codeError ERROR::" + e.toString());
                                    }
                                    // An unverified email keeps the error status but shows the
                                    // verify-email text and stores status "3" with the email, the
                                    // password and, when error.details holds it, the userId.
                                    if (codeError.equals("LOGIN_FAILED_EMAIL_NOT_VERIFIED")) {
                                        errorMessage = getString(R.string.verify_email);
                                        String userId = "";
                                        try {
                                            userId = json.getJSONObject("error").getJSONObject("details").getString("userId");
                                        } catch (Exception e) {

                                            //do nothing, just can't populate the userId in the status
                                        }
                                        KeyStoreUtils.setUserStatusDetailed(SignInActivity.this, "3",
                                                userId,
                                                "", getEmailText(), getPasswordText(), "");

                                    } else if (codeError.equals("LOGIN_FAILED")) {
                                        // Other codes keep "UNSPECIFIED ERROR" as the shown
                                        // message.
                                        errorMessage = getString(R.string.not_valid_credentials);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("", e.toString());
                    }

                    // Runs on the UI thread. Status 0 stores "4" with the token, email, password
                    // and username and opens RegResultActivity. Status 2 registers the account.
                    // Anything else shows errorMessage.
                    SignInActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                if (loginResult == 0) {
                                    KeyStoreUtils.setUserStatusDetailed(SignInActivity.this, "4",
                                            userId,
                                            accessToken, getEmailText(), getPasswordText(), username);
                                    openRegResult();

                                } else if (loginResult == 2) {
                                    // Uses the voucher parameter captured by this callback, and a
                                    // username built from the part of the email before '@'.
                                    RegistrationActivity.registerAccount(voucher, getUsernameFromEmail(), getPasswordText(), getEmailText(), activity, getHostActivity());
                                } else {
                                    showError("Error", errorMessage);

                                }

                            } catch (Exception e) {
                                e.printStackTrace();

                            } finally {
                                // The dialog is dismissed on every path through this block,
                                // including exceptions.
                                hideProgress();
                            }
                        }
                    });
                }
            });

        } catch (Exception e) {
            // Errors thrown before or while enqueuing the request are only logged.
            Log.i("TAG", "doVSLogin error: " + e.toString(), e);

            Log.e("ERROR", e.toString());
        }
    }


}
