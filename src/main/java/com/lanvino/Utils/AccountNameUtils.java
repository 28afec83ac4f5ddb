/*
 * Derives display names: a nickname from the device's Google account, whether the stored nickname
 * is still a placeholder, and a chat-room title built from the room's display name or its members'
 * names read through DatabaseHelper. isClean is a separate case-insensitive whole-word filter. All
 * methods are static and keep no state of their own.
 */
package com.lanvino.Utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.R;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.ChatRoom;
import com.lanvino.model.Member;
import com.lanvino.model.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class AccountNameUtils {

    public static boolean isClean(String str) {
        // Every word is wrapped in \b, so it only matches as a whole word, ignoring case: "OneTalk
        // app" matches but "onetalkers" does not.
        Pattern p = Pattern.compile(".*\\bonetalk\\b.*|.*\\bfuck\\b.*|.*\\bfucking\\b.*|.*\\bshit\\b.*", Pattern.CASE_INSENSITIVE);
        return !p.matcher(str).find();
    }

    public static String getAccountNickname() {
        Context context = OneTalkApplication.getInstance();
        String nickname = null;
        try{
            // Any exception is swallowed and leaves nickname null for the default below. For
            // example, a name with no "@" makes lastIndexOf return -1, so substring throws.
            AccountManager accountManager = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
            final Account [] accounts = accountManager.getAccounts();

            if(accounts.length > 0 ) {
                // Walks the array from the end, so with several Google accounts the one listed
                // last is used.
                for(int i = accounts.length-1; i >= 0; i--) {
                    if(accounts[i].type.equals("com.google")) {
                        //first 20 characters of the Google account name before "@"
                        nickname = accounts[i].name.substring(0, accounts[i].name.lastIndexOf("@"));
                        if(nickname.length() > 20) {
                            nickname = nickname.substring(0, 20);
                        }
                        break;
                    }
                }
            }
        }catch (Exception e){}

        // An empty part before the "@" also gives "" and takes this default.
        if(TextUtils.isEmpty(nickname)){
            nickname = context.getString(R.string.default_nickname);
        }

        return  nickname;
    }

    public static boolean isNameNotSet () {
        // The stored nickname counts as unset only when it equals one of these two placeholders
        // exactly; a null nickname gives false.
        String notSetName [] = new String [] {"Not Yet Named", "尚未取名"};
        boolean isNotSet = false;
        for(String name : notSetName) {
            if(name.equals(UserProfileStore.getNickname())) {
                isNotSet = true;
                break;
            }
        }
        return isNotSet;
    }

    public static String getGroupName(ChatRoom chatRoom){
        Context context = OneTalkApplication.getInstance();
        String groupName = "";

        // Without a display name the title lists the members' names; either way it is
        // group_NameTitle filled with the names and the member count, and a null member list
        // returns "".
        if(TextUtils.isEmpty(chatRoom.getDisplayName())) {
            List<Member> memberList = DatabaseHelper.getInstance().getRoomMembersByUser(chatRoom.getRoomId());

            if (memberList != null){
                int memberNum = memberList.size();
                String allNames = "";
                if (memberNum == 1) {
                    allNames = UserProfileStore.getNickname();
                } else {
                    List<UserInfo> allUsers = DatabaseHelper.getInstance().getAllUsers();
                    List<UserInfo> memberUsers = new ArrayList<>();
                    // Collect the other members' user infos, tagged with their join time
                    for (Member member : memberList){
                        for (UserInfo user : allUsers) {
                            // A member matches a user record when its user id equals that record's
                            // getRoomId(); the member's join time is written into the UserInfo
                            // objects returned by getAllUsers so they can be sorted.
                            String userId = member.getUserId();
                            // The member whose id equals the user's own id is left out of
                            // the listed names.
                            if (userId.equals(user.getRoomId()) && !userId.equals(UserProfileStore.getUserId())){
                                user.setRelationTime(member.getJoinTime().longValue());
                                memberUsers.add(user);
                            }
                        }
                    }

                    // Sorts by join time ascending, with ties broken by name ignoring case.
                    Collections.sort(memberUsers, new Comparator() {

                        @Override
                        public int compare(Object a, Object b) {
                            return compareUsers((UserInfo) a, (UserInfo) b);
                        }

                        public int compareUsers(UserInfo user1, UserInfo user2) {
                            if(user1.getRelationTime().equals(user2.getRelationTime())) {
                                return user1.getName().compareToIgnoreCase(user2.getName());
                            } else {
                                return user1.getRelationTime().compareTo(user2.getRelationTime());
                            }
                        }

                    });
                    for (UserInfo user : memberUsers) {
                        allNames += user.getName() + ", ";
                    }
                    // Drops the trailing ", ": B (joined at 3) and A (joined at 5) build "B, A, "
                    // and end as "B, A"; with no matched names the string stays "".
                    allNames = allNames.isEmpty() ? allNames : allNames.substring(0, allNames.lastIndexOf(","));
                }
                // memberNum counts the whole member list including the user, so the example above
                // in a three-member room gives "B, A" and 3.
                groupName = String.format(context.getString(R.string.group_NameTitle), allNames, memberNum);
            }
        } else {
            List<Member> memberList = DatabaseHelper.getInstance().getRoomMembers(chatRoom.getRoomId());
            if (memberList != null){
                int memberNum = memberList.size();
                String allNames = chatRoom.getDisplayName();
                groupName = String.format(context.getString(R.string.group_NameTitle), allNames, memberNum);
            }
        }
        return groupName;
    }

}
