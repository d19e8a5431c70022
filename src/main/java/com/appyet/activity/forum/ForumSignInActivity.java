/*
 * Signs the user in to a forum module from a name and password form. A button tap starts a
 * background task that signs in and, on success, loads the user and stores credentials and user
 * data. Back on the main thread, success returns RESULT_OK with the module id for the caller to
 * reopen. A failure shows the server's message or the exception text as a toast.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.actson.mobile.R;
import com.appyet.context.ApplicationContext;

import app.core.model.forum.ForumAccount;
import app.core.service.ForumService.ServiceResult;
import app.core.storage.ForumStore;
import app.core.storage.ThemeHelper;
import app.core.util.BackgroundTask;
import app.core.util.ErrorLogger;

/** Asks for a name and password and signs in; returns RESULT_OK, or shows the server's message. */
public class ForumSignInActivity extends AppCompatActivity {
    private ApplicationContext appContext;
    private long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the layout inflates with it.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        appContext = (ApplicationContext) getApplicationContext();
        // The module id comes from the caller's intent and falls back to 0 when missing.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        findViewById(R.id.sign_in_button).setOnClickListener(v -> new SignInTask(
                ((EditText) findViewById(R.id.sign_in_name)).getText().toString(),
                ((EditText) findViewById(R.id.sign_in_password)).getText().toString()).execute());
    }

    public class SignInTask extends BackgroundTask<Void, Void, ServiceResult<Void>> {
        private final String name;
        private final String password;

        SignInTask(String name, String password) {
            this.name = name;
            this.password = password;
        }

        @Override
        public ServiceResult<Void> doInBackground(Void... params) {
            try {
                // The account is fetched before signing in because the later save calls store data
                // against it.
                ForumAccount account = appContext.forumService.getForumAccount(moduleId);
                ServiceResult<Void> result = appContext.forumService.signIn(name, password);
                if (result.success) {
                    // The user is loaded only after a successful sign-in, before both records are
                    // saved.
                    appContext.forumService.loadUser(moduleId);
                    appContext.forumStore.saveAccount(account, new ForumStore.Credentials(name, password));
                    appContext.forumStore.saveUser(account, account.user);
                }
                return result;
            } catch (Exception ex) {
                // Any exception becomes a result carrying its message, so onPostExecute always
                // gets a value to show; a null message shows as the text "null".
                ErrorLogger.logError(ex);
                ServiceResult<Void> failed = new ServiceResult<>();
                failed.errorMessage = String.valueOf(ex.getMessage());
                return failed;
            }
        }

        @Override
        public void onPostExecute(ServiceResult<Void> result) {
            if (result.success) {
                // The module id goes back in the same extra that MainActivity.onActivityResult
                // reads to reopen the module.
                setResult(RESULT_OK, new Intent().putExtra("ARG_MODULE_ID", moduleId));
                finish();
            } else {
                Toast.makeText(ForumSignInActivity.this, result.errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}
