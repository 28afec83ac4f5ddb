/*
 * Gives activities a Messenger link to the OneTalkServer service. onCreate binds to the service,
 * the connection callback registers this activity's reply Messenger and client id, and onDestroy
 * or a back navigation unregisters and unbinds. Every send*Request method builds a command with
 * MessageFactory and passes it to sendWhenBound. That method waits on the shared background
 * handler, checking every 500 ms, until setBound(true) has been called. bound only becomes true
 * through setBound, and unregister sets it back to false, so requests made before setBound(true)
 * keep retrying.
 */
package com.lanvino.Controllers.Activities.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.lanvino.Controllers.Services.OneTalkServer.message.MessageFactory;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Utils.BackgroundHandlerThread;

import java.util.List;

public abstract class ServiceBoundActivity extends BaseActivity2 {
    /**
     * Both values come from abstract methods called by this class's field initializers. Those
     * calls run before the subclass's own fields are initialized and before its constructor body
     * runs, so implementations must not depend on subclass state. The same Messenger and id go out
     * in both register and unregister.
     */
    protected final Messenger replyMessenger = createReplyMessenger();
    protected final String clientId = createClientId();

    protected Messenger serverMessenger;
    protected boolean bound = false;
    /**
     * Volatile because sendWhenBound reads it on the background handler thread; once it is true,
     * any retry loop still pending stops.
     */
    private volatile boolean destroyed = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the service binder so messages can be sent to it, then registers at once;
            // nothing reaches the server before this callback.
            serverMessenger = new Messenger(service);
            register();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the Messenger is cleared and bound keeps its value, so sendWhenBound can find
            // bound true and drop the message because serverMessenger is null.
            serverMessenger = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindToServer();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        unbindFromServer();
        super.onDestroy();
    }

    protected abstract Messenger createReplyMessenger();

    protected abstract String createClientId();

    /**
     * Sends a message with what 1 that carries the reply Messenger and client id. It does nothing
     * while the service isn't connected, only prints send failures and leaves bound unchanged.
     */
    protected void register() {
        if (serverMessenger != null) {
            try {
                Message message = Message
                        .obtain(null, 1);
                message.replyTo = replyMessenger;
                message.obj = clientId;
                serverMessenger.send(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirror of register with what 2; bound is cleared only when the send succeeds.
     */
    protected void unregister() {
        if (serverMessenger != null) {
            try {
                Message message = Message
                        .obtain(null, 2);
                message.replyTo = replyMessenger;
                message.obj = clientId;
                serverMessenger.send(message);
                bound = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void bindToServer() {
        try {
            bindService(new Intent(this, OneTalkServer.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters first so the message still goes over the live connection. Exceptions are
     * swallowed, including the one unbindService throws when the connection is no longer bound, as
     * when navigateTo has already unbound and onDestroy runs this again.
     */
    protected void unbindFromServer() {
        try {
            unregister();
            unbindService(serviceConnection);
        } catch (Exception ignored) {
        }
    }

    // Retries every 500 ms until the client has been marked as bound.
    public void sendWhenBound(final Message message) {
        // Example: a request made 1.2 s before setBound(true) is checked at 0, 500 and 1000 ms and
        // sent on the 1500 ms attempt.
        BackgroundHandlerThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (bound) {
                    // A null message, or a Messenger lost after bound became true, drops the
                    // request with no retry.
                    if (serverMessenger != null && message != null) {
                        try {
                            serverMessenger.send(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (!destroyed) {
                    // The same Runnable is reposted until bound turns true, and stops once the
                    // activity is destroyed.
                    BackgroundHandlerThread.getHandler().postDelayed(this, 500);
                }
            }
        });
    }

    public void setBound(boolean bound) {
        this.bound = bound;
    }

    @Override
    public void navigateTo(Class<?> clz, boolean isBack) {
        // Back navigation unregisters and unbinds before the base navigation runs; forward
        // navigation keeps the connection.
        if (isBack) {
            unbindFromServer();
        }
        super.navigateTo(clz, isBack);
    }

    public void sendCodeRequest(String code, int i) {
        // Each send*Request method only picks a MessageFactory builder and passes its arguments
        // through unchanged; none of them checks its inputs.
        sendWhenBound(MessageFactory.newIndexedCommand(code, i));
    }

    public void sendListRequest(String what, String ids, String pageCount, String pageNo, List<String> root) {
        sendWhenBound(MessageFactory.newPlaylistCommand(what, ids, pageCount, pageNo, root));
    }

    public void sendSingleRequest(String content) {
        sendWhenBound(MessageFactory.newSearchCommand(content));
    }

    public void sendTripleRequest(String name, String password, String token) {

        sendWhenBound(MessageFactory.newTripleCommand(name, password, token));
    }

    public void sendFRequest(String code) {
        sendWhenBound(MessageFactory.newPlayCommand(code));
    }

    public void sendGRequest(String code) {
        sendWhenBound(MessageFactory.newPauseCommand(code));
    }

    public void sendFiveRequest(String do_code, String roomCodeviews, String name, String imageUrl, String code) {
        sendWhenBound(MessageFactory.newQueueCommand(do_code, roomCodeviews, name, imageUrl, code));
    }

    public void sendFiveRequestB(String do_code, String roomCode, String code, String name, String imageUrl) {
        sendWhenBound(MessageFactory.newQueueInsertCommand(do_code, roomCode, code, name, imageUrl));
    }

    public void sendTripleRequestB(String do_code, String roomCodeviews, String name) {
        sendWhenBound(MessageFactory.newUserCommand(do_code, roomCodeviews, name));
    }

    public void sendHRequest(String pitch) {
        sendWhenBound(MessageFactory.newVolumeCommand(pitch));
    }

    public void sendIRequest(String position) {
        sendWhenBound(MessageFactory.newSeekCommand(position));
    }

    public void sendJRequest(String do_code) {
        sendWhenBound(MessageFactory.newNextCommand(do_code));
    }

    public void sendKRequest(String do_code) {
        sendWhenBound(MessageFactory.newPreviousCommand(do_code));
    }

    public void sendLRequest(String do_code) {
        sendWhenBound(MessageFactory.newLyricsCommand(do_code));
    }

    public void sendMRequest(String do_code) {
        sendWhenBound(MessageFactory.newStatusCommand(do_code));
    }

    public void sendNRequest(String do_code) {
        sendWhenBound(MessageFactory.newQuitCommand(do_code));
    }
}
