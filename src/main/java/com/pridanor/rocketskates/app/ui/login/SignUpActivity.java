/*
 * Collects a user name, e-mail and password, and rejects the form while any field is empty.
 * Otherwise it creates a ParseUser and signs it up in the background. The button stays disabled
 * while the request runs and is enabled again in the callback, whatever the outcome. On success
 * the user and its session token go into AppState, then the result is set and the screen closes.
 */
package com.pridanor.rocketskates.app.ui.login;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.model.User;
import com.pridanor.rocketskates.app.ui.BasePortraitActivity;
import com.pridanor.rocketskates.app.utils.Utils;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

/**
 * Registers a new Parse user. On success the user is signed in and LoginActivity gets RESULT_OK,
 * which ends login there.
 */
public class SignUpActivity extends BasePortraitActivity {

    private EditText userNameText, emailText, passwordText;
    private Button signUpButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(savedInstanceState);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sign_up);
        userNameText = findViewById(R.id.user_name_text);
        emailText = findViewById(R.id.email_text);
        passwordText = findViewById(R.id.password_text);
        signUpButton = findViewById(R.id.sign_up_button);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName = userNameText.getText().toString();
                String email = emailText.getText().toString();
                String password = passwordText.getText().toString();
                // Only emptiness is checked here. Text of spaces alone passes, and any format
                // rules are left to the server.
                if (userName.isEmpty() || email.isEmpty() || password.isEmpty()) {
                    Toast.makeText(SignUpActivity.this, R.string.signup_fields_missing, Toast.LENGTH_SHORT).show();
                } else {
                    doSignUp(userName, email, password);
                }
            }
        });
    }

    private void doSignUp(String userName, String email, String password) {
        // Disabled until the callback runs, so a second tap cannot start another sign-up while one
        // is pending.
        signUpButton.setEnabled(false);
        // Declared final so the callback reads the session token of this same user.
        final ParseUser user = new ParseUser();
        user.setUsername(userName);
        user.setEmail(email);
        user.setPassword(password);
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                signUpButton.setEnabled(true);
                if (e == null) {
                    // Sign-up also signs the user in, so LoginActivity continues as after a login.
                    AppState.me = new User(user);
                    AppState.loginToken = user.getSessionToken();
                    // RESULT_OK is set only on success. Leaving any other way keeps the activity's
                    // default cancelled result.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // The server's message, e.g. a taken user name or e-mail.
                    Utils.showToast(e.getMessage());
                }
            }
        });
    }
}
