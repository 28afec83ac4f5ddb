/*
 * Pulls one sync payload from the server and writes it into the local store: remote config first,
 * then users, then rooms with their member changes and the history lines that describe them. sync
 * is syncPage with -1 for offset and limit, and both end in one GET whose URL carries the last
 * sync mark when one is given. Each database write gets resultCallback, while callback hears a
 * single 801 reply after the response has been handled, or an error string. The payload timestamp
 * is saved to AppPreferences only after all write calls, so a body that does not parse leaves the
 * stored mark unchanged.
 */
package com.lanvino.api;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.R;
import com.lanvino.Utils.Bots.BotManager;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.RemoteConfigSync;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.http.HttpClient;
import com.lanvino.Utils.http.HttpRequestTask;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.database.DatabaseHelper.ResultCallback;
import com.lanvino.model.GroupRoom;
import com.lanvino.model.Member;
import com.lanvino.model.RoomHistory;
import com.lanvino.model.RoomMembers;
import com.lanvino.model.SyncPayload;
import com.lanvino.model.UserInfo;
import com.lanvino.core.model.term.RemoteConfig;

import java.util.ArrayList;
import java.util.List;

public class SyncApi {

    /**
     * For lastSync "42" the URL is base + "/sync?last_sync=42&token=T"; for null or empty it is
     * "/sync?token=T", without any mark.
     */
    private static String syncUrl(String lastSync) {
        return ApiConfig.baseUrl() + "/sync"
            + "?" + (TextUtils.isEmpty(lastSync) ? "" : "last_sync=" + lastSync + "&")
            + "token=" + UserProfileStore.getToken();
    }

    public static void sync(String lastSync, final ResultCallback resultCallback, OneTalkServer.ReplyCallback callback) {
        // sync differs from syncPage only in passing -1 for both offset and limit.
        syncPage(lastSync, -1, -1, resultCallback, callback);
    }

