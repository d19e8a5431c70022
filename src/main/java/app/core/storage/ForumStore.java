package app.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import app.core.model.forum.ForumAccount;

/** The stored sign-in of each forum module: its credentials and its user. */
public class ForumStore {
    public static class Credentials {
        public final String userName;
        public final String password;

        public Credentials(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }
    }

    private final Context context;

    public ForumStore(Context context) {
        this.context = context;
    }

    public String getUserName(ForumAccount account) {
        return prefs(account).getString("UserName", null);
    }

    public String getPassword(ForumAccount account) {
        return prefs(account).getString("Password", null);
    }

    /** Stores the user, or clears it when user is null. */
    public void saveUser(ForumAccount account, ForumAccount.User user) {
        prefs(account).edit().putString("User", user == null ? null : new Gson().toJson(user)).apply();
    }

    /** Stores the credentials, or clears them when credentials is null. */
    public void saveAccount(ForumAccount account, Credentials credentials) {
        prefs(account).edit()
                .putString("UserName", credentials == null ? null : credentials.userName)
                .putString("Password", credentials == null ? null : credentials.password)
                .apply();
    }

    private SharedPreferences prefs(ForumAccount account) {
        return context.getSharedPreferences("forum_" + account.moduleId, Context.MODE_PRIVATE);
    }
}
