/*
 * Exercises DataBaseManager, the singleton over the chat's Realm, for the user record and for chat
 * messages. setUp calls deleteUserData so each test starts with no user stored. The message tests
 * save rows for two customers and read them back filtered by customer, newest first. Received
 * messages are built from JSON with Gson, the same shape a pushed message has in the chat tests.
 */
package com.ralvonor.mensajero.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.ralvonor.mensajero.models.ChatMessage;
import com.ralvonor.mensajero.models.LoginToken;
import com.ralvonor.mensajero.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import io.realm.OrderedRealmCollection;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

/**
 * The chat database (the mensajero Realm, through DataBaseManagerMediator) as the chat uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataBaseManagerTest {

    private DataBaseManager db;

    @Before
    public void setUp() {
        db = DataBaseManager.getInstance(RuntimeEnvironment.getApplication());
        db.deleteUserData();
    }

    @Test
    public void signupStoresTheUserOnlyWithALoginToken() {
        User user = new User();
        // An empty id without a login token is refused, and nothing is stored or counted as logged
        // in.
        user.setId("");
        user.setName("Ana");
        assertFalse(db.updateUserData(user));
        assertNull(db.getUser());
        assertFalse(db.isLoguedIn());

        // Gson fills the token from JSON; the token then also serves as the user's id, so
        // getTokenLogin and the id agree.
        LoginToken token = new Gson().fromJson("{\"token\":\"tok-1\"}", LoginToken.class);
        user.setId(token.getToken());
        user.setLoginToken(token);
        assertTrue(db.updateUserData(user));

        User stored = db.getUser();
        assertEquals("Ana", stored.getName());
        assertEquals("tok-1", stored.getLoginToken().getToken());
        assertTrue(db.isLoguedIn());
        assertEquals("tok-1", db.getTokenLogin());
    }

    @Test
    public void chatMessagesComeNewestFirstAndTheListIsToldOfNewOnes() {
        // Saved out of order, 1000, 3000 and 2000, plus one for another customer, so the query
        // must both filter by customer and sort by unixTimestamp descending: m3, m2, m1.
        db.saveNewChatMessage(pushed("m1", "chat-a", 1000));
        db.saveNewChatMessage(pushed("m3", "chat-a", 3000));
        db.saveNewChatMessage(pushed("m2", "chat-a", 2000));
        db.saveNewChatMessage(pushed("other", "chat-b", 4000));

        OrderedRealmCollection<ChatMessage> messages = db.getAllChatMessagesByCustomer("chat-a");
        assertTrue(messages.isValid());
        assertEquals(3, messages.size());
        assertEquals("m3", messages.get(0).getId());
        assertEquals("m1", messages.get(2).getId());

        // The results are live: the listener records each size Realm reports after a change.
        final List<Integer> sizes = new ArrayList<>();
        ((RealmResults<ChatMessage>) messages).addChangeListener(new RealmChangeListener<RealmResults<ChatMessage>>() {
            @Override
            public void onChange(RealmResults<ChatMessage> results) {
                sizes.add(results.size());
            }
        });
        // A message made locally has no id, time or status set here; saveNewChatMessage is
        // expected to give it an id, status P and a time that puts it first.
        ChatMessage mine = new ChatMessage();
        mine.setCustomer("chat-a");
        mine.setText("hola");
        assertTrue(db.saveNewChatMessage(mine));
        // Realm delivers change notices through the looper, so it is idled before sizes is read;
        // exactly one notice, with size 4, is expected.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, sizes.size());
        assertEquals(4, (int) sizes.get(0));
        assertEquals(mine.getId(), messages.get(0).getId());
        assertEquals("P", messages.get(0).getStatus());

        // The status moves from P to S by id and is read back through getMessageById.
        db.updateStatusChatMessageById(mine.getId(), "S");
        assertEquals("S", db.getMessageById(mine.getId()).getStatus());
    }

    @Test
    public void chatMessagesStayReadableOnAThreadWithNoOtherOpenInstance() throws Exception {
        // Realm counts instances per thread: a fresh thread holds none but the chat's own.
        db.saveNewChatMessage(pushed("m1", "chat-a", 1000));
        // The query runs on a new thread, which must open its own Realm there; the size is taken
        // on that thread and handed back through the FutureTask.
        FutureTask<Integer> size = new FutureTask<>(() -> db.getAllChatMessagesByCustomer("chat-a").size());
        new Thread(size).start();
        assertEquals(1, (int) size.get());
    }

    /**
     * Builds a message as received: status S, type TEXT, with the given id, customer and
     * timestamp.
     */
    private static ChatMessage pushed(String id, String customer, long unixTimestamp) {
        return new Gson().fromJson("{\"id\":\"" + id + "\",\"customer\":\"" + customer
                + "\",\"type\":\"TEXT\",\"text\":\"t\",\"status\":\"S\",\"unixTimestamp\":" + unixTimestamp + "}",
                ChatMessage.class);
    }
}