    public static void syncPage(String lastSync, int offset, int limit, final ResultCallback resultCallback, OneTalkServer.ReplyCallback callback) {
        // offset and limit go to HttpClient.get as separate arguments, not into the query string
        // that syncUrl builds.
        HttpClient.getInstance().get(syncUrl(lastSync), false, offset, limit, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                String json = result.getString("http_result");
                SyncPayload payload = GsonHelper.fromJson(json, SyncPayload.class);
                if (payload != null) {
                    Context context = OneTalkApplication.getInstance();

                    // --- User sync ---
                    List<UserInfo> deviceUsers = payload.getUserInfos();
                    List<String> addFriends = payload.getAddFriends();
                    List<String> addBlocks = payload.getAddBlocks();

                    List<GroupRoom> syncRooms = payload.getRooms();
                    RemoteConfig syncTermRepos = payload.getTermRepos();
                    // A remote config block is applied only when present, but fetchAll runs for
                    // every payload that parses.
                    if (syncTermRepos != null) {
                        RemoteConfigSync.applyRemoteConfig(syncTermRepos);
                    }

                    RemoteConfigSync.fetchAll();

                    // Move the Wombat bot ahead of the DJ bot when it comes after it.
                    int djIndex = -1, wombatIndex = -1;
                    // indexOf finds the first equal element; with the DJ bot at 2 and the Wombat
                    // bot at 5, the swap puts Wombat at 2 and DJ at 5, and if either is missing
                    // the list stays as it is.
                    for (UserInfo u : deviceUsers) {
                        if (BotManager.isDjBot(u.getRoomId())) djIndex = deviceUsers.indexOf(u);
                        else if (BotManager.isWombatBot(u.getRoomId())) wombatIndex = deviceUsers.indexOf(u);
                    }
                    if (djIndex != -1 && wombatIndex != -1 && wombatIndex > djIndex) {
                        UserInfo tmp = deviceUsers.get(djIndex);
                        deviceUsers.set(djIndex, deviceUsers.get(wombatIndex));
                        deviceUsers.set(wombatIndex, tmp);
                    }

                    for (UserInfo user : deviceUsers) {
                        // IDs listed in addFriends turn notify on and IDs in addBlocks turn
                        // privacy on before the user is stored; a user in both lists gets both
                        // flags.
                        if (addFriends.contains(user.getRoomId())) user.setNotifyOn(true);
                        if (addBlocks.contains(user.getRoomId())) user.setPrivacyOn(true);
                        DatabaseHelper.getInstance().addUser(user, resultCallback);
                    }

                    // --- Room sync ---
                    if (syncRooms != null) {
                        // A null or "0" mark counts as a first full sync, and every member row and
                        // history line of this pass then gets timestamp 0 instead of the payload
                        // timestamp.
                        boolean emptyRepo = (lastSync == null || lastSync.equals("0"));
                        for (GroupRoom room : syncRooms) {
                            DatabaseHelper.getInstance().addRoom(room, resultCallback);

                            // Process add members
                            List<Member> addMembers = room.getAddMembers();
                            List<String> removeMembers = room.getRemoveMembers();
                            String owner = room.getCreator();
                            long timestamp = emptyRepo ? 0 : payload.getTimestamp();

                            // Both flags are read before this pass writes any member or history
                            // row for the room; emptyHistory is true when getRoomHistories returns
                            // null, and emptyMember is true when getRoomMembers returns a non-null
                            // value.
                            boolean emptyHistory = DatabaseHelper.getInstance().getRoomHistories(room.getRoomId()) == null;
                            boolean emptyMember = DatabaseHelper.getInstance().getRoomMembers(room.getRoomId()) != null;

                            if (addMembers != null) {
                                // Each distinct inviter is kept once in first-seen order, so
                                // inviters A, A, B give [A, B] and at most one history line is
                                // built per inviter.
                                ArrayList<String> inviters = new ArrayList<>();
                                for (Member m : addMembers) {
                                    if (!inviters.contains(m.getInviter())) {
                                        inviters.add(m.getInviter());
                                    }
                                }
                                for (String inviterId : inviters) {
                                    UserInfo inviter = payload.findUser(inviterId);
                                    // An inviter that payload.findUser cannot find is skipped, and
                                    // nothing is written in that iteration.
                                    if (inviter != null) {
                                        RoomMembers roomMembers = new RoomMembers(inviter);
                                        for (Member m : addMembers) {
                                            // Every added member is stored with status 1 in each
                                            // found inviter's iteration, whatever its own inviter,
                                            // so with two found inviters each member row is
                                            // written twice with the same values.
                                            Member addedMember = new Member(room.getRoomId(), m.getUserId(), m.getInviter(), 1, timestamp, timestamp);
                                            DatabaseHelper.getInstance().addRoomMember(addedMember, resultCallback);
                                            // Only members brought in by this inviter, other than
                                            // the inviter itself, go into roomMembers, which
                                            // supplies the names and self checks used for the
                                            // hint.
                                            if (m.getInviter().equals(inviter.getRoomId())) {
                                                UserInfo addedUser = payload.findUser(m.getUserId());
                                                if (addedUser != null && !addedUser.getRoomId().equals(inviterId)) {
                                                    roomMembers.addMember(addedUser);
                                                }
                                            }
                                        }
                                        String inviterName = roomMembers.getOwnerName();
                                        String memberNames = roomMembers.joinNames();
                                        String memberNamesNoInviter = roomMembers.joinOtherNames();
                                        boolean containsSelf = roomMembers.containsSelf();
                                        boolean onlyMember = roomMembers.isSelfOnly();
                                        RoomHistory roomHistory = null;
                                        // Exactly one hint is chosen here. The creation hint
                                        // applies when the getUserId() ID both owns the room
                                        // and invited, with no history. Next is "by you" when it
                                        // only invited, then a join hint when it was added, and
                                        // otherwise a plain new-members hint.
                                        if (!TextUtils.isEmpty(owner) && owner.equals(UserProfileStore.getUserId()) && inviterId.equals(UserProfileStore.getUserId()) && emptyHistory) {
                                            // The creation hint is written only when emptyMember
                                            // is false, that is when getRoomMembers returned null
                                            // before this pass.
                                            if (!emptyMember) {
                                                String addGroupHintCreate = context.getString(R.string.main_addGroup_hint_create);
                                                roomHistory = new RoomHistory(room.getRoomId(), null, null, 1, addGroupHintCreate, timestamp);
                                            }
                                        } else if (inviterId.equals(UserProfileStore.getUserId())) {
                                            // The by-you hint is skipped only when emptyHistory
                                            // and emptyMember are both true.
                                            if (!emptyHistory || !emptyMember) {
                                                String addGroupHintByYou = String.format(context.getString(R.string.main_addGroup_hint_new_byU), memberNamesNoInviter);
                                                roomHistory = new RoomHistory(room.getRoomId(), inviterName, memberNames, 1, addGroupHintByYou, timestamp);
                                            }
                                        } else if (containsSelf) {
                                            String addGroupHint;
                                            // Both branches that name only the inviter use the
                                            // onlyU string; the form listing other members is used
                                            // only when the two flags are not both true and
                                            // isSelfOnly is false.
                                            if (emptyHistory && emptyMember) {
                                                addGroupHint = String.format(context.getString(R.string.main_addGroup_hint_join_onlyU), inviterName);
                                            } else {
                                                if (onlyMember) {
                                                    addGroupHint = String.format(context.getString(R.string.main_addGroup_hint_join_onlyU), inviterName);
                                                } else {
                                                    addGroupHint = String.format(context.getString(R.string.main_addGroup_hint_join), memberNamesNoInviter, inviterName);
                                                }
                                            }
                                            roomHistory = new RoomHistory(room.getRoomId(), inviterName, memberNames, 1, addGroupHint, timestamp);
                                        } else if (!emptyHistory || !emptyMember) {
                                            String addHint = String.format(context.getString(R.string.main_addGroup_hint_new), memberNamesNoInviter, inviterName);
                                            roomHistory = new RoomHistory(room.getRoomId(), inviterName, memberNames, 1, addHint, timestamp);
                                        }
                                        // roomHistory stays null when no branch built a line, and
                                        // then nothing is stored.
                                        if (roomHistory != null) {
                                            DatabaseHelper.getInstance().addRoomHistory(roomHistory, resultCallback);
                                        }
                                    }
                                }
                            }

                            // Process remove members
                            if (removeMembers != null) {
                                for (String removeMemberId : removeMembers) {
                                    // When the removed ID matches getUserId(), the room is
                                    // dropped locally and no leave entry is written.
                                    if (removeMemberId.equals(UserProfileStore.getUserId())) {
                                        DatabaseHelper.getInstance().deleteRoom(room.getRoomId(), resultCallback);
                                        DatabaseHelper.getInstance().setRoomMemberStatus(room.getRoomId(), 0);
                                    } else {
                                        // A member removed by someone else is kept as a row with
                                        // status 0 instead of being deleted, with the same
                                        // timestamp rule as additions.
                                        Member rm = new Member(room.getRoomId(), removeMemberId, null, 0, timestamp, timestamp);
                                        DatabaseHelper.getInstance().addRoomMember(rm, resultCallback);
                                        UserInfo removedUser = payload.findUser(removeMemberId);
                                        // The leave hint needs the removed user's display name, so
                                        // it is written only when that user is in the payload; the
                                        // status-0 row is stored either way.
                                        if (removedUser != null) {
                                            String leaveHint = String.format(context.getString(R.string.main_leaveGroup_hint), removedUser.getDisplayName());
                                            RoomHistory rh = new RoomHistory(room.getRoomId(), null, removedUser.getDisplayName(), 0, leaveHint, timestamp);
                                            DatabaseHelper.getInstance().addRoomHistory(rh, resultCallback);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    AppPreferences.getInstance().setApiSyncAllTs(String.valueOf(payload.getTimestamp()));
                }
                // 801 with null is sent even when the body did not parse, so a success reply does
                // not show that anything was written.
                if (callback != null) {
                    callback.onResult(801, null);
                }
            }

            @Override
            public void onError(String code) {
                // Codes not listed reach no case and send no reply.
                switch (code) {
                    case "err_timeout":
                        if (callback != null) callback.onResult(801, "err_timeout");
                        break;
                    case "err_failed":
                    case "err_failed_bad_request":
                        if (callback != null) callback.onResult(801, "err_failed");
                        break;
                    case "err_api_invalid":
                        if (callback != null) callback.onResult(801, "err_api_invalid");
                        break;
                }
            }
        });
    }
}
