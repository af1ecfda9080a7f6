// Stand-in for the native IM SDK binding open_im_sdk.Open_im_sdk (the SDK maker's, not served): a
// small in-memory replacement with the calls HostMethodHandler makes. Accounts are kept by userID,
// each with its messages and activity rows per conversation and its subscribed groups. The
// operation key is not used. Asynchronous calls answer once, through the callback.
package open_im_sdk;

import callback.ResultCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Open_im_sdk {
    private static final class Account {
        final Map<String, Map<String, JSONObject>> messages = new HashMap<>();
        final Map<String, Map<String, JSONObject>> rows = new HashMap<>();
        final Set<String> groups = new HashSet<>();
    }

    private interface Work {
        Object run() throws Exception;
    }

    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static String current;

    private static void answer(ResultCallback callback, Work work) {
        Object value;
        try {
            value = work.run();
        } catch (Exception e) {
            callback.onResult(e, null);
            return;
        }
        callback.onResult(null, String.valueOf(value));
    }

    private static Account loggedIn(String userID) {
        Account account = accounts.get(userID);
        if (account == null) {
            throw new IllegalStateException("user " + userID + " is not logged in");
        }
        return account;
    }

    private static Account expected(String expectedUserID) {
        if (!expectedUserID.equals(current)) {
            throw new IllegalStateException("expected user " + expectedUserID + " is not the current account " + current);
        }
        return accounts.get(current);
    }

    private static Map<String, JSONObject> conversation(Map<String, Map<String, JSONObject>> byConversation, String conversationID) {
        return byConversation.computeIfAbsent(conversationID, k -> new LinkedHashMap<>());
    }

    // Stores each object of the array under its idKey, the same id replacing; answers how many.
    private static int store(Map<String, JSONObject> into, String json, String idKey) throws Exception {
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            into.put(item.getString(idKey), item);
        }
        return array.length();
    }

    // 0 not logged in, 1 logged in in the background, 2 the current account.
    public static long getUserLoginStatus(String key, String userID) {
        return userID.equals(current) ? 2 : accounts.containsKey(userID) ? 1 : 0;
    }

    public static String getAccounts(String key) throws Exception {
        JSONArray array = new JSONArray();
        for (String userID : accounts.keySet()) {
            array.put(new JSONObject().put("userID", userID).put("status", getUserLoginStatus(key, userID)));
        }
        return array.toString();
    }

    // Messages of the account that it did not send and that are not read.
    public static long getAccountUnread(String key, String userID) {
        long unread = 0;
        Account account = accounts.get(userID);
        if (account != null) {
            for (Map<String, JSONObject> messages : account.messages.values()) {
                for (JSONObject message : messages.values()) {
                    unread += userID.equals(message.optString("sendID")) || message.optBoolean("isRead") ? 0 : 1;
                }
            }
        }
        return unread;
    }

    // The account becomes current only when there is none.
    public static void loginBackground(ResultCallback callback, String key, String userID, String token) {
        answer(callback, () -> {
            if (userID.isEmpty() || token.isEmpty()) {
                throw new IllegalArgumentException("userID and token are required");
            }
            accounts.putIfAbsent(userID, new Account());
            current = current == null ? userID : current;
            return getUserLoginStatus(key, userID);
        });
    }

    public static void switchUser(ResultCallback callback, String key, String userID) {
        answer(callback, () -> {
            loggedIn(userID);
            current = userID;
            return getUserLoginStatus(key, userID);
        });
    }

    // Drops the account and its data.
    public static void logoutUser(ResultCallback callback, String key, String userID) {
        answer(callback, () -> {
            loggedIn(userID);
            accounts.remove(userID);
            current = userID.equals(current) ? null : current;
            return getUserLoginStatus(key, userID);
        });
    }

    // On the current account: the edit's fields replace the message's; answers the edited message.
    public static void applyMessageEdit(ResultCallback callback, String key, String conversationID, String clientMsgID, String edit) {
        answer(callback, () -> {
            if (current == null) {
                throw new IllegalStateException("no current account");
            }
            JSONObject message = accounts.get(current).messages.getOrDefault(conversationID, Map.of()).get(clientMsgID);
            if (message == null) {
                throw new IllegalArgumentException("no message " + clientMsgID + " in " + conversationID);
            }
            JSONObject fields = new JSONObject(edit);
            for (Iterator<String> names = fields.keys(); names.hasNext(); ) {
                String field = names.next();
                message.put(field, fields.get(field));
            }
            return message;
        });
    }

    public static void importReliableHistory(ResultCallback callback, String key, String expectedUserID, String conversationID, String messages) {
        answer(callback, () -> store(conversation(expected(expectedUserID).messages, conversationID), messages, "clientMsgID"));
    }

    public static void importActivityRows(ResultCallback callback, String key, String expectedUserID, String conversationID, String rowsJSON) {
        answer(callback, () -> store(conversation(expected(expectedUserID).rows, conversationID), rowsJSON, "rowID"));
    }

    // Answers how many of the listed rows went.
    public static void deleteActivityRows(ResultCallback callback, String key, String expectedUserID, String conversationID, String rowsJSON) {
        answer(callback, () -> {
            Map<String, JSONObject> rows = conversation(expected(expectedUserID).rows, conversationID);
            JSONArray array = new JSONArray(rowsJSON);
            int removed = 0;
            for (int i = 0; i < array.length(); i++) {
                removed += rows.remove(array.getJSONObject(i).getString("rowID")) != null ? 1 : 0;
            }
            return removed;
        });
    }

    // Keeps the newest `keep` rows by time; older ones go unless younger than retentionFloorMs
    // (0 protects none). Answers how many went.
    public static void trimActivityRows(ResultCallback callback, String key, String expectedUserID, String conversationID, long keep, long retentionFloorMs) {
        answer(callback, () -> {
            Map<String, JSONObject> rows = conversation(expected(expectedUserID).rows, conversationID);
            List<JSONObject> newestFirst = new ArrayList<>(rows.values());
            newestFirst.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
            long now = System.currentTimeMillis();
            int removed = 0;
            for (JSONObject row : newestFirst.subList((int) Math.min(keep, newestFirst.size()), newestFirst.size())) {
                if (retentionFloorMs <= 0 || now - row.getLong("time") >= retentionFloorMs) {
                    rows.remove(row.getString("rowID"));
                    removed++;
                }
            }
            return removed;
        });
    }

    // The array of group IDs replaces the subscribed set; answers its size.
    public static void replaceActivitySubscriptions(ResultCallback callback, String key, String expectedUserID, String groupIDs) {
        answer(callback, () -> {
            Set<String> groups = expected(expectedUserID).groups;
            JSONArray array = new JSONArray(groupIDs);
            groups.clear();
            for (int i = 0; i < array.length(); i++) {
                groups.add(array.getString(i));
            }
            return groups.size();
        });
    }
}
