/*
 * Wraps a forum's JSON API for the app's forum modules: each public call resolves the module's
 * base address from metadata, sends one HTTP request through call and folds the reply into the
 * cached ForumAccount or a ServiceResult. The accounts map is guarded by the object's monitor. One
 * session cookie, taken from any reply's Set-Cookie header, is sent with every later request to
 * whichever module. getForumAccount, and the load methods that use it, select the module that
 * signIn posts to, so one of them must run first.
 */
package app.core.service;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.core.model.forum.ForumAccount;
import app.core.model.forum.ForumStatistics;

/**
 * The app's forum client. Each forum module's JSON data gives the forum's address; calls are JSON
 * over HTTP, and a sign-in opens a session kept as a cookie.
 */
public class ForumService {
    /**
     * signIn returns success false with null data and a null errorMessage when credentials are
     * missing.
     */
    public static class ServiceResult<T> {
        public boolean success;
        public T data;
        public String errorMessage;
    }

    /**
     * Status code and decoded body of one request; body is empty when the server sent no readable
     * stream.
     */
    private static class Reply {
        int code;
        String body;
    }

    private final Metadata metadata;
    private final Gson gson = new Gson();
    private final Map<Long, ForumAccount> accounts = new HashMap<>();
    /**
     * Written by getForumAccount and read by signIn to choose the module to post to.
     */
    private long currentModuleId;
    /**
     * Read and written by call on whichever thread runs it, hence volatile; null means no session.
     */
    private volatile String sessionCookie;

    public ForumService(Metadata metadata) {
        this.metadata = metadata;
    }

    /** The one account kept for the module; the module becomes the one signIn talks to. */
    public synchronized ForumAccount getForumAccount(long moduleId) {
        // Set before the lookup so even an existing account becomes the target of the next signIn.
        currentModuleId = moduleId;
        ForumAccount account = accounts.get(moduleId);
        if (account == null) {
            account = new ForumAccount(moduleId);
            accounts.put(moduleId, account);
        }
        return account;
    }

    public void loadAccount(long moduleId) throws IOException {
        // A non-200 reply leaves any earlier profile in place.
        Reply reply = call(moduleId, "GET", "features", null);
        if (reply.code == 200) {
            getForumAccount(moduleId).profile = gson.fromJson(reply.body, ForumAccount.Profile.class);
        }
    }

    public boolean isSignedIn() {
        return sessionCookie != null;
    }

    /** Signs in to the current module's forum; a failure carries the server's message. */
    public ServiceResult<Void> signIn(String userName, String password) throws IOException {
        ServiceResult<Void> result = new ServiceResult<>();
        // Missing credentials send nothing and give success false with no message.
        if (userName == null || password == null) {
            return result;
        }
        JsonObject body = new JsonObject();
        body.addProperty("name", userName);
        body.addProperty("password", password);
        // Posts to currentModuleId, the last module passed to getForumAccount; a 200 reply's
        // cookie is stored by call.
        Reply reply = call(currentModuleId, "POST", "signin", body.toString());
        result.success = reply.code == 200;
        result.errorMessage = result.success ? null : message(reply);
        return result;
    }

    public void loadUser(long moduleId) throws IOException {
        // Without a session nothing is asked for, and the cached user stays as it is.
        if (sessionCookie == null) {
            return;
        }
        Reply reply = call(moduleId, "GET", "user", null);
        // A refused request clears the user, so the account then reads as signed out.
        getForumAccount(moduleId).user = reply.code == 200 ? gson.fromJson(reply.body, ForumAccount.User.class) : null;
    }

    public boolean signOut(long moduleId) {
        try {
            return call(moduleId, "POST", "signout", "{}").code == 200;
        } catch (IOException ex) {
            return false;
        } finally {
            // Runs even when the request fails or forumUrl throws, so the local session always
            // ends.
            sessionCookie = null;
        }
    }

    public synchronized void clearCache() {
        // Later accounts start without profile, user or info, so their capability checks read
        // false until reloaded; the session cookie is kept.
        accounts.clear();
    }

    public void loadForumInfo(long moduleId) throws IOException {
        Reply reply = call(moduleId, "GET", "info", null);
        if (reply.code == 200) {
            getForumAccount(moduleId).forumInfo = gson.fromJson(reply.body, ForumAccount.ForumInfo.class);
        }
    }

    public ServiceResult<ForumStatistics> getForumStatistics(long moduleId) throws IOException {
        Reply reply = call(moduleId, "GET", "statistics", null);
        ServiceResult<ForumStatistics> result = new ServiceResult<>();
        result.success = reply.code == 200;
        if (result.success) {
            result.data = gson.fromJson(reply.body, ForumStatistics.class);
        } else {
            result.errorMessage = message(reply);
        }
        return result;
    }

    private String message(Reply reply) {
        try {
            // An empty body makes Gson return null, and a missing or non-string error field
            // throws; both fall back to the status code, e.g. HTTP 503.
            return gson.fromJson(reply.body, JsonObject.class).get("error").getAsString();
        } catch (RuntimeException ex) {
            return "HTTP " + reply.code;
        }
    }

    private String forumUrl(long moduleId) {
        // Linear search of the metadata modules by id; the matching module's JsonData must carry a
        // string url.
        for (MetadataModule module : metadata.MetadataModules) {
            if (module.Id == moduleId) {
                return gson.fromJson(module.JsonData, JsonObject.class).get("url").getAsString();
            }
        }
        throw new IllegalArgumentException("No forum module " + moduleId);
    }

    private Reply call(long moduleId, String method, String path, String body) throws IOException {
        // The address is the base url plus /api/ and the path; forumUrl throws
        // IllegalArgumentException for an unknown module.
        HttpURLConnection connection = (HttpURLConnection) new URL(forumUrl(moduleId) + "/api/" + path).openConnection();
        try {
            connection.setRequestMethod(method);
            if (sessionCookie != null) {
                connection.setRequestProperty("Cookie", sessionCookie);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            Reply reply = new Reply();
            reply.code = connection.getResponseCode();
            String cookie = connection.getHeaderField("Set-Cookie");
            if (cookie != null) {
                // Keeps only the name=value pair, e.g. sid=abc from sid=abc; Path=/; HttpOnly.
                sessionCookie = cookie.split(";", 2)[0];
            }
            // Codes of 400 and up are read from the error stream, which may be null, so message
            // can still parse an error body.
            InputStream in = reply.code < 400 ? connection.getInputStream() : connection.getErrorStream();
            reply.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return reply;
        } finally {
            connection.disconnect();
        }
    }
}
