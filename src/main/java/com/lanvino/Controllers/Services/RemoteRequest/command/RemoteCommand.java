/*
 * Base of the remote DJ commands: create parses an incoming chat text into one concrete command,
 * which then works through execute and, for answers that come back from the player,
 * handleResponse. Sender prefixes are stripped first, then every configured DJ term is tested, and
 * text matching no term becomes a song request. Subclasses share reply, which sends a text marked
 * with a zero-width space to the message's room or sender or to a cross-app contact. They also
 * share finish, which clears both reply targets and sets the volatile flag that waitForCompletion
 * polls for about a minute.
 */
package com.lanvino.Controllers.Services.RemoteRequest.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.R;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.RemoteConfigSync;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.model.Message2;
import com.lanvino.notification.parser.CrossAppContact;
import com.lanvino.core.model.term.CommandTerm;

public abstract class RemoteCommand {
    /**
     * Text left after stripPrefixes; song requests filter it again before searching.
     */
    private String song;
    /**
     * message and chat choose where reply sends; finish nulls both, so any reply after finish
     * sends nothing.
     */
    protected Message2 message;
    protected CrossAppContact chat;
    private CommandType type;
    /**
     * Volatile so the polling loop in waitForCompletion sees a finish made on another thread.
     */
    private volatile boolean finished = false;

    public static RemoteCommand create(String song, Message2 message, CrossAppContact chat) {
        RemoteCommand command;

        song = stripPrefixes(song);


        // Text that is empty after stripping, such as a whole reply marked with a zero-width
        // space, gives null instead of a command.
        if (TextUtils.isEmpty(song)) { return null; }

        int type = -1;

        // Every term is tested and the last match wins. Match mode 0 is a case-insensitive
        // substring test, 1 is case-insensitive equality, and any other mode is skipped. For
        // example "next song please" matches a mode-0 term "next" but not a mode-1 one.
        for (CommandTerm term : RemoteConfigSync.getDjCommands()) {
            String command1 = term.getCommand();
            int type1 = term.getType();

            switch (term.getMatch()) {
                case 0:
                    if (song.toLowerCase().contains(command1.toLowerCase())) { type = type1; }
                    break;
                case 1:
                    if (command1.toLowerCase().equals(song.toLowerCase())) { type = type1; }
                    break;
                default:
                    break;
            }
        }

        if (type != -1) {
            // Codes without a constant become UNSUPPORTED through fromCode and fall into the
            // default branch.
            CommandType commandType = CommandType.fromCode(type);
            switch (commandType) {
                case PAUSE:
                    command = new PauseCommand();
                    break;
                case NEXT:
                    command = new NextCommand();
                    break;
                case RESUME:
                    command = new ResumeCommand();
                    break;
                case REQUEST_TITLE:
                    command = new TitleCommand();
                    break;
                case PREVIOUS:
                    command = new PreviousCommand();
                    break;
                case PLAY_FAVORITE:
                    command = new PlayFavoriteCommand();
                    break;
                case VOLUME_UP:
                    command = new VolumeUpCommand();
                    break;
                case VOLUME_DOWN:
                    command = new VolumeDownCommand();
                    break;
                case REQUEST_LYRICS:
                    command = new LyricsCommand();
                    break;
                case ADD_TO_FAVORITE:
                    command = new AddToFavoriteCommand();
                    break;
                case REQUEST_SONG_INSERT:
                    command = new SongInsertCommand();
                    break;
                default:
                    command = new UnsupportedCommand();
            }

            // type keeps the looked-up constant even when the default branch built an
            // UnsupportedCommand.
            command.type = commandType;
        } else {
            // Any text that no term matched is treated as a song search.
            command = new SongRequestCommand();
            command.type = CommandType.REQUEST_SONG;
        }

        command.song = song;
        command.message = message;
        command.chat = chat;

        return command;
    }

    // Drops replies marked with a zero-width space and removes sender prefixes (numbers or names).
    private static String stripPrefixes(String song) {
        // The order matters. The zero-width check runs first, so a marked reply is erased
        // entirely. Prefixes wrapped in U+202A/U+202C come before plain ones, and each form with a
        // trailing whitespace runs before the bare-colon form so the space goes too. Each
        // replaceAll works on the result of the one before: "+1 555: play hello" becomes "play
        // hello", and "Ann: next" becomes "next".
        song = song.replaceAll("^\u200B[\\S\\s]+", "");
        song = song.replaceAll("^\u202A\\+([0-9\\s]+)\u202C[:：]\\s", "");
        song = song.replaceAll("^\u202A\\+([0-9\\s]+)\u202C[:：]", "");
        song = song.replaceAll("^\\S+\\s\\s", "");
        song = song.replaceAll("^\\+([0-9\\s]+)[:：]\\s", "");
        song = song.replaceAll("^\\+([0-9\\s]+)[:：]", "");
        song = song.replaceAll("^\\S+[:：]\\s", "");
        song = song.replaceAll("^\\S+[:：]", "");
        return song;
    }

