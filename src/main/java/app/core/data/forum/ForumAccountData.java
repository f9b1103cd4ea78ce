/*
 * Keeps one module's forum state in public fields that ForumService writes after each fetch. The
 * flag methods answer feature questions from the server config map, and every flag reads false
 * until a config has been stored.
 */
package app.core.data.forum;

import java.util.List;
import java.util.Map;

import app.core.model.forum.ForumStats;

/**
 * The state of one forum module's account: the server's address and config, the forum tree, the
 * signed-in user and the last statistics. ForumService fills it; the screens read it.
 */
public class ForumAccountData {
    /**
     * Fixed at construction; ForumService keeps one instance per module id.
     */
    public final long moduleId;
    /** Forum address as configured ("/forum/rpc"). */
    public String forumUrl;
    /** forumUrl resolved against the server address setting. */
    public String serverUrl;
    /** Feature flags of the server (get_config), null until loaded. */
    public Map<String, Object> config;
    /** Top-level forums, null until the forum tree is loaded. */
    public List<Forum> forumData;
    /** Every forum of the tree. */
    public List<Forum> forums;
    /**
     * Null until synced; ForumService.resetSubscribed sets it back to null.
     */
    public List<Forum> subscribedForums;
    /** Signed-in user, null when signed out. */
    public ForumMember user;
    public ForumStats statsData;

    public ForumAccountData(long moduleId) {
        this.moduleId = moduleId;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isGuestSearchEnabled() {
        return flag("guest_search");
    }

    /**
     * Gives the same answer as isGuestSearchEnabled, without looking at the sign-in state.
     */
    public boolean canSearch() {
        return isGuestSearchEnabled();
    }

    public boolean isSignUpEnabled() {
        return flag("sign_up");
    }

    public boolean isMessagesEnabled() {
        return flag("messages");
    }

    public boolean isConversationsEnabled() {
        return flag("conversations");
    }

    public boolean isPeopleEnabled() {
        return flag("people");
    }

    public boolean isStatisticsEnabled() {
        return flag("statistics");
    }

    public boolean supportsReadState() {
        return flag("read_state");
    }

    /**
     * Only a Boolean true counts: a missing key, a null config, or a value of another type such as
     * the string "true" gives false. The field is read into a local once, so a config replaced
     * after the null check cannot break the lookup.
     */
    private boolean flag(String name) {
        Map<String, Object> c = config;
        return c != null && Boolean.TRUE.equals(c.get(name));
    }
}
