/*
 * Base for chat screen tests: signs in through the app, waits until both the app's chat manager
 * and the test chat server agree the socket is up, then drives the Messages tab and the context
 * menus of its rows. listenAs opens extra socket.io clients against the same server as other
 * members and records the JSON payloads they receive, per event. Every such socket goes into a
 * shared list so closeSockets can shut it after each test. Call signInToChat before messagesTab or
 * contextMenu, since both read fragments of the signed-in activity's pager.
 */
package com.velvovik.cloud.fragmentitem;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.activitys.ScreenTestBase;
import com.velvovik.cloud.chat.SocketChatManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import standin.Sign;
import standin.State;

/** Signs in with the chat socket connected, reads the Messages tab, and listens as another member. */
public abstract class ChatTestBase extends ScreenTestBase {

    /**
     * Every socket opened by listenAs, kept so the After method can close it and no connection
     * outlives its test.
     */
    private final List<Socket> sockets = new ArrayList<Socket>();

    protected ChatTestBase() {
        super(true);
    }

    @Before
    public void showLog() {
        // Sends Robolectric's captured android.util.Log output to standard out so app logs appear
        // in test output.
        ShadowLog.stream = System.out;
    }

    @After
    public void closeSockets() {
        for (Socket socket : sockets) {
            socket.close();
        }
    }


    /** Signs in and waits until the chat socket is connected and synced. */
    protected MainViewActivity signInToChat(String user, String password, final int memberId) throws Exception {
        MainViewActivity main = signIn(user, password);
        Callable<Boolean> connected = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: the server sees at least one socket for the member, and the
                // app's manager reports connect state 3; waitUntil polls this until it is true.
                return chat.socketCount(memberId) > 0 && SocketChatManager.getInstance().getConnectState() == 3;
            }
        };
        waitUntil("chat connected", connected);
        return main;
    }

    /** The private dialog of Alice and Bob in Example Corp, made on the server. */
    protected String privateDialog() {
        // Asks the chat server helper for a private dialog whose members are ids 1 and 2, and
        // returns the id field of the JSON object it gives back.
        return chat.createDialog(null, "private", "", 1, "", Arrays.asList(1, 2)).get("id").getAsString();
    }

    /** Opens the Messages tab and returns its list once it shows the text. */
    protected ListView messagesTab(MainViewActivity main, String text) throws Exception {
        openTab(main, 0);
        waitUntilShown(main, text);
        // FragmentPagerAdapter tags its fragments as android:switcher:<pager id>:<position>, so
        // this finds the fragment at page 0.
        DialogFragment tab = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        assertNotNull(tab);
        // The fragment's view exists only after the wait above has seen the text shown.
        return (ListView) tab.getView().findViewById(R.id.list);
    }

    /** The row of a list that shows the text. */
    protected static View rowOf(View list, String text) {
        View row = findText(list, text);
        assertNotNull("\"" + text + "\" shown", row);
        // Climbs from the matched text view to the list's direct child, which is the view
        // getPositionForView expects.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Long-presses the list row that shows the text and picks the item of its context menu. */
    protected void contextMenu(MainViewActivity main, ListView list, String text, int itemId) {
        DialogFragment tab = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        View row = rowOf(list, text);
        int position = list.getPositionForView(row);
        final RoboMenu menu = new RoboMenu(main);
        // Proxy for ContextMenu: methods declared on a supertype of RoboMenu, such as Menu's add
        // and findItem, go to the RoboMenu so added items can be looked up by id later;
        // ContextMenu's own header setters return the proxy for chaining, and everything else
        // returns null.
        ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ContextMenu.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getDeclaringClass().isAssignableFrom(RoboMenu.class)) {
                            return method.invoke(menu, args);
                        }
                        return method.getReturnType() == ContextMenu.class ? proxy : null;
                    }
                });
        // Calls the fragment's menu callbacks directly, with the same menu info a long press would
        // build, then selects the item found by id.
        tab.onCreateContextMenu(contextMenu, list, new AdapterView.AdapterContextMenuInfo(row, position, list.getItemIdAtPosition(position)));
        tab.onContextItemSelected(menu.findItem(itemId));
        // Drains work the selection posted to the main looper so its effects are visible when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A socket of the chat server signed in as the member; what it receives is collected per event. */
    protected Map<String, List<JSONObject>> listenAs(int member) throws Exception {
        State.Token token;
        State state = server.getState();
        // The server's State is only touched while synchronized on it, the pattern used everywhere
        // these tests read or change it.
        synchronized (state) {
            token = state.issueToken(member, 0);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token.access);
        params.put("dateline", String.valueOf(System.currentTimeMillis()));
        // The sign covers the token and the current time in milliseconds, keyed with the server
        // secret; the same values go into the query so the server can recompute it.
        String sign = Sign.sign(params, new ArrayList<String>(), server.getSecret());
        IO.Options options = new IO.Options();
        // forceNew gives each listening member its own connection instead of sharing a manager
        // with other sockets to the same URL.
        options.forceNew = true;
        options.path = "/chat/socket.io";
        Socket socket = IO.socket(chat.getBaseUrl() + "/dialog?token=" + token.access + "&dateline="
                + params.get("dateline") + "&sign=" + java.net.URLEncoder.encode(sign, "UTF-8"), options);
        final Map<String, List<JSONObject>> received = new HashMap<String, List<JSONObject>>();
        // Listeners are registered before connect so the connected event cannot be missed, and
        // each event's list exists up front so get never returns null.
        for (final String event : new String[]{"connected", "message", "dialogRead"}) {
            received.put(event, new ArrayList<JSONObject>());
            socket.on(event, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {
                        // Listeners run on the socket's own thread, so the lists are guarded by
                        // the map's lock, which the wait below also takes.
                        synchronized (received) {
                            // Only the first argument is kept, reparsed from its string form into
                            // a new JSONObject.
                            received.get(event).add(new JSONObject(args[0].toString()));
                        }
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
        }
        sockets.add(socket);
        socket.connect();
        // Returns only after the server has sent connected, so callers can rely on the socket
        // being accepted.
        waitUntil("member " + member + " connected", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (received) {
                    return !received.get("connected").isEmpty();
                }
            }
        });
        return received;
    }
}