    public abstract void execute();

    public abstract void handleResponse(Bundle bundle);

    public String getSong() {
        return song;
    }

    public CommandType getType() {
        return type;
    }

    /**
     * Polls once per second until finished is set or more than 60 000 ms have passed since the
     * start, so the wait is capped at about a minute. An interrupt ends the wait early, and the
     * finally block guarantees the command ends finished either way.
     */
    public void waitForCompletion() {
        try {
            long remaining = System.currentTimeMillis(), now = remaining, limit = 1000 * 60;
            while (!finished && (now - remaining) <= limit) {
                Thread.sleep(1000);
                now = System.currentTimeMillis();
            }
        } catch (InterruptedException ignore) {
        } finally {
            finish();
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Synchronized on the command, the same lock the subclasses' synchronized execute and
     * handleResponse hold. Only the first call clears the targets; later calls see finished and
     * change nothing.
     */
    public synchronized void finish() {
        if (!isFinished()) {
            chat = null;
            message = null;
            finished = true;
        }
    }

    /**
     * Returns true when the player is not showing, after sending the not-playing error and
     * finishing; callers skip their own action in that case.
     */
    boolean failIfNotPlaying() {
        boolean notPlaying = !FloatingPlayer.isShowing();
        if (notPlaying) {
            reply(getContext().getString(R.string.remoteDj_response_error_notPlaying));
            finish();
        }
        return notPlaying;
    }

    synchronized void reply(String response) {
        // Zero-width space marks the reply so it is not parsed as a new request.
        String reply = "\u200B" + response;

        // A chat-server message takes priority: the reply goes to its room when the room id is
        // valid, otherwise straight to the sender.
        if (message != null) {
            String roomId = message.getRoomId();
            roomId = RoomUtils.isRoomId(roomId) ? roomId : message.getSender();
            OneTalkServer.sendMessage(roomId, reply, null, null, null, null, null);
        } else if (chat != null && FeatureFlags.isCrossAppEnabled()) {
            // Prefers the contact BubbleService finds for this chat, falling back to chat itself.
            CrossAppContact contact = BubbleService.findCrossAppMessage(chat) != null ? BubbleService.findCrossAppMessage(chat) : chat;
            // The message is added to the contact before sending; appendMessage is called only
            // after a successful send while the cross-app flag is still on, and onError does
            // nothing.
            Message2 message2 = contact.addMessage(getContext().getString(R.string.bubbles_title_you), reply, null);
            contact.sendText(message2.getText(), new CrossAppContact.ChatBubbleListener() {
                @Override
                public void onSuccess() {
                    if (FeatureFlags.isCrossAppEnabled()) { contact.appendMessage(message2); }
                }

                @Override
                public void onError(Exception e) {
                }
            });
        }
    }

    Context getContext() {
        return OneTalkApplication.getInstance();
    }

    /**
     * Codes match the types of the configured DJ terms; 11 has no constant.
     */
    public enum CommandType {
        PAUSE(1),
        RESUME(2),
        PREVIOUS(3),
        NEXT(4),
        PLAY_FAVORITE(5),
        VOLUME_UP(6),
        VOLUME_DOWN(7),
        REQUEST_TITLE(8),
        ADD_TO_FAVORITE(9),
        REQUEST_LYRICS(10),
        REQUEST_SONG_INSERT(12),

        UNSUPPORTED(-10),
        REQUEST_SONG(-100);

        private final int code;

        CommandType(int code) { this.code = code; }

        public int getCode() { return code; }

        /**
         * Linear search over values(); a code with no constant, such as 0 or 11, returns
         * UNSUPPORTED, never null.
         */
        public static CommandType fromCode(int code) {
            CommandType type = UNSUPPORTED;
            for (CommandType type1 : values()) {
                if (type1.getCode() == code) {
                    type = type1;
                    break;
                }
            }
            return type;
        }
    }
}
