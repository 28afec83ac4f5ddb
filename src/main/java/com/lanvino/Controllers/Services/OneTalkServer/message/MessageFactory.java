/*
 * Builds android.os.Message objects for remote-control commands. Each factory method creates a
 * fresh Message, sets a fixed integer what code that tells the commands apart, and puts the
 * arguments in obj. Single-argument commands carry the raw String, multi-argument ones pack a
 * String array in a fixed positional order, and the playlist command nests two arrays. The
 * receiver has to unpack obj according to the what code, so a method's code and its array layout
 * must change together.
 */
package com.lanvino.Controllers.Services.OneTalkServer.message;

import android.os.Message;

import java.util.List;

public class MessageFactory {
    /**
     * The index becomes decimal text through string concatenation, so 7 is sent as "7" and the
     * receiver has to parse it back.
     */
    public static Message newIndexedCommand(String cmd, int index) {

        Message msg = new Message();
        msg.what = 3;
        msg.obj = new String[] {cmd, index + ""};

        return msg;
    }

    public static Message newPlaylistCommand(String name, String remoteId, String remoteName, String remoteProfile, List<String> list) {

        Message msg = new Message();
        msg.what = 101;
        // The outer array always has two slots. Slot 0 holds the four identity strings in fixed
        // order, and slot 1 holds the list as an array. Slot 1 is null when the list is null,
        // while an empty list gives a zero-length array rather than null.
        msg.obj = new String[][] {
                new String[] { name, remoteId, remoteName, remoteProfile },
                list == null ? null : list.toArray(new String[0])
        };

        return msg;
    }

    public static Message newSearchCommand(String query) {

        Message msg = new Message();
        msg.what = 102;
        msg.obj = query;

        return msg;
    }

    public static Message newTripleCommand(String cmd, String remote, String key) {

        Message msg = new Message();
        msg.what = 103;
        msg.obj = new String[] {cmd, remote, key};

        return msg;
    }

    /**
     * Play, pause, volume, seek, next, previous and quit share this shape. Only the what code
     * tells them apart, and the cmd string is passed through unchanged.
     */
    public static Message newPlayCommand(String cmd) {

        Message msg = new Message();
        msg.what = 202;
        msg.obj = cmd;

        return msg;
    }

    public static Message newPauseCommand(String cmd) {

        Message msg = new Message();
        msg.what = 203;
        msg.obj = cmd;

        return msg;
    }

    public static Message newQueueCommand(String name, String type, String artist, String album, String track) {

        Message msg = new Message();
        msg.what = 404;
        msg.obj = new String[] {name, type, artist, album, track};

        return msg;
    }

    public static Message newQueueInsertCommand(String name, String remoteId, String remoteName, String remoteProfile, String queueId) {

        Message msg = new Message();
        msg.what = 405;
        msg.obj = new String[] {name, remoteId, remoteName, remoteProfile, queueId};

        return msg;
    }

    /**
     * The json payload travels as the third element, after the target and the event name.
     */
    public static Message newUserCommand(String target, String evt, String json) {

        Message msg = new Message();
        msg.what = 502;
        msg.obj = new String[] {target, evt, json};

        return msg;
    }

    public static Message newVolumeCommand(String cmd) {

        Message msg = new Message();
        msg.what = 505;
        msg.obj = cmd;

        return msg;
    }

    public static Message newSeekCommand(String cmd) {

        Message msg = new Message();
        msg.what = 601;
        msg.obj = cmd;

        return msg;
    }

    public static Message newNextCommand(String cmd) {

        Message msg = new Message();
        msg.what = 702;
        msg.obj = cmd;

        return msg;
    }

    public static Message newPreviousCommand(String cmd) {

        Message msg = new Message();
        msg.what = 703;
        msg.obj = cmd;

        return msg;
    }

    public static Message newLyricsCommand(String json) {

        Message msg = new Message();
        msg.what = 801;
        msg.obj = json;

        return msg;
    }

    public static Message newStatusCommand(String json) {

        Message msg = new Message();
        msg.what = 901;
        msg.obj = json;

        return msg;
    }

    public static Message newQuitCommand(String cmd) {
        Message msg = new Message();
        msg.what = 1201;
        msg.obj = cmd;
        return msg;
    }
}
