/*
 * Wraps one Realm database file, "mensajero.realm", holding the logged-in User and the ChatMessage
 * rows. getInstance must run first, since it initialises Realm and builds the shared configuration
 * every other method opens with. Most methods follow the same cycle: openDataBase stores a fresh
 * Realm in the realm field, the query or transaction runs, and closeDataBase in a finally block
 * closes it. Errors are logged and turned into false, null, 0 or "" instead of being thrown. User
 * reads are copied out of Realm or reduced to plain values so they stay usable after the close.
 */
package com.ralvonor.mensajero.support;

import android.content.Context;
import android.util.Log;

import com.ralvonor.mensajero.models.ChatMessage;
import com.ralvonor.mensajero.models.User;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.Sort;
import io.realm.annotations.RealmModule;

/**
 * The class doubles as its own Realm module; allClasses takes in every model class of this
 * library, and getInstance passes the instance to modules().
 */
@RealmModule(library = true, allClasses = true)
public class DataBaseManager {
    private static final String TAG = DataBaseManager.class.getCanonicalName();
    private static DataBaseManager instance = null;
    private static RealmConfiguration libraryConfig;

    /**
     * Overwritten by each openDataBase call, so closeDataBase always closes the most recently
     * opened instance.
     */
    private Realm realm = null;

    private DataBaseManager() {

    }

    /**
     * Only the first call uses ctx to run Realm.init and build the configuration; later calls
     * return the same instance and ignore the argument. allowWritesOnUiThread lets the synchronous
     * executeTransaction calls below run on the main thread.
     */
    public static DataBaseManager getInstance(final Context ctx) {
        if (instance == null) {
            Realm.init(ctx);
            instance = new DataBaseManager();

            libraryConfig = new RealmConfiguration.Builder()
                    .name("mensajero.realm")
                    .modules(instance)
                    .allowWritesOnUiThread(true)
                    .build();
        }
        return instance;
    }

    /**
     * On failure this only logs, leaving realm at its previous value, so the caller's next use of
     * realm throws inside the caller's own try block.
     */
    private void openDataBase() {
        try {
            realm = Realm.getInstance(libraryConfig);
        } catch (Exception ex) {
            Log.e(TAG, "openDataBase - Error: " + ex);
        }
    }

    /**
     * Realm instances are reference-counted per thread, so each openDataBase needs one matching
     * close.
     */
    public void closeDataBase() {
        if (realm != null) {
            realm.close();
        }
    }

    /**
     * A user without a login token is rejected with false before the database is opened. Otherwise
     * copyToRealmOrUpdate inserts the user or overwrites the stored row sharing its primary key.
     * The finally block still closes the Realm after the return inside try.
     */
    public boolean updateUserData(final User user) {
        if (user.getLoginToken() != null) {
            try {
                openDataBase();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.copyToRealmOrUpdate(user);
                    }
                });

