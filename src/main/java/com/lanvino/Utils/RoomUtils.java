package com.lanvino.Utils;

import android.text.TextUtils;

/**
 * Helpers for telling room ids from other chat names and for building or splitting merged names.
 */
public class RoomUtils {

    /**
     * Falls back to the room id, then the own user id, then "", when merging throws, e.g. on a
     * null part.
     */
    public static String getRoomDisplayName (String roomId) {
        String nickname;
        try {
            nickname = mergeRoomNames(UserProfileStore.getUserId(), roomId);
        } catch (Exception e) {
            if(roomId != null) {
                nickname = roomId;
            } else {
                if(UserProfileStore.getUserId() != null) {
                    nickname = UserProfileStore.getUserId();
                } else {
                    nickname = "";
                }
            }
        }
        return nickname;
    }

    /**
     * Returns name1 if it is a room id, else name2 if that is one. Otherwise returns both joined
     * with "_" in case-insensitive order, e.g. "B" and "a" give "a_B".
     */
    private static String mergeRoomNames(String name1, String name2) {
        String roomName = name1;
        if(!isRoomId(name1)) {
            if(isRoomId(name2)) {
                roomName = name2;
            } else {
                // Order both parts case-insensitively so the merged name is the same from either side
                int result = name1.compareToIgnoreCase(name2);
                // Equal names, ignoring case, keep name1 first.
                String countryCodeNumberFlag = roomName + "_" + name2;
                if(result < 0) {
                    countryCodeNumberFlag = name1 + "_" + name2;
                } else if (result > 0) {
                    countryCodeNumberFlag = name2 + "_" + name1;
                }
                roomName = countryCodeNumberFlag;
            }
        }
        return roomName;
    }

    /**
     * Room ids are returned as is. Other names lose the own user id text and every underscore, e.g.
     * "a_B" with user id "B" gives "a".
     */
    public static String stripRoomPrefix(String chatRoomName) {
        String userId = UserProfileStore.getUserId();
        chatRoomName = isRoomId(chatRoomName) ? chatRoomName : chatRoomName.replace(userId != null ? userId : "", "").replace("_", "");
        return chatRoomName;
    }

    /**
     * Returns null when the input is null or shorter than four characters.
     */
    public static String lastFourChars(String roomId){
        String lastFourChars = null;
        try {
            lastFourChars = roomId.substring(roomId.length()-4, roomId.length());
        } catch (Exception ex) {}
        return lastFourChars;
    }

    /**
     * True only for a non-empty name starting with "ROOM", which is case-sensitive.
     */
    public static boolean isRoomId (String roomName) {
        if(TextUtils.isEmpty(roomName)) {
            return false;
        } else
            return roomName.startsWith("ROOM");
    }

    /**
     * Checks only the shape NN-NN-NNNN: length 10 with the first dash at index 2 and the last at
     * 5; digits are not checked. Null gives false.
     */
    public static boolean isDateFormat(String name) {
        boolean isDate = false;

        try {
            if (name.length() == 10 && name.contains("-") && name.indexOf("-") == 2 && name.lastIndexOf("-") == 5) {
                isDate = true;
            }
        } catch (Exception ex) {}

        return isDate;
    }
}
