package com.lanvino.database;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Utils.BadgeCounter;
import com.lanvino.Utils.Bots.BotType;
import com.lanvino.Utils.Bots.messages.DjMessage;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.ImAppHelper;
import com.lanvino.Utils.PermissionHelper;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.Youtube.YouTubeHelper;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.Utils.debug.Logger;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.db.columns.BubbleColumns;
import com.lanvino.db.dao.BubbleDao;
import com.lanvino.db.dao.CannedMsgDao;
import com.lanvino.db.dao.FavoriteDao;
import com.lanvino.db.dao.MessageDao;
import com.lanvino.db.dao.OrderDao;
import com.lanvino.db.dao.RoomDao;
import com.lanvino.db.dao.RoomMemberDao;
import com.lanvino.db.dao.UserDao;
import com.lanvino.model.ChatRoom;
import com.lanvino.model.GroupRoom;
import com.lanvino.model.Member;
import com.lanvino.model.Message2;
import com.lanvino.model.Playlist;
import com.lanvino.model.PlaylistItem2;
import com.lanvino.model.RoomHistory;
import com.lanvino.model.UserInfo;
import com.lanvino.notification.parser.CrossAppContact;
import com.lanvino.notification.queue.NotificationEntry;
import com.lanvino.notification.queue.NotificationList;
import com.lanvino.core.model.order.OrderItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    //DB
    public static final String DATABASE_NAME = "one_talk.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version. Every old value
     * from 1 to 15 has a case there.
     */
    private static final int DATABASE_VERSION = 16;
    private static DatabaseHelper instance = null;
    /**
     * Read once when the class loads. It is used for the helper itself and for badge broadcasts.
     */
    private static Context appContext = OneTalkApplication.getInstance();

    //DB Operations
    public final static int STATUS_USER_ADDED = 201;
    public final static int STATUS_USER_UPDATED = 202;
    public final static int STATUS_USER_FRIEND_ADDED = 203;
    public final static int STATUS_USER_BLOCKED_CALLBACK = 204;
    public final static int STATUS_USER_UNBLOCKED_CALLBACK = 205;


    public final static int STATUS_ROOM_ADDED = 301;
    public final static int STATUS_ROOM_UPDATED = 302;
    public final static int STATUS_ROOM_DELETED = 303;

    public final static int STATUS_MEMBER_INVITED = 401;
    public final static int STATUS_MEMBER_KICKED = 402;

    public final static int STATUS_HISTORY_ADDED = 4;

    public final static int STATUS_MESSAGE_ADDED = 1;
    public final static int STATUS_MESSAGE_UPDATED = 2;
    public final static int STATUS_MESSAGE_DELETED = 3;
    public final static int STATUS_MESSAGE_FLAG_UPDATED = 5;
    public final static int STATUS_MESSAGE_AUDIO_FLAG_UPDATED = 6;

    public final static int STATUS_FAVORITE_ADDED = 102;
    public final static int STATUS_FAVORITE_DELETED = 103;


    public final static int STATUS_BUBBLE_ADDED = 501;
    public final static int STATUS_BUBBLE_UPDATED = 502;

    public final static int STATUS_CANNED_MESSAGE_ADDED = 601;
    public final static int STATUS_CANNED_MESSAGE_UPDATED = 602;
    public final static int STATUS_CANNED_MESSAGE_DELETED = 603;


    /**
     * Singleton DatabaseHelper Implementation
     */
    public synchronized static DatabaseHelper getInstance() {

        // synchronized so that two threads calling at once cannot create two helpers, which would
        // open two connections to one file.
        if (instance == null)
            instance = new DatabaseHelper();
        return instance;
    }

    /**
     * Private Database Helper Constructor  for USING in Singleton DatabaseHelper
     */
    private DatabaseHelper() {
        // A null cursor factory gives the default cursors.
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
    }


    //=============================================================================================
    // INITIAL UPGRADE & FOREIGN KEYS

    @Override
    public void onCreate(SQLiteDatabase db) {
        // build user table
        db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT DEFAULT null, nickname TEXT DEFAULT null, photo TEXT DEFAULT null, status INTEGER DEFAULT 0, ctime INTEGER DEFAULT 0, utime INTEGER DEFAULT 0, attributes TEXT DEFAULT null, relation_time INTEGER DEFAULT 0, is_friend INTEGER DEFAULT 1, is_block INTEGER DEFAULT 0, is_added_by_user INTEGER DEFAULT 0, is_bot_enabled INTEGER DEFAULT 0, chat_index INTEGER DEFAULT 0, UNIQUE (user_id) ON CONFLICT REPLACE );");

        // build rooms table
        db.execSQL("CREATE TABLE rooms (_id INTEGER PRIMARY KEY AUTOINCREMENT, room_id TEXT DEFAULT null, creator TEXT DEFAULT null, name TEXT DEFAULT null, photo TEXT DEFAULT null, ctime INTEGER DEFAULT 0, utime INTEGER DEFAULT 0, chat_index INTEGER DEFAULT 0, UNIQUE (room_id) ON CONFLICT REPLACE );");

        // build room members table
        db.execSQL("CREATE TABLE room_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, room_id TEXT DEFAULT null, user_id TEXT DEFAULT null, inviter TEXT DEFAULT null, status INTEGER DEFAULT 1, ctime INTEGER DEFAULT 0, utime INTEGER DEFAULT 0, UNIQUE (room_id,user_id) ON CONFLICT REPLACE );");

        // build room histories table
        db.execSQL("CREATE TABLE rm_histories (_id INTEGER PRIMARY KEY AUTOINCREMENT, room_id TEXT DEFAULT null, inviter_name TEXT DEFAULT null, member_names TEXT DEFAULT null, status INTEGER DEFAULT 1, status_text TEXT DEFAULT null, ctime INTEGER DEFAULT 0, UNIQUE (room_id,inviter_name,member_names) ON CONFLICT REPLACE );");

        // build messages table
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, room_id TEXT DEFAULT null, uuid TEXT DEFAULT null, msg_id INTEGER DEFAULT 0, sender TEXT DEFAULT null, text TEXT DEFAULT null, audio TEXT DEFAULT null, audio_text TEXT DEFAULT null, emotion TEXT DEFAULT null, image TEXT DEFAULT null, ctime INTEGER DEFAULT 0, utime INTEGER DEFAULT 0, _video TEXT DEFAULT null, audio_file_path TEXT DEFAULT null, read_status INTEGER DEFAULT 0, send_status INTEGER DEFAULT 0, original_text TEXT DEFAULT null, ad_type TEXT DEFAULT null, ad_title TEXT DEFAULT null, ad_subtitle TEXT DEFAULT null, ad_image TEXT DEFAULT null, ad_action_name TEXT DEFAULT null, ad_action TEXT DEFAULT null, UNIQUE (uuid) ON CONFLICT REPLACE );");

        // build favorite list table
        db.execSQL("CREATE TABLE favorite_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, list_id TEXT DEFAULT null, type TEXT DEFAULT null, _order TEXT DEFAULT null, UNIQUE (list_id) ON CONFLICT REPLACE );");

        // build favorite objects table
        db.execSQL("CREATE TABLE favorite_objects (_id INTEGER PRIMARY KEY AUTOINCREMENT, list_id TEXT DEFAULT null, obj_id TEXT DEFAULT null, data TEXT DEFAULT null, UNIQUE (list_id,obj_id) ON CONFLICT REPLACE );");

        // build bubble table
        db.execSQL(BubbleDao.createTableSql);

        // build orders table
        db.execSQL("CREATE TABLE orders (_id INTEGER PRIMARY KEY AUTOINCREMENT, sku TEXT DEFAULT null, order_id TEXT DEFAULT null, ctime INTEGER DEFAULT 0, utime INTEGER DEFAULT 0, api_status INTEGER DEFAULT 0, UNIQUE (sku) ON CONFLICT REPLACE );");

        // build canned message table
        db.execSQL("CREATE TABLE canned_msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id TEXT DEFAULT null, text TEXT DEFAULT null, _order INTEGER DEFAULT 0, UNIQUE (msg_id) ON CONFLICT REPLACE );");

        // put default canned responses
        seedDefaultBots(db);
    }

    /**
     * Cases fall through on purpose. Each case holds the changes made after that version, and with
     * no break every later case runs too, so upgrading from 12 runs the steps of 12, 13, 14 and 15
     * in that order. A new version needs a new case after 15 with the break moved below it, and
     * the same change in onCreate, so fresh and upgraded installs end up with one schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (newVersion > oldVersion) {

            // SQLiteOpenHelper already runs onUpgrade inside its own transaction, and this one
            // nests in it. Marking it successful below is what lets the outer commit keep the
            // changes.
            db.beginTransaction();

            // Later cases run against the schema the earlier cases produced, so reordering cases
            // changes what each step sees.
            switch (oldVersion) {
                case 1:
                    db.execSQL(buildAddColumnSql("messages", "emotion", "STRING", "null"));
                case 2:
                    db.execSQL(buildAddColumnSql("messages", "image", "STRING", "null"));
                case 3:
                    db.execSQL(buildAddColumnSql("messages", "ad_type", "STRING", "null"));
                    db.execSQL(buildAddColumnSql("messages", "ad_title", "STRING", "null"));
                    db.execSQL(buildAddColumnSql("messages", "ad_subtitle", "STRING", "null"));
                    db.execSQL(buildAddColumnSql("messages", "ad_image", "STRING", "null"));
                    db.execSQL(buildAddColumnSql("messages", "ad_action", "STRING", "null"));
                case 4:
                    db.execSQL(buildAddColumnSql("messages", "ad_action_name", "STRING", "null"));
                case 5:
                    // This step and the ones in cases 6 and 9 do nothing without a registered
                    // user. They are not retried, because the stored version moves past them
                    // either way.
                    migrateYouTubeMessages(db); // youtube message
                case 6:
                    removeOldBotMessages(db); // remove old bot messages
                // These statements copy the ones in onCreate, so a change to either favorite table
                // must be made in both places.
                case 7:
                    // build favorite list table
                    db.execSQL("CREATE TABLE favorite_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, list_id TEXT DEFAULT null, type TEXT DEFAULT null, _order TEXT DEFAULT null, UNIQUE (list_id) ON CONFLICT REPLACE );");

                    // build favorite objects table
                    db.execSQL("CREATE TABLE favorite_objects (_id INTEGER PRIMARY KEY AUTOINCREMENT, list_id TEXT DEFAULT null, obj_id TEXT DEFAULT null, data TEXT DEFAULT null, UNIQUE (list_id,obj_id) ON CONFLICT REPLACE );");
                case 8:
                    // Shares BubbleDao.createTableSql with onCreate, so both paths build the same
                    // bubble table.
                    db.execSQL(BubbleDao.createTableSql);
                case 9:
                    db.execSQL(buildAddColumnSql("users", "is_bot_enabled", "INTEGER", "0"));
                    resetBotData(db);
                case 10:
                    db.execSQL(buildAddColumnSql("users", "attributes", "STRING", "null"));
                // Version 11 has no change of its own and shares the step of 12.
                case 11:
                case 12:
                    db.execSQL(buildAddColumnSql("messages", "_video", "STRING", "null"));
                case 13:
                    db.execSQL("CREATE TABLE orders (_id INTEGER PRIMARY KEY AUTOINCREMENT, sku TEXT DEFAULT null, order_id TEXT DEFAULT null, ctime INTEGER DEFAULT 0, utime INTEGER DEFAULT 0, api_status INTEGER DEFAULT 0, UNIQUE (sku) ON CONFLICT REPLACE );");
                case 14:
                    // The flag is read once, at upgrade time. An install upgraded from 14 or lower
                    // with the flag off never runs this step, since later opens start at version
                    // 16.
                    if (FeatureFlags.isCrossAppEnabled()) // execute bubble
                        createBlockTable(db);
                case 15:
                    // The table must exist before seedMissingBots, which inserts into it.
                    db.execSQL("CREATE TABLE canned_msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id TEXT DEFAULT null, text TEXT DEFAULT null, _order INTEGER DEFAULT 0, UNIQUE (msg_id) ON CONFLICT REPLACE );");
                    seedMissingBots(db);
                    break;
                // Any other old version, such as 0 or one above 15, changes nothing but still
                // commits.
                default:
                    break;
            }

            db.setTransactionSuccessful();
            db.endTransaction();

        } else {
            // The framework calls onUpgrade only when the new version is higher, so this branch
            // runs only on a direct call.
            onCreate(db);
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // onConfigure runs on every open, before onCreate or onUpgrade. The tables built in
        // onCreate declare no FOREIGN KEY clauses, so SQLite enforces no link between rooms,
        // users, members and messages.
        db.setForeignKeyConstraintsEnabled(false);
    }


    //=============================================================================================
    // CHAT SCREEN RELATED OPERATIONS

    /**
     * Method Used for fetching all the user/Room chat/message threads/ conversations
     * with user, timestamp and  image data
     *
     * @return @non-null
     */
    public List<ChatRoom> getAllChats() {

        List<ChatRoom> chats = new ArrayList<>();

        // load all active users
        List<UserInfo> temp = getActiveFriends();
        List<GroupRoom> rooms = getRooms();

        // prepare and combined list with rooms and users
        if (temp != null)
            chats.addAll(temp);
        if (rooms != null)
            chats.addAll(rooms);

        // sort| sorted via comparator, newest first
        if (!chats.isEmpty()) {
            // Users are added before rooms. Collections.sort is stable, so a user and a room with
            // equal last-read values keep that order. The two loads above run in separate
            // transactions.
            Collections.sort(chats, new Comparator<ChatRoom>() {
                public int compare(ChatRoom mu1, ChatRoom mu2) {
                    // The arguments are swapped so larger last-read values come first.
                    return mu2.getLastRead().compareTo(mu1.getLastRead());
                }
            });
        }

        return chats;
    }

    /**
     * Method Used for build a list which contain messages and histories
     *
     * @param roomId @non-null, @nullable
     * @return @non-null
     */
    public List<Object> getRoomTimeline(String roomId) {

        // Histories are merged and sorted only for room ids. For a direct chat the list keeps the
        // order getMessagesForRoom returns.
        List<Object> messages = new ArrayList<>();

        // load all messages for id
        List<Message2> temp = getMessagesForRoom(roomId);

        if (temp != null)
            messages.addAll(temp);

        // if the id is room id and then load room history
        if (RoomUtils.isRoomId(roomId)) {

            // load histories for this room
            List<RoomHistory> histories = getRoomHistories(roomId);

            if (histories != null)
                messages.addAll(histories);

            // if timeline list is not empty then sort list
            if (!messages.isEmpty()) {

                // Sorted by ascending ctime, oldest first. Ties keep messages ahead of histories,
                // because messages were added first and the sort is stable.
                Collections.sort(messages, new Comparator<Object>() {
                    public int compare(Object o1, Object o2) {

                        // take timestamp from message
                        Long ltime = o1 instanceof Message2 ? Long.valueOf(((Message2) o1).getCtime()) : ((RoomHistory) o1).getCreatedTime();
                        Long rtime = o2 instanceof Message2 ? Long.valueOf(((Message2) o2).getCtime()) : ((RoomHistory) o2).getCreatedTime();

                        return ltime.compareTo(rtime);
                    }
                });
            }
        }

        return messages;
    }


    //=============================================================================================
    // USER RELATED OPERATIONS

    /**
     * Method Used to add a single user to the inner storage Db
     *
     * @param user
     * @param resultCallback
     */
    public void addUser(UserInfo user, ResultCallback resultCallback) {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        // Each call opens its own transaction and ends it before invoking the callback, so a
        // listener reads committed rows. When the database is not open nothing is written and no
        // callback fires. getWritableDatabase throws rather than returning null when the file
        // cannot be opened.
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            long status = UserDao.insertUser(checkDb, user);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();

            if (resultCallback != null) {
                // A non-negative result from insertUser reports STATUS_USER_ADDED and a negative
                // one reports STATUS_USER_UPDATED. In both cases data is the user id.
                if (status >= 0) {
                    resultCallback.onResult(STATUS_USER_ADDED, user.getRoomId());
                } else {
                    resultCallback.onResult(STATUS_USER_UPDATED, user.getRoomId());
                }
            }

        }
    }

    /**
     * Method Used to add/remove a single from the inner storage Db based on is_added flag
     *
     * @param userId
     * @param is_added
     * @param resultCallback
     */
    public void setFriendFlag(String userId, int is_added, ResultCallback resultCallback) {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            // update the user's flag
            long status = UserDao.updateIsFriend(checkDb, userId, is_added);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();

            if (resultCallback != null) {
                // 0 reports STATUS_USER_FRIEND_ADDED and 1 reports STATUS_USER_UPDATED. Any other
                // value is still written but reports nothing.
                switch (is_added) {
                    case 0:
                        resultCallback.onResult(STATUS_USER_FRIEND_ADDED, userId);
                        break;
                    case 1:
                        resultCallback.onResult(STATUS_USER_UPDATED, userId);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void setBlockFlag(String userId, int isBlock, ResultCallback resultCallback) {
        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            // update the user's flag
            long status = UserDao.updateIsBlock(checkDb, userId, isBlock);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();

            if (resultCallback != null) {
                // 0 reports unblocked and 1 reports blocked. Other values are written without a
                // callback.
                switch (isBlock) {
                    case 0:
                        resultCallback.onResult(STATUS_USER_UNBLOCKED_CALLBACK, userId);
                        break;
                    case 1:
                        resultCallback.onResult(STATUS_USER_BLOCKED_CALLBACK, userId);
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Method Used to update a flag of a single user in the inner storage Db
     *
     * @param userId
     * @param is_added
     * @param resultCallback
     */
    public void setAddedByUserFlag(String userId, int is_added, ResultCallback resultCallback) {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            // update the user's flag
            long status = UserDao.updateIsBotEnabled(checkDb, userId, is_added);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();

            // Always reports STATUS_USER_UPDATED, whatever value was written.
            if (resultCallback != null)
                resultCallback.onResult(STATUS_USER_UPDATED, userId);
        }
    }


    /**
     * Method Used to remove a single user from the inner storage Db
     *
     * @param userId
     */
    public void removeUser(String userId) {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            long status = UserDao.updateUserChatIndex(checkDb, userId);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

    }

    /**
     * Method Used to delete a single user from the inner storage Db
     *
     * @param userId
     */
    public void deleteUser(String userId) {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            // delete user record with userId
            UserDao.deleteUser(checkDb, userId);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

    }

    /**
     * Method Used to delete all users from the inner storage Db
     */
    public void deleteAllUsers() {
        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            UserDao.deleteAllUsers(checkDb);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }
    }


    /**
     * Method Used to load all users from the inner storage Db
     *
     * @return @nullable
     */
    public List<UserInfo> getAllUsers() {

        // Stays null when the database is not open, so callers must handle null.
        List<UserInfo> userList = null;

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            userList = UserDao.getNormalUsers(checkDb);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return userList;
    }

    /**
     * Method Used to load all users based on is_friend=true from the inner storage Db
     *
     * @return
     */
    public List<UserInfo> getFriends() {
        return getUsers(true);
    }

    /**
     * Method Used to load all users based on is_friend=isFriend from the inner storage Db
     *
     * @return @nullable
     */
    public List<UserInfo> getUsers(boolean isFriend) {

        List<UserInfo> userList = null;

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            userList = UserDao.getFriends(checkDb, isFriend);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return userList;
    }

    /**
     * Method Used to load all users based on Not Blocked from the inner storage Db
     *
     * @return @non-null
     */
    public List<UserInfo> getActiveFriends() {
        return getUsersExcludingBlocked(true);
    }

    public List<UserInfo> getUsersExcludingBlocked(boolean isFriend) {


        // Users with privacy level null or 0 are kept and every other value is dropped. A user
        // with level 2 therefore appears neither here nor in getBlockedFriends, which keeps only
        // 1.
        List<UserInfo> finalList = new ArrayList<>();

        List<UserInfo> userList = getUsers(isFriend);
        if (userList != null) {

            // extract only non-blocked users
            for (UserInfo user : userList) {

                // add to list if privacy wasn't set
                if (user.getPrivacyLevel() == null)
                    finalList.add(user);
                    // add to list if privacy is default
                else if (user.getPrivacyLevel().intValue() == 0)
                    finalList.add(user);
            }
        }

        return finalList;

    }

    /**
     * Starts from getFriends(), the same source that getActiveFriends filters. Returns an empty
     * list, never null.
     */
    public List<UserInfo> getBlockedFriends() {

        List<UserInfo> finalList = new ArrayList<>();

        List<UserInfo> userList = getFriends();
        if (userList != null) {

            // extract only blocked users
            for (UserInfo user : userList) {

                // add to list if privacy is blocked
                if (user.getPrivacyLevel() != null && user.getPrivacyLevel().intValue() == 1)
                    finalList.add(user);
            }
        }

        return finalList;
    }

    /**
     * Method Used to load users from the inner storage Db
     *
     * @return @nullable
     */
    public List<UserInfo> getNonFriendUsers() {

        List<UserInfo> userList = null;

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            userList = UserDao.getActiveUsers(checkDb);
            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return userList;
    }

    /**
     * Method Used to load users added by user
     *
     * @return @nullable
     */
    public List<UserInfo> getUsersAddedByUser() {

        List<UserInfo> userList = null;

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            userList = UserDao.getActiveFriends(checkDb);
            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return userList;
    }

    /**
     * Method Used to load user with ID from the inner storage Db
     *
     * @param userId
     * @return @nullable
     */
    public UserInfo getUser(String userId) {
        UserInfo _info = null;

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            _info = UserDao.getUser(checkDb, userId);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return _info;
    }


    //=============================================================================================
    // ROOM RELATED OPERATIONS


    /**
     * Method Used to add a single room to the inner storage Db
     *
     * @param room
     * @param resultCallback
     */
    public void addRoom(GroupRoom room, ResultCallback resultCallback) {
        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            // save this room to database
            long status = RoomDao.insertRoom(checkDb, room);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();

            if (resultCallback != null) {
                if (status >= 0)
                    resultCallback.onResult(STATUS_ROOM_ADDED, room.getRoomId());
                else
                    resultCallback.onResult(STATUS_ROOM_UPDATED, room.getRoomId());
            }
        }
    }

    /**
     * Method Used to delete a single room from the inner storage Db
     *
     * @param roomId
     * @param resultCallback
     */
    public void deleteRoom(String roomId, ResultCallback resultCallback) {
        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            // delete room records with roomId
            RoomDao.deleteRoom(checkDb, roomId);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();

            if (resultCallback != null)
                resultCallback.onResult(STATUS_ROOM_DELETED, roomId);
        }
    }

    /**
     * Method Used to delete all rooms from the inner storage Db
     */
    public void deleteAllRooms() {
        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            RoomDao.deleteAllRooms(checkDb);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }
    }


    /**
     * Method Used to load all rooms from the inner storage Db
     *
     * @return @nullable
     */
    public List<GroupRoom> getRooms() {

        List<GroupRoom> roomList = null;

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            roomList = RoomDao.getAllRooms(checkDb);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return roomList;
    }


    /**
     * Method Used to load room by ID from the inner storage Db
     *
     * @param roomId
     * @return @nullable
     */
    public GroupRoom getRoom(String roomId) {

        GroupRoom _room = null;

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            _room = RoomDao.getRoom(checkDb, roomId);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return _room;
    }

    //=============================================================================================
    // MEMBER HISTORIES RELATED OPERATIONS


    /**
     * Method Used to add a single member to the inner storage Db
     *
     * @param member
     * @param resultCallback
     * @return
     */
    public long addRoomMember(Member member, ResultCallback resultCallback) {

        // Returns -1 when the database is not open, and otherwise the value from insertRoomMember.
        long status = -1;
        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            status = RoomMemberDao.insertRoomMember(checkDb, member);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();

            if (resultCallback != null) {
                // Role 1 reports STATUS_MEMBER_INVITED and role 0 reports STATUS_MEMBER_KICKED,
                // both with {name, userId}. Other roles report nothing.
                switch (member.getRole()) {
                    case 1:
                        resultCallback.onResult(STATUS_MEMBER_INVITED, new String[]{member.getName(), member.getUserId()});
                        break;
                    case 0:
                        resultCallback.onResult(STATUS_MEMBER_KICKED, new String[]{member.getName(), member.getUserId()});
                        break;
                    default:
                        break;
                }
            }

        }

        return status;
    }


    /**
     * Method Used to set member status for all member with room ID from the inner storage Db
     *
     * @param roomId
     * @param status
     */
    public void setRoomMemberStatus(String roomId, int status) {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            RoomMemberDao.updateRoomMemberStatus(checkDb, roomId, status);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

    }


    /**
     * Method Used to delete all room members from the inner storage Db
     */
    public void deleteAllRoomMembers() {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            RoomMemberDao.deleteAllRoomMembers(checkDb);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }
    }

    public void purgeRoomMembers() {
        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            RoomMemberDao.deleteAllRoomHistories(checkDb);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }
    }


    /**
     * Method Used to add a history to the inner storage Db
     *
     * @param history
     * @param resultCallback
     */
    public void addRoomHistory(RoomHistory history, ResultCallback resultCallback) {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            // insert a single room histories
            RoomMemberDao.insertRoomHistory(checkDb, history);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();

            if (resultCallback != null) {
                resultCallback.onResult(STATUS_HISTORY_ADDED, history.getRoomId());
            }
        }
    }


    /**
     * Method Used to clear member histories for given room ID from the inner storage Db
     *
     * @param roomId
     */
    public void deleteRoomMembers(String roomId) {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            RoomMemberDao.deleteRoomHistories(checkDb, roomId);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

    }


    /**
     * Method Used to load all room members from the inner storage Db
     *
     * @param roomId
     * @return
     */
    public List<Member> getRoomMembers(String roomId) {

        // The empty list is returned only when the database is not open. Otherwise the DAO result
        // replaces it.
        List<Member> histories = new ArrayList<>();

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            // load all member with respect to room ID
            histories = RoomMemberDao.getRoomMembers(checkDb, roomId);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return histories;
    }

    /**
     * Method Used to load valid room members from the inner storage Db
     *
     * @param roomId
     * @return
     */
    public List<Member> getRoomMembersByUser(String roomId) {

        List<Member> histories = new ArrayList<>();

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            // load all member with respect to room ID
            histories = RoomMemberDao.getActiveRoomMembers(checkDb, roomId);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return histories;
    }

    /**
     * Method Used to load all histories of a room from the inner storage Db
     *
     * @param roomId
     * @return
     */
    public List<RoomHistory> getRoomHistories(String roomId) {

        List<RoomHistory> histories = new ArrayList<>();

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            // load all histories with respect to room ID
            histories = RoomMemberDao.getRoomHistories(checkDb, roomId);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return histories;
    }

    //=============================================================================================
    // MESSAGE RELATED OPERATIONS

    /**
     * Method Used to save a single message to the inner storage Db
     *
     * @param message
     * @param resultCallback
     * @return
     */
    public long addMessage(Message2 message, ResultCallback resultCallback) {

        // -1 when the database is not open, and the checks below compare against 0.
        long status = -1;
        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            // insert message into database
            status = MessageDao.saveMessage(checkDb, message);

            // On the added path the chat index of the room, or of the other user, is updated in
            // the same transaction, so the message and the index change commit together.
            if (status >= 0) {

                String roomId = message.getRoomId();
                if (RoomUtils.isRoomId(roomId)) {
                    // update room index
                    RoomDao.updateRoomChatIndex(checkDb, roomId);
                } else {
                    // A non-room id must hold two parts joined by "_". If the first part equals
                    // UserProfileStore.getUserId() the receiver is the second part, otherwise
                    // the first. With user id "u1", both "u1_u2" and "u2_u1" give "u2". An id that
                    // starts with the user id must contain "_", or reading _split[1] fails.
                    String[] _split = roomId.split("_");

                    // get receiver ID
                    String receiverId = UserProfileStore.getUserId().equals(_split[0]) ? _split[1] : _split[0];

                    // update message index
                    UserDao.updateUserChatIndex(checkDb, receiverId);
                }

                checkDb.setTransactionSuccessful();
                checkDb.endTransaction();

                if (resultCallback != null)
                    resultCallback.onResult(STATUS_MESSAGE_ADDED, message);

            } else {
                // A negative result still commits and reports STATUS_MESSAGE_UPDATED with the
                // message.
                checkDb.setTransactionSuccessful();
                checkDb.endTransaction();

                if (resultCallback != null)
                    resultCallback.onResult(STATUS_MESSAGE_UPDATED, message);
            }

            // broadcast only if offset is set as 0
            if (status > 0 && message.getStartOffset() == 0) {
                int size = countRoomMessages(null);
                BadgeCounter.broadcastBadgeCount(appContext, size);
            }
        }

        return status;
    }

    /**
     * Method Used to update a particular message in inner storage Db
     *
     * @param uuid
     * @param filePath
     */
    public void updateMessageField(String uuid, String filePath) {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            MessageDao.updateAudioFilePath(checkDb, uuid, filePath);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

    }

    /**
     * Method Used to update the messages of a room in inner storage Db
     *
     * @param roomId
     * @param flag
     * @param resultCallback
     */
    public void updateMessageStatus(String roomId, int flag, ResultCallback resultCallback) {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            long status = MessageDao.updateReadStatusByRoom(checkDb, roomId, flag);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();

            // broadcast
            int size = countRoomMessages(null);
            // Broadcast after every read-status change, even when no row changed.
            BadgeCounter.broadcastBadgeCount(appContext, size);

            if (resultCallback != null)
                resultCallback.onResult(STATUS_MESSAGE_FLAG_UPDATED, roomId);
        }


    }

    /**
     * Method Used to update a particular message in inner storage Db
     *
     * @param uuid
     * @param flag
     * @param resultCallback
     */
    public void setMessageFlag(String uuid, int flag, ResultCallback resultCallback) {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            MessageDao.updateSendStatusByUuid(checkDb, uuid, flag);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();

            // The message is read back after commit, and data is null when no message has this
            // uuid.
            if (resultCallback != null)
                resultCallback.onResult(STATUS_MESSAGE_UPDATED, getMessage(uuid));
        }
    }


    /**
     * Method Used to update a particular message Failed Status in inner storage Db
     *
     * @param msgId
     */
    public void deleteMessageById(int msgId) {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            MessageDao.markFailedSendStatus(checkDb, msgId);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

    }

    /**
     * Method Used to delete the messages of a room from inner storage Db
     *
     * @param roomId
     * @param resultCallback
     */
    public void deleteMessageByUuid(String roomId, ResultCallback resultCallback) {


        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            // delete all messages of the room
            MessageDao.deleteByRoom(checkDb, roomId);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();

            if (resultCallback != null)
                resultCallback.onResult(STATUS_MESSAGE_DELETED, roomId);
        }

    }

    /**
     * Method Used to delete a particular message from inner storage Db
     *
     * @param roomId
     */
    public void clearRoomMessages(String roomId, ResultCallback resultCallback) {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            // delete the message with this uuid
            MessageDao.deleteByUuid(checkDb, roomId);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();

            if (resultCallback != null)
                resultCallback.onResult(STATUS_MESSAGE_AUDIO_FLAG_UPDATED, roomId);
        }

    }

    /**
     * Method Used to delete a particular message from inner storage Db without callback
     *
     * @param roomId
     */
    public void clearRoomMessagesQuietly(String roomId) {
        clearRoomMessages(roomId, null);
    }


    /**
     * Method Used to delete all messages from inner storage Db
     */
    public void deleteAllMessages() {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            MessageDao.deleteAll(checkDb);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

    }

    /**
     * Method Used to load all messages with an audio file from inner storage Db
     *
     * @return
     */
    public List<Message2> getAllMessages() {

        List<Message2> messageList = new ArrayList<>();

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            messageList = MessageDao.getMessagesWithAudioFile(checkDb);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return messageList;
    }

    /**
     * Method Used to load all messages based on id from inner storage Db
     *
     * @param roomId
     * @return
     */
    public List<Message2> getMessagesForRoom(String roomId) {

        List<Message2> messageList = new ArrayList<>();

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            // load all relevant messages
            messageList = MessageDao.getMessagesByRoom(checkDb, roomId);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return messageList;
    }

    /**
     * Method Used to load message by uuid from inner storage Db
     *
     * @param uuid
     * @return @nullable
     */
    public Message2 getMessage(String uuid) {
        Message2 message = null;
        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            message = MessageDao.getMessageByUuid(checkDb, uuid);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();

        }

        return message;
    }

    /**
     * Method Used to load a message from inner storage Db
     *
     * @param uuid
     * @return @nullable
     */
    public Message2 getMessageByUuid(String uuid) {

        Message2 message = null;
        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            message = MessageDao.getLatestMessage(checkDb, uuid);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();

        }

        return message;
    }

    /**
     * Method Used to count messages from inner storage Db
     *
     * @param uuid
     * @return
     */
    public int countUnreadInRoom(String uuid) {

        int count = 0;
        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            count = MessageDao.countUnreadInRoom(checkDb, uuid);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return count;
    }

    /**
     * Method Used to count messages from inner storage Db, used for the badge count when null
     *
     * @param uuid
     * @return
     */
    public int countRoomMessages(String uuid) {

        int count = 0;
        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            count = MessageDao.countRoomMessages(checkDb, uuid);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return count;
    }

    /**
     * Method Used to count messages from inner storage Db
     *
     * @return
     */
    public int countAllMessages() {

        int count = 0;
        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            count = MessageDao.countAllMessages(checkDb);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return count;
    }

    /**
     * Method Used to display unread message count from inner storage Db
     *
     * @return
     */
    public int countUnreadMessages() {

        int count = 0;
        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            count = MessageDao.countUnreadMessages(checkDb);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return count;
    }


    /**
     * Method Used to count messages from inner storage Db
     *
     * @return
     */
    public int countPendingMessages() {

        int count = 0;
        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            count = MessageDao.countUnreadRoomMessages(checkDb);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return count;
    }

    /**
     * Method Used to count messages of a room from inner storage Db
     *
     * @param roomId
     * @param sender
     * @return
     */
    public int countMessages(String roomId, String sender) {

        int count = 0;
        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            count = MessageDao.countMessages(checkDb, roomId, sender);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return count;
    }


    //=============================================================================================
    // FAVORITE RELATED OPERATIONS

    /**
     * Method Used to save a favorite list to inner storage Db
     *
     * @param list
     */
    public void saveFavoriteList(Playlist list) {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            FavoriteDao.insertOrUpdateList(checkDb, list);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }
    }

    /**
     * Method Used to save a favorite object to inner storage Db
     *
     * @param listId
     * @param item
     * @param resultCallback
     */
    public void addFavoriteObject(String listId, PlaylistItem2 item, ResultCallback resultCallback) {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            long status = FavoriteDao.insertOrUpdateObject(checkDb, listId, item);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();

            // Reports only on a non-negative result, so a failed save stays silent. data is
            // {listId, item}.
            if (status >= 0 && resultCallback != null)
                resultCallback.onResult(STATUS_FAVORITE_ADDED, new Object[]{listId, item});
        }
    }

    /**
     * Method Used to delete a favorite object from inner storage Db
     *
     * @param listId
     * @param objectId
     * @param resultCallback
     */
    public void deleteFavoriteObject(String listId, String objectId, ResultCallback resultCallback) {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            FavoriteDao.deleteObject(checkDb, listId, objectId);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();

            // Unlike adding, deletion always reports, with {listId, objectId}.
            if (resultCallback != null)
                resultCallback.onResult(STATUS_FAVORITE_DELETED, new String[]{listId, objectId});
        }
    }

    /**
     * Method Used to update a favorite list in inner storage Db
     *
     * @param listId
     * @param value
     */
    public void updateFavoriteList(String listId, String value) {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            FavoriteDao.updateListOrder(checkDb, listId, value);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }
    }

    /**
     * Method Used to get favorite list from inner storage Db
     *
     * @param listId
     * @return
     */
    public Playlist getFavoriteList(String listId) {

        Playlist list = null;
        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            // get list
            list = FavoriteDao.getList(checkDb, listId);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();

            // load the objects of the list
            if (list != null) {
                // The list's own transaction has already ended, and the objects load in a second
                // one that needs the list's type. items can be null and is passed to setItems as
                // it is.
                List<PlaylistItem2> items = getFavoriteObjects(listId, list.getType());
                list.setItems(items, false);
            }
        }


        return list;
    }

    /**
     * Method Used to load the objects of a favorite list from inner storage Db
     *
     * @param listId
     * @param type
     * @return @nullable
     */
    private List<PlaylistItem2> getFavoriteObjects(String listId, Playlist.PlaylistType type) {

        List<PlaylistItem2> items = null;
        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            items = FavoriteDao.getObjects(checkDb, listId, type);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return items;
    }

    /**
     * Method Used to check whether an object is in a favorite list
     *
     * @param listId
     * @param objectId
     * @return
     */
    public boolean isFavorite(String listId, String objectId) {

        boolean found = false;
        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            found = FavoriteDao.exists(checkDb, listId, objectId);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return found;
    }


    //=============================================================================================
    // ENTRY RELATED OPERATIONS


    /**
     * Method Used to fetch all blocked bubbles
     *
     * @return
     */
    public List<Object> getBlockedEntries() {

        // With the flag off the bubble table is not queried and the result is empty. The result is
        // never null.
        List<Object> list = new ArrayList<>();

        List<CrossAppContact> blockEntries = null;

        // check if bubble feature is enabled using feature flags
        if (FeatureFlags.isCrossAppEnabled()) {
            // load all blocked contacts
            blockEntries = getBlockEntries(BubbleColumns.BubbleStatus.BLOCK);
        }

        // concatenate all bubbles
        if (blockEntries != null)
            list.addAll(blockEntries);

        return list;
    }

    /**
     * Method Used to add a single contact to db if not available else update it
     *
     * @param contact
     */
    public void addBlockEntry(CrossAppContact contact) {
        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            // insert or update contact
            BubbleDao.insertOrUpdate(checkDb, contact);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }
    }

    /**
     * Method Used to update field of a single contact
     *
     * @param id
     * @param src
     * @param photo
     * @param status
     * @param resultCallback
     */
    public void updateBlockEntry(String id, ImAppHelper.ImApp src, String photo, BubbleColumns.BubbleStatus status, ResultCallback resultCallback) {
        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            // update contact status
            BubbleDao.updateStatusAndPhoto(checkDb, src, id, status, photo);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();

            if (resultCallback != null) {
                // BLOCK reports STATUS_BUBBLE_ADDED and NORMAL reports STATUS_BUBBLE_UPDATED, both
                // with null data, and other statuses report nothing. When a callback is given, a
                // null status throws at this switch after the update has already committed.
                switch (status) {
                    case BLOCK:
                        resultCallback.onResult(STATUS_BUBBLE_ADDED, null);
                        break;
                    case NORMAL:
                        resultCallback.onResult(STATUS_BUBBLE_UPDATED, null);
                }
            }
        }
    }


    /**
     * Method Used to load all contacts from db for given status
     *
     * @param src
     * @return @nullable
     */
    public List<CrossAppContact> getBlockEntries(BubbleColumns.BubbleStatus src) {

        List<CrossAppContact> contacts = null;
        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            // load contacts with status
            contacts = BubbleDao.getByStatus(checkDb, src);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return contacts;
    }


    /**
     * Method Used to load all contacts from db for given filter status
     *
     * @param src
     * @return @nullable
     */

    public List<CrossAppContact> getFilteredBlockEntries(BubbleColumns.BubbleStatus src, boolean isText) {


        List<CrossAppContact> contacts = null;
        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            contacts = BubbleDao.getByStatusAndType(checkDb, src, isText);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return contacts;
    }


    /**
     * Method Used to load a single contact from db
     *
     * @param src
     * @param append_id
     * @return @nullable
     */
    public CrossAppContact getBlockEntry(ImAppHelper.ImApp src, String append_id) {
        CrossAppContact bubble = null;

        // Gets the database in write mode.
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {

            checkDb.beginTransaction();

            // find previous data when bubble append ID matches
            bubble = BubbleDao.getBubble(checkDb, src, append_id);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return bubble;
    }


    //=============================================================================================
    // BOT RELATED OPERATIONS

    /**
     * Method Used to add a single canned message entry to the inner storage Db
     *
     * @param entry
     * @param resultCallback
     */
    public void addBotEntry(NotificationEntry entry, ResultCallback resultCallback) {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        long status;
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            // insert new entry into database
            status = CannedMsgDao.insertOrUpdate(checkDb, entry);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        } else {
            status = 0;
        }

        if (resultCallback != null) {
            if (status >= 0)
                resultCallback.onResult(STATUS_CANNED_MESSAGE_ADDED, entry);
            else
                resultCallback.onResult(STATUS_CANNED_MESSAGE_UPDATED, entry);
        }
    }

    /**
     * Method Used to update bot's message
     *
     * @param entryKey
     * @param message
     * @param resultCallback
     */
    public void updateBotField(String entryKey, String message, ResultCallback resultCallback) {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            CannedMsgDao.updateText(checkDb, entryKey, message);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        // Fires whether or not the database was open.
        if (resultCallback != null)
            resultCallback.onResult(STATUS_CANNED_MESSAGE_UPDATED, entryKey);

    }

    /**
     * Method Used to update a single position of bot's reply entry
     *
     * @param entryKey
     * @param position
     * @param resultCallback
     */
    public void updateBotInt(String entryKey, int position, ResultCallback resultCallback) {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            CannedMsgDao.updateOrder(checkDb, entryKey, position);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        // Fires whether or not the database was open.
        if (resultCallback != null)
            resultCallback.onResult(STATUS_CANNED_MESSAGE_UPDATED, entryKey);

    }

    /**
     * Method Used to delete a single bot's reply entry
     *
     * @param entryKey
     * @param resultCallback
     */
    public void deleteBotEntry(String entryKey, ResultCallback resultCallback) {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            // delete reply with entry key
            CannedMsgDao.deleteById(checkDb, entryKey);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        // Fires whether or not the database was open.
        if (resultCallback != null)
            resultCallback.onResult(STATUS_CANNED_MESSAGE_DELETED, entryKey);
    }

    /**
     * Method Used to load all bot's reply entries
     *
     * @return
     */
    public NotificationList getBotState() {

        // An empty list is returned when the database is not open.
        NotificationList list = new NotificationList();

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            list = CannedMsgDao.getAll(checkDb);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return list;
    }


    /**
     * Method Used to fetch next bot position
     *
     * @return
     */
    public int getNextBotId() {

        // The value is only computed, not reserved. It changes only once an entry with it is
        // saved, so two calls before a save return the same number.
        int nextId = 0;

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            nextId = computeNextId(checkDb);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return nextId;
    }

    /**
     * Method Used to fetch next reply position
     *
     * @param checkDb
     * @return
     */
    private int computeNextId(SQLiteDatabase checkDb) {

        // Opens no transaction, so callers supply the handle. If getMaxOrder returns 4 the result
        // is 5, and a closed handle gives 1.
        int highestId = 0;

        if (null != checkDb && checkDb.isOpen()) {

            // get position of bot's last reply
            highestId = CannedMsgDao.getMaxOrder(checkDb);
        }

        // return highest + 1
        return highestId + 1;
    }

    /**
     * Method Used to save an order
     *
     * @param item
     */
    public void saveOrder(OrderItem item) {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            OrderDao.saveOrder(checkDb, item);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }
    }

    /**
     * Method Used to load an order
     *
     * @param entryKey
     * @return @nullable
     */
    public OrderItem getOrder(String entryKey) {

        OrderItem item = null;

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            item = OrderDao.getOrder(checkDb, entryKey);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }

        return item;
    }

    /**
     * Method Used to delete order from inner storage Db
     *
     * @param cannedId
     */
    public void deleteCannedMessage(String cannedId) {

        // Gets the data repository in write mode
        SQLiteDatabase checkDb = getWritableDatabase();
        if (null != checkDb && checkDb.isOpen()) {
            checkDb.beginTransaction();

            OrderDao.deleteOrder(checkDb, cannedId);

            checkDb.setTransactionSuccessful();
            checkDb.endTransaction();
        }
    }


    //=============================================================================================
    // UTILITY OPERATIONS

    /**
     * Method Used to generate a new number for increment message count
     */
    public long nextSequenceValue() {

        // Returns the stored value and stores the next one: with 7 stored this returns 7 and
        // leaves 8. The counter lives in preferences, not in the database.
        long sequenceValue = AppPreferences.getInstance().getDatabaseChatIndex();
        AppPreferences.getInstance().setDatabaseChatIndex(sequenceValue + 1);

        return sequenceValue;
    }

    /**
     * Method Used to generate a new number for increment string id
     */
    public String nextStringId() {

        // Same counter pattern as nextSequenceValue, returned as a decimal string: with 7 stored
        // this returns "7" and leaves 8.
        long bot_key = AppPreferences.getInstance().getDatabaseCannedMsgId();
        AppPreferences.getInstance().setDatabaseCannedMsgId(bot_key + 1);

        return String.valueOf(bot_key);
    }

    //=============================================================================================
    // HANDLE OLD MESSAGE OPERATIONS

    private void migrateYouTubeMessages(SQLiteDatabase db) {

        // check if is db is created and user is registered
        if (null != db && db.isOpen() && UserProfileStore.hasUserId()) {

            // load messages of the DJ bot
            List<Message2> msgList = MessageDao.getMessagesByRoom(db, BotType.BOT_DJ.getTag());
            if (msgList != null) {

                // loop thru messages
                for (Message2 message : msgList) {

                    // get audio holder string
                    String holder = message.getAudioLocal();

                    // only convert messages holding YouTube videos
                    if (!TextUtils.isEmpty(holder) && holder.startsWith("OtYouTubeVId://")) {
                        // parse json as list and persist as string
                        ArrayList<YouTubeVideo> videos = GsonHelper.fromJsonList(message.getAudio(), new TypeToken<List<YouTubeVideo>>() {
                        }.getType());
                        // update content
                        MessageDao.clearAudioContent(db, message.getUuid(), YouTubeHelper.encodeVideoList(videos));
                    }

                }
            }

        }
    }


    /**
     * Deletes every DJ bot message except two. The kept ones have a uuid made of the DJ tag, the
     * user id and a DjMessage code joined by "_", for TIPS_FIRST and for MSG_FB_PROMOTE_FIRST.
     * Messages with an empty uuid are also kept, and nothing runs without a registered user.
     */
    private void removeOldBotMessages(SQLiteDatabase db) {

        // check if user is registered
        if (UserProfileStore.hasUserId()) {

            // load messages of the DJ bot
            List<Message2> msgList = MessageDao.getMessagesByRoom(db, BotType.BOT_DJ.getTag());
            if (msgList != null) {

                // loop thru messages
                for (Message2 message : msgList) {
                    if (message != null && !TextUtils.isEmpty(message.getUuid())) {
                        // keep the first tips and promotion messages, remove the rest
                        if (!message.getUuid().equals(BotType.BOT_DJ.getTag() + "_" + UserProfileStore.getUserId() + "_" + DjMessage.TIPS_FIRST.getCode())
                                && !message.getUuid().equals(BotType.BOT_DJ.getTag() + "_" + UserProfileStore.getUserId() + "_" + DjMessage.MSG_FB_PROMOTE_FIRST.getCode())) {
                            MessageDao.deleteByUuid(db, message.getUuid());
                        }
                    }
                }
            }

        }
    }

    /**
     * Both DJ deletions run only for a registered user.
     */
    private void resetBotData(SQLiteDatabase db) {

        // check if user is registered
        if (UserProfileStore.hasUserId()) {
            MessageDao.deleteBotDjMessages(db);
            MessageDao.deleteBotDjMessagesForUser(db);
        }
    }


    //=============================================================================================
    // BUBBLE OPERATIONS

    private void createBlockTable(SQLiteDatabase db) {

        // validate db
        if (null != db && db.isOpen()) {

            // Any exception from the bubble migration is swallowed, so the rest of the upgrade
            // continues and commits.
            try {
                BubbleDao.migrateLineBubbles(db);
            } catch (Exception e) {
                /* do nothing */
            }
        }
    }


    //=============================================================================================
    // BOT OPERATIONS

    /**
     * Insert the default canned responses.
     */
    private List<String> seedDefaultBots(SQLiteDatabase db) {

        // fetch bot replies
        List<String> replies = PermissionHelper.getCannedResponses();

        // validate db instance
        if (null != db && db.isOpen()) {

            // insert replies automatically
            for (String reply : replies) {

                // create entry
                NotificationEntry entry = new NotificationEntry();
                // Keys come from the preferences counter, not from the table, so they continue
                // from the last issued value even when the table is new.
                entry.setKey(nextStringId());
                entry.setTag(reply);
                // This uses the db passed in rather than getWritableDatabase(), because it runs
                // inside onCreate or onUpgrade, where SQLiteOpenHelper rejects a recursive open.
                // Each position is computed after the previous insert, so every entry gets one
                // past the highest position saved so far.
                entry.setPosition(computeNextId(db));

                // save to db
                CannedMsgDao.insertOrUpdate(db, entry);
            }

        }

        // Returns the default replies so seedMissingBots can skip them.
        return replies;
    }


    /**
     * Insert the default canned responses and the stored ones that are not among them
     */
    private void seedMissingBots(SQLiteDatabase db) {

        // validate db instance
        if (null != db && db.isOpen()) {

            // insert default bots
            List<String> exists = seedDefaultBots(db);

            // fetch canned responses
            List<String> replies = AppPreferences.getInstance().getBubbleCannedMessages();

            // insert replies automatically
            for (String reply : replies) {

                // skip replies already inserted
                if (!exists.contains(reply)) {

                    // create entry
                    NotificationEntry entry = new NotificationEntry();
                    // Only replies equal to a default are skipped. A stored reply listed twice is
                    // inserted twice, under different keys.
                    entry.setKey(nextStringId());
                    entry.setTag(reply);
                    entry.setPosition(computeNextId(db));

                    // save to db
                    CannedMsgDao.insertOrUpdate(db, entry);
                }
            }

        }
    }


    //=============================================================================================
    // GENERIC OPERATIONS

    private String buildAddColumnSql(String table, String column, String data_type, String default_value) {
        // ("users", "attributes", "STRING", "null") gives "ALTER TABLE users ADD COLUMN attributes
        // STRING DEFAULT null". An empty or null default omits the DEFAULT clause, and table and
        // column names are appended unquoted.
        StringBuilder builder = new StringBuilder();
        builder.append("ALTER TABLE ").append(table).append(" ADD COLUMN ").append(column).append(" ").append(data_type);
        if (!TextUtils.isEmpty(default_value)) {
            builder.append(" DEFAULT ").append(default_value);
        }
        return builder.toString();
    }


    /**
     * Returns two cursors. Index 0 holds the query result, or null when the query has no rows or
     * fails. Index 1 is a one-column status cursor holding "Success" or the exception message. The
     * caller gets both cursors and has to close them.
     */
    public ArrayList<Cursor> runRawQuery(String sql) {

        SQLiteDatabase checkDb = getWritableDatabase();
        String[] columns = new String[]{"mesage"};
        ArrayList<Cursor> alc = new ArrayList<>(2);
        MatrixCursor Cursor2 = new MatrixCursor(columns);
        alc.add(null);
        alc.add(null);
        try {
            String maxQuery = sql;
            Cursor c = checkDb.rawQuery(maxQuery, null);
            //add value to cursor2
            Cursor2.addRow(new Object[]{"Success"});

            alc.set(1, Cursor2);

            if (null != c && c.getCount() > 0) {

                alc.set(0, c);
                // The cursor is positioned on the first row before it is returned.
                c.moveToFirst();

                return alc;
            }
            if (null != c)
                c.close();
            return alc;
        } catch (SQLException sqlEx) {
            Logger.logDebug("printing exception", sqlEx.getMessage());
            //if any exceptions
            Cursor2.addRow(new Object[]{"" + sqlEx.getMessage()});
            // A null exception message shows as the text "null", because "" + null concatenates
            // that word.
            alc.set(1, Cursor2);
            return alc;
        } catch (Exception ex) {
            Logger.logDebug("printing exception", ex.getMessage());
            //if any exceptions
            Cursor2.addRow(new Object[]{"" + ex.getMessage()});

            alc.set(1, Cursor2);
            return alc;
        }

    }


    /**
     * Called synchronously on the calling thread, after the transaction has ended. type is one of
     * the STATUS_ constants, and data depends on it: an id String, a Message2, a String[] or
     * Object[] pair, a NotificationEntry, or null.
     */
    public interface ResultCallback {
        /**
         * result callback for DB operations
         *
         * @param type
         * @param data
         */
        void onResult(int type, Object data);
    }

}