                return true;
            } catch (Exception ex) {
                Log.e(TAG, "updateUserData - Error: " + ex);
            } finally {
                closeDataBase();
            }
        }

        return false;
    }

    public User getUser() {
        User user = null;

        try {
            openDataBase();
            // first() throws on an empty table instead of returning null, so with no stored user
            // the catch logs the error and null is returned.
            user = realm.where(User.class).findAll().first();

            if (user != null) {
                // A detached copy is returned because the managed object becomes unusable once
                // closeDataBase runs.
                user = realm.copyFromRealm(user);
            }
        } catch (Exception ex) {
            Log.e(TAG, "getUser - Error: " + ex);
        } finally {
            closeDataBase();
        }

        return user;
    }

    /**
     * Returns 0 both when no user is stored, through the exception thrown by first(), and on any
     * other error. The value is read before the Realm is closed.
     */
    public int getUserHistory() {
        int userHistory = 0;

        try {
            openDataBase();
            User user = realm.where(User.class).findAll().first();

            if (user != null) {
                userHistory = user.getHistory();
            }
        } catch (Exception ex) {
            Log.e(TAG, "getUser - Error: " + ex);
        } finally {
            closeDataBase();
        }

        return userHistory;
    }

    /**
     * Removes every User and every ChatMessage in one transaction, so either both tables are
     * emptied or neither is. Returns false only when something throws.
     */
    public boolean deleteUserData() {
        try {
            openDataBase();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    queryDeleteAllData(realm);
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "deleteUserData - Error: " + ex);

            return false;
        } finally {
            closeDataBase();
        }

        return true;
    }

    /**
     * Must run inside a transaction, since deleteAllFromRealm writes.
     */
    private void queryDeleteAllData(Realm realm) {
        realm.where(User.class).findAll().deleteAllFromRealm();
        realm.where(ChatMessage.class).findAll().deleteAllFromRealm();
    }

    public boolean isLoguedIn() {
        boolean response = false;

        try {
            openDataBase();
            // findFirst, unlike findAll().first(), returns null on an empty table, so a missing
            // user simply leaves response false.
            User user = realm.where(User.class).findFirst();

            if (user != null && user.getLoginToken() != null) {
                response = true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "isLoguedIn - Error: " + ex);
        } finally {
            closeDataBase();
        }

        return response;
    }

    /**
     * Returns the token string, read before the close, or "" when there is no user, no login token
     * or an error.
     */
    public String getTokenLogin() {
        String response = "";

        try {
            openDataBase();
            User user = realm.where(User.class).findFirst();
            if (user != null && user.getLoginToken() != null) {
                response = user.getLoginToken().getToken();
            }
        } catch (Exception ex) {
            Log.e(TAG, "getTokenLogin - Error: " + ex);
        } finally {
            closeDataBase();
        }


        return response;
    }

    /**
     * A null message returns false without opening the database; otherwise the message is upserted
     * by primary key.
     */
    public boolean saveNewChatMessage(final ChatMessage chatMessage) {
        boolean flag = false;

        if (chatMessage != null) {
            try {
                openDataBase();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.copyToRealmOrUpdate(chatMessage);
                    }
                });
                flag = true;
            } catch (Exception ex) {
                Log.e(TAG, "saveNewChatMessage: Error: " + ex);
                flag = false;
            } finally {
                closeDataBase();
            }
        }

        return flag;
    }

    /**
     * flag starts true, so an id that matches no message still returns true; only an exception
     * during the transaction gives false.
     */
    public boolean updateStatusChatMessageById(final String chatMessageId, final String
            chatMessageStatus) {
        boolean flag = true;

        try {
            openDataBase();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    Log.d(TAG, "updateStatusChatMessageById: " + chatMessageId + ": " +
                            chatMessageStatus);
                    ChatMessage chatMessage = realm.where(ChatMessage.class).equalTo("id",
                            chatMessageId).findFirst();
                    if (chatMessage != null) {
                        chatMessage.setStatus(chatMessageStatus);
                        realm.copyToRealmOrUpdate(chatMessage);
                    }
                }
            });

        } catch (Exception ex) {
            flag = false;
            Log.e(TAG, "updateStatusChatMessageById: - Error: " + ex);
        } finally {
            closeDataBase();
        }

        return flag;
    }

    /**
     * Same lookup as updateStatusChatMessageById, also setting src; the returned flag does not
     * show whether a matching message was found.
     */
    public boolean updateStatusAndResourceURLChatMessageById(final String chatMessageId, final
    String chatMessageStatus, final String chatMessageSrc) {
        boolean flag = true;

        try {
            openDataBase();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    ChatMessage chatMessage = realm.where(ChatMessage.class).equalTo("id",
                            chatMessageId).findFirst();
                    if (chatMessage != null) {
                        chatMessage.setStatus(chatMessageStatus);
                        chatMessage.setSrc(chatMessageSrc);
                        realm.copyToRealmOrUpdate(chatMessage);
                    }
                }
            });

        } catch (Exception ex) {
            flag = false;
            Log.e(TAG, "updateStatusAndResourceURLChatMessageById - Error: " + ex);
        } finally {
            closeDataBase();
        }

        return flag;
    }

    /**
     * With an id that matches no user, user is null and setHistory throws inside the transaction.
     * Realm then cancels the transaction and the method returns false.
     */
    public boolean updateUserHistoryByUserId(final String userId, final int history) {
        boolean flag;

        try {
            openDataBase();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    User user = realm.where(User.class).equalTo("id", userId).findFirst();
                    user.setHistory(history);
                    realm.copyToRealmOrUpdate(user);
                }
            });
            flag = true;
        } catch (Exception ex) {
            flag = false;
            Log.e(TAG, "updateUserHistoryByUserId - Error: " + ex);
        } finally {
            closeDataBase();
        }
        return flag;
    }

    /**
     * Newest first by unixTimestamp; null if the query fails. The live results feed the chat's
     * adapter, so the instance is left open for them, as getMessageById does.
     */
    public OrderedRealmCollection<ChatMessage> getAllChatMessagesByCustomer(String
                                                                                    customer) {
        OrderedRealmCollection<ChatMessage> chatMessages = null;

        try {
            openDataBase();
            chatMessages = realm.where(ChatMessage.class).equalTo("customer", customer).sort("unixTimestamp", Sort.DESCENDING).findAll();
        } catch (Exception ex) {
            Log.e(TAG, "getAllChatMessagesByCustomer - Error: " + ex);
        }

        return chatMessages;
    }

    /**
     * executeTransactionAsync runs the delete on a Realm background thread, so the method returns
     * before the row is gone and cannot report failure of the delete itself.
     */
    public void deleteMessageById(final String chatMessageId) {
        try {
            openDataBase();
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.where(ChatMessage.class).equalTo("id", chatMessageId).findAll().deleteAllFromRealm();
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "deleteMessageItem - Error: " + ex);
        }
    }

    public void deleteAllMessage() {
        try {
            openDataBase();
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.where(ChatMessage.class).findAll().deleteAllFromRealm();
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "deleteAllMessage - Error: " + ex);
        }
    }

    /**
     * Deletes messages whose unixTimestamp is strictly below timeStamp; ChatUtils passes the
     * cutoff in milliseconds. The delete runs asynchronously, while the finally block closes this
     * thread's Realm as soon as the transaction is queued.
     */
    public void deleteAllMessageFromTimeStamp(final long timeStamp) {
        try {
            openDataBase();
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.where(ChatMessage.class).lessThan("unixTimestamp", timeStamp).findAll().deleteAllFromRealm();
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "deleteAllMessage - Error: " + ex);
        } finally {
            closeDataBase();
        }
    }

    /**
     * No match makes first() throw, which the catch turns into null. A found message stays managed
     * by the Realm left open here.
     */
    public ChatMessage getMessageById(String chatMessageId) {
        ChatMessage chatMessage = null;

        try {
            openDataBase();
            chatMessage = realm.where(ChatMessage.class).equalTo("id", chatMessageId).findAll().first();
        } catch (Exception ex) {
            Log.e(TAG, "getMessageById - Error: " + ex);
        }
        return chatMessage;
    }
}
