/*
 * Holds the mixed list of chat rooms and cross-app contacts shown as bubbles. Rooms are keyed by
 * room id and contacts by app plus contact id, and adding an existing key replaces the entry and
 * moves it to the end. Every method except isEmpty synchronizes on this object. Upserted contacts
 * get a fresh database sequence value as their timestamp. getSortedItems orders newest first,
 * using that timestamp for contacts and getLastRead for rooms. Cross-app entries are accepted, and
 * removed per app, only while FeatureFlags.isCrossAppEnabled() is true.
 */
package com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble;

import com.google.common.collect.Lists;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.ImAppHelper;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.ChatRoom;
import com.lanvino.notification.parser.CrossAppContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BubbleItemList {

    private List<Object> items = new ArrayList<>();

    /**
     * Any other type, or a CrossAppContact while the flag is off, is ignored without notice.
     */
    public synchronized void addItem(Object contact) {
        if (contact instanceof ChatRoom) {
            addConversation((ChatRoom) contact);

        } else if (FeatureFlags.isCrossAppEnabled() && contact instanceof CrossAppContact) {
            addMessage((CrossAppContact) contact);
        }
    }

    public synchronized void addMessage(CrossAppContact crossAppContact) {
        upsertMessage(crossAppContact, false);
    }

    /**
     * Merges a contact into an existing entry with the same key. Preview text and unread count
     * always come from the old entry. Avatar comes from the old entry only when the new one has
     * none. Sender name, type and status come from it only when keepExistingSenderProfile is true.
     * For example, an old entry with preview "hi" and 3 unread makes the new object carry "hi" and
     * 3.
     */
    private synchronized void upsertMessage(
            CrossAppContact crossAppContact,
            boolean keepExistingSenderProfile
    ) {
        try {
            if (crossAppContact == null) {
                return;
            }
            CrossAppContact existing = findMessage(crossAppContact);
            if (existing != null) {
                items.remove(existing);
                if (keepExistingSenderProfile) {
                    crossAppContact.setSenderName(existing.getSenderName());
                    crossAppContact.setMessageType(existing.getMessageType());
                    crossAppContact.setMessageStatus(existing.getMessageStatus());
                }
                crossAppContact.setPreviewText(existing.getPreviewText());
                if (crossAppContact.getAvatarUrl() == null) {
                    crossAppContact.setAvatarUrl(existing.getAvatarUrl());
                }
                crossAppContact.setUnreadCount(existing.getUnreadCount());
            }
            // Each upsert takes a new sequence value, so the most recently upserted contact sorts
            // first in getSortedItems.
            crossAppContact.setTimestamp(DatabaseHelper.getInstance().nextSequenceValue());
            items.add(crossAppContact);
        } catch (Exception e) {
        }
    }

    public synchronized void addConversation(ChatRoom conversation) {
        try {
            // A null conversation throws inside findConversation, and the catch below swallows it,
            // leaving the list unchanged.
            ChatRoom oldConversation = findConversation(conversation);
            if (oldConversation != null) {
                items.remove(oldConversation);
            }

            // The stored object is reloaded from the database rather than taken from the caller:
            // as a room when RoomUtils.isRoomId accepts the id, otherwise as a user.
            ChatRoom model = RoomUtils.isRoomId(conversation.getRoomId()) ? DatabaseHelper.getInstance().getRoom(conversation.getRoomId()) : DatabaseHelper.getInstance().getUser(conversation.getRoomId());
            items.add(model);
        } catch (Exception e) {
        }
    }


    public synchronized CrossAppContact findMessage(CrossAppContact localChatContact) {
        return findMessageByKey(localChatContact.getImApp(), localChatContact.getId());
    }

    /**
     * Linear scan that returns the first contact matching both app and id, or null.
     */
    public synchronized CrossAppContact findMessageByKey(ImAppHelper.ImApp app, String contactId) {
        CrossAppContact result = null;
        for (Object item : items) {
            if (item instanceof CrossAppContact) {
                CrossAppContact contact = (CrossAppContact) item;
                if (contact.getImApp().equals(app)) {
                    if (contact.getId().equals(contactId)) {
                        result = contact;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public synchronized ChatRoom findConversation(ChatRoom conversation) {
        return findConversationById(conversation.getRoomId());
    }

    public synchronized ChatRoom findConversationById(String sipNumber) {
        ChatRoom result = null;
        for (Object item : items) {
            if (item instanceof ChatRoom) {
                ChatRoom contact = (ChatRoom) item;
                if (contact.getRoomId().equals(sipNumber)) {
                    result = contact;
                    break;
                }
            }
        }
        return result;
    }

    public synchronized void removeConversation(ChatRoom conversation) {
        ChatRoom oldConversation = findConversation(conversation);
        if (oldConversation != null) {
            items.remove(oldConversation);
        }
    }

    public synchronized void removeMessage(CrossAppContact conversation) {
        CrossAppContact oldConversation = findMessage(conversation);
        if (conversation != null) {
            items.remove(oldConversation);
        }
    }

    /**
     * A non-null list is adopted as it is, without copying, so later changes by the caller show up
     * here; null clears the current list instead.
     */
    public synchronized void setItems(List<Object> items) {
        if (items != null) {
            this.items = items;
        } else {
            this.items.clear();
        }
    }

    /**
     * The copy is shallow, with the same element objects. Reversing puts the most recently
     * appended entry first.
     */
    public synchronized List<Object> getItemsCopy(boolean reversedList) {
        List<Object> newItems = new ArrayList<>();
        if (items != null && !items.isEmpty()) {
            if (reversedList) {
                newItems.addAll(Lists.reverse(items));
            } else {
                newItems.addAll(items);
            }
        }
        return newItems;
    }

    /**
     * Sorts the stored list in place and returns that same list, not a copy. compare(second,
     * first) gives descending order, so timestamps 5 and 9 come out as 9 then 5.
     */
    public synchronized List<Object> getSortedItems() {
        if (items != null && !items.isEmpty()) {
            Collections.sort(items, new Comparator<Object>() {
                @Override
                public int compare(Object first, Object second) {
                    return timestampOf(second).compareTo(timestampOf(first));
                }

                private Long timestampOf(Object item) {
                    return FeatureFlags.isCrossAppEnabled() && item instanceof CrossAppContact ? ((CrossAppContact) item).getTimestamp()
                            : ((ChatRoom) item).getLastRead().longValue();
                }
            });
        }

        return items;
    }

    public boolean isEmpty() {
        return items == null || items.isEmpty();
    }

    public synchronized void clearItems() {
        items.clear();
    }

    public synchronized void removeItemsForApp(ImAppHelper.ImApp app) {
        // Walks backward so that removing an element does not shift the indexes still to be
        // visited. Rooms are removed only when the app is ONETALK.
        for (int index = items.size() - 1; index >= 0; index--) {
            Object item = items.get(index);
            if (FeatureFlags.isCrossAppEnabled() && item instanceof CrossAppContact) {
                if (((CrossAppContact) item).getImApp().equals(app)) {
                    items.remove(item);
                }
                // Skips the room check, since a contact can never be a ChatRoom.
                continue;
            }
            if (item instanceof ChatRoom && app.equals(ImAppHelper.ImApp.ONETALK)) {
                items.remove(item);
            }
        }
    }
}
