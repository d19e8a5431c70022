/*
 * Holds what the app knows about one forum module: the module id it is keyed by, the forum's
 * feature flags, its name and the signed-in user. Every capability check reads false until a
 * profile has been set. Signed-in status follows only whether a user is set.
 */
package app.core.model.forum;

/** One forum module's account: the forum's features, its info and the signed-in user. */
public class ForumAccount {
    /** The features the forum offers. */
    public static class Profile {
        public boolean canSearch;
        public boolean canSignUp;
        public boolean canShowMessages;
        public boolean canShowConversations;
        public boolean canShowPeople;
        public boolean canShowStatistics;
    }

    public static class User {
        public long id;
        public String name;
        public String avatarUrl;
    }

    public static class ForumInfo {
        public String name;
    }

    /**
     * Fixed for the account's life; ForumService keys its cache by it and ForumStore names its
     * preference file after it.
     */
    public final long moduleId;
    public Profile profile;
    public User user;
    public ForumInfo forumInfo;

    public ForumAccount(long moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * Reflects only the loaded user, not the service's session cookie, so it can differ from
     * ForumService.isSignedIn.
     */
    public boolean isSignedIn() {
        return user != null;
    }

    public boolean canSearch() {
        return profile != null && profile.canSearch;
    }

    public boolean canSignUp() {
        return profile != null && profile.canSignUp;
    }

    public boolean canShowMessages() {
        return profile != null && profile.canShowMessages;
    }

    public boolean canShowConversations() {
        return profile != null && profile.canShowConversations;
    }

    public boolean canShowPeople() {
        return profile != null && profile.canShowPeople;
    }

    public boolean canShowStatistics() {
        return profile != null && profile.canShowStatistics;
    }
}
