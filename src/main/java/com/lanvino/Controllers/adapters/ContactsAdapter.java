/*
 * Adapts a mixed list of contact objects into RecyclerView rows: in-app rooms (groups or friends),
 * bots, cross-app contacts and a footer marker. getItemViewType sorts each object by runtime type
 * and feature flags, onCreateViewHolder inflates one layout per type, and onBindViewHolder resets
 * recycled views before a bind method fills them from the model and the database. Click handlers
 * open pages through the hosting MainActivity, show dialogs or popup menus, and pass the shared
 * `listener` callback to menus and requests. That callback either broadcasts a user change or
 * refreshes the whole list on the UI thread. Row subtitles come from SubtitleBuilder, which uses
 * the latest stored message or, when there is none, the room's creation or relation time.
 */
package com.lanvino.Controllers.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Activities.base.BaseActivity2;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.R;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.Utils.AccountNameUtils;
import com.lanvino.Utils.AppUpdateHelper;
import com.lanvino.Utils.ClientInfoUtils;
import com.lanvino.Utils.CommonDialogs;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.ImAppHelper;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.Utils.Bots.BotManager;
import com.lanvino.Utils.Images.BitmapUtils;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.broadcast.BroadcastSender;
import com.lanvino.Utils.broadcast.IntentBuilder;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.Utils.datetime.DateFormatter;
import com.lanvino.Utils.popup.PopupMenus;
import com.lanvino.Views.FontIcon;
import com.lanvino.api.BlockRequests;
import com.lanvino.api.FriendRequests;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.db.columns.BubbleColumns.BubbleStatus;
import com.lanvino.model.ChatRoom;
import com.lanvino.model.GroupRoom;
import com.lanvino.model.Message2;
import com.lanvino.model.UserInfo;
import com.lanvino.notification.parser.CrossAppContact;

import java.util.ArrayList;
import java.util.List;

/**
 * Assumes its context is a BaseActivity2 for UI-thread work and toasts, and a MainActivity for
 * page navigation; navigation errors are swallowed.
 */
public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Replaced by the constructor with the caller's list itself, not a copy, so later changes to
	 * that list show after a refresh; getItemCount treats null as empty.
	 */
	private List<Object> items = new ArrayList<>();
	private final LayoutInflater inflater;
	private final Context context;
	/**
	 * Shared result callback handed to popup menus, friend requests and the info dialog; codes 201
	 * and 202 carry the affected user id in obj and are broadcast, and every other code triggers a
	 * full list refresh.
	 */
	private DatabaseHelper.ResultCallback listener = new DatabaseHelper.ResultCallback() {
		@Override
		public void onResult(int code, Object obj) {
			// For 201 and 202 obj is cast to String, so those codes must carry the user id as a
			// String.
			switch (code) {
				case 201: {
					String notifyUserId = (String) obj;
					IntentBuilder builder = new IntentBuilder("action_notify_new_user")
							.putString("user_id", notifyUserId);
					BroadcastSender.sendIntent(context, builder);
					break;
				}
				case 202: {
					String notifyUserId = (String) obj;
					IntentBuilder builder = new IntentBuilder("action_notify_update_user")
							.putString("user_id", notifyUserId);
					BroadcastSender.sendIntent(context, builder);
					break;
				}
				// Any other result code, including ones this adapter never names, redraws every
				// row through notifyDataSetChanged.
				default: {
					refreshItems();
					break;
				}
			}
		}
	};

	/**
	 * The context also serves as the inflater's source and as the Activity that later casts depend
	 * on.
	 */
	public ContactsAdapter(Context context, List<Object> dataList) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = dataList;
	}

	/**
	 * Decodes the int type from getItemViewType back into ViewType and inflates the matching
	 * layout; unknown types still get a holder, so this never returns null.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;
		switch (ViewType.fromOrdinal(viewType)) {
			case IN_APP_CONTACT:
				holder = new InAppViewHolder(inflater.inflate(R.layout.fragment_contacts_list_in_app_item, parent, false));
				break;
			case CROSS_APP_CONTACT:
				holder = new CrossAppViewHolder(inflater.inflate(R.layout.fragment_contacts_list_cross_app_item, parent, false));
				break;
			case BOT:
				holder = new BotViewHolder(inflater.inflate(R.layout.fragment_contacts_list_bot_item, parent, false));
				break;
			case BOT_FOOTER:
				holder = new BotFooterViewHolder(inflater.inflate(R.layout.fragment_contacts_list_bot_footer_item, parent, false));
				break;
			case INVALID:
			default:
				// INVALID rows get an empty plain View wrapped as a footer holder;
				// onBindViewHolder then hides it with GONE.
				holder = new BotFooterViewHolder(new View(context));
				break;
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// A null holder is never bound, so binding stops here for it.
		if (holder == null) {
			return;
		}

		// The type is recomputed from the position; it must match the type this holder was created
		// for, or the casts below fail.
		final Object itemObj = items.get(position);
		switch (ViewType.fromOrdinal(getItemViewType(position))) {
			case IN_APP_CONTACT: {
				final InAppViewHolder inAppViewHolder = (InAppViewHolder) holder;
				// Holders are recycled, so clicks, texts and visibilities left by a previous item
				// are cleared before the new contact is bound.
				resetInAppItem(inAppViewHolder);

				final ChatRoom contact = (ChatRoom) itemObj;
				bindInAppItem(inAppViewHolder, contact);
				break;
			}
			case CROSS_APP_CONTACT: {
				final CrossAppViewHolder crossAppViewHolder = (CrossAppViewHolder) holder;
				resetCrossAppItem(crossAppViewHolder);

				// With the cross-app flag off, the row stays in its reset, empty state.
				if (FeatureFlags.isCrossAppEnabled()) {
					final CrossAppContact contact = (CrossAppContact) itemObj;
					bindCrossAppItem(crossAppViewHolder, contact);
				}
				break;
			}
			// Bot rows are not reset first; bindBotItem sets the unread, more and add-friend views
			// itself on both of its branches.
			case BOT: {
				final BotViewHolder botViewHolder = (BotViewHolder) holder;
				final UserInfo contact = (UserInfo) itemObj;
				bindBotItem(botViewHolder, contact);
				break;
			}
			// The footer row has no data to show.
			case BOT_FOOTER: {
				break;
			}
			case INVALID:
			default: {
				holder.itemView.setVisibility(View.GONE);
				break;
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// OneTalk Bot Item

	private void bindBotItem(BotViewHolder holder, final UserInfo contact) {
		// set photo
		Glide.with(context)
				.load(contact.getPhoto())
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.into(holder.avatar);

		// set name
		holder.nameText.setText(contact.getDisplayName());

		// check if notification is on
		boolean isNotificationOn = contact.getNotifyLevel() == 1;

		// A notify level of exactly 1 treats the bot as already added: the row opens the bot page
		// and shows unread, subtitle and menu. Any other level shows the bot's localized
		// description and an add-friend button.
		if (isNotificationOn) {
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openPage(MainActivity.Page.PAGE_BOT, contact.getRoomId());
				}
			});

			// The unread count and latest message are both looked up by this derived key rather
			// than by the raw room id.
			final String roomId = RoomUtils.getRoomDisplayName(contact.getRoomId());

			// set unread
			bindBotUnread(holder, roomId);

			// set latest message
			bindBotSubtitle(holder, roomId, contact.getRelationTime());

			// show more button
			holder.moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ReportTracker.getInstance().sendEventWithLabel(
							AnalyticsEvents.EventCategory.MENU_OPEN_OPERATING,
							AnalyticsEvents.EventAction.MENU_OPEN_OPERATING_FRIEND,
							AnalyticsEvents.EventLabel.PAGE_CONTACT,
							AnalyticsEvents.EventResult.DONE);

					PopupMenus.showFriendMenu(context, v, MainActivity.Page.PAGE_CONTACTS, contact, listener, null);
				}
			});
			holder.moreButton.setVisibility(View.VISIBLE);

			// hide add-friend
			holder.addFriendProgress.setVisibility(View.GONE);
			// Both add-friend views are hidden, so an already added bot shows only the more
			// button.
			holder.addFriendButton.setVisibility(View.GONE);

		} else {
			// show description
			holder.descText.setText(BotManager.pickLocalizedText(contact.getAttributesName()));
			// Resets the style, which a recycled holder may still carry as italic from a media
			// subtitle.
			holder.descText.setTypeface(null, Typeface.NORMAL);

			holder.unreadArea.setVisibility(View.GONE);
			holder.moreButton.setVisibility(View.GONE);

			// show add-friend
			holder.addFriendProgress.setVisibility(View.GONE);
			holder.addFriendButton.setVisibility(View.VISIBLE);
			// Adds the bot as a friend, unless the bot needs a newer app build. If attributesTime
			// is null the click does nothing.
			holder.addFriendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// should add bot as a friend
					Long attributesTime = contact.getAttributesTime();
					if (attributesTime != null) {
						// Values above the installed version code mean the app is too old for this
						// bot, so the user is sent to the store page instead of adding it.
						if (attributesTime > AppUpdateHelper.getInstalledVersionCode()) {
							CommonDialogs.showBotUpdateAppDialog(context, contact.getDisplayName(), new CommonDialogs.DialogCallback() {
								@Override
								public void onResult(Bundle args) {
									// Opening the store page needs an Activity, so context is cast
									// here.
									AppUpdateHelper.openStorePage((Activity) context);
								}

								@Override
								public void onCancel() {
								}
							});
						} else {
							// The button is swapped for a progress view while the request runs;
							// only the error path below swaps it back.
							holder.addFriendProgress.setVisibility(View.VISIBLE);
							holder.addFriendButton.setVisibility(View.GONE);

							// Success results go through the shared listener, which broadcasts or
							// refreshes; the reply callback here only handles the listed error
							// strings.
							FriendRequests.addFriendWithFlag(contact.getRoomId(), false, listener, new OneTalkServer.ReplyCallback() {
								@Override
								public void onResult(int code, Object param) {
									try {
										String errParam = (String) param;
										// Maps each known error string to a flag 0 to 3. Any other
										// string leaves -1, so no branch below runs and the
										// progress view stays shown.
										int execFlags = -1;
										switch (errParam) {
											case "err_failed": {
												execFlags = 0;
												break;
											}
											case "err_failed_bad_request": {
												execFlags = 1;
												break;
											}
											case "err_timeout": {
												execFlags = 2;
												break;
											}
											case "err_api_invalid": {
												execFlags = 3;
												break;
											}
										}

										// Every known error restores the add-friend button and
										// shows the failure toast. A null or non-String param
										// throws inside the try and is swallowed.
										switch (execFlags) {
											case 0:
											case 1:
											case 2:
											case 3: {
												holder.addFriendProgress.setVisibility(View.GONE);
												holder.addFriendButton.setVisibility(View.VISIBLE);

												String error = context.getString(R.string.main_playVoice_failToast);
												showToast(error);
												break;
											}
										}
									} catch (Exception e) {
									}
								}
							});
						}
					}
				}
			});
		}
	}

	/**
	 * Counts messages for the room key; a positive count shows the badge through
	 * formatUnreadCount, and zero or less hides it.
	 */
	private void bindBotUnread(BotViewHolder holder, String roomId) {
		int numUnreads = DatabaseHelper.getInstance().countRoomMessages(roomId);
		if (numUnreads > 0) {
			holder.unreadArea.setVisibility(View.VISIBLE);
			holder.unreadText.setText(formatUnreadCount(numUnreads));
		} else {
			holder.unreadArea.setVisibility(View.GONE);
		}
	}

	/**
	 * The message fetched by the room key is treated as the latest one; the relation time is used
	 * only when there is no message.
	 */
	private void bindBotSubtitle(BotViewHolder holder, String roomId, long createdTime) {
		Message2 lastMessage = DatabaseHelper.getInstance().getMessageByUuid(roomId);
		SubtitleBuilder subtitleBuilder = new SubtitleBuilder(false, lastMessage, createdTime);
		holder.descText.setText(subtitleBuilder.text);
		holder.descText.setTypeface(null, subtitleBuilder.textStyle);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// In App Contact Item

	private void resetInAppItem(InAppViewHolder holder) {
		// Rows start non-clickable; each bind branch makes them clickable again by attaching a
		// listener, since setOnClickListener re-enables clicking.
		holder.itemView.setClickable(false);
		holder.avatar.setClickable(false);

		holder.blockedCover.setVisibility(View.GONE);
		holder.nameText.setText("");
		holder.descText.setText("");

		// hide unread area
		holder.unreadArea.setVisibility(View.GONE);
		holder.unreadText.setText("");

		//block-progress
		holder.blockProgress.setVisibility(View.GONE);

		//blocked-text
		holder.blockedText.setVisibility(View.GONE);

		//more-btn
		holder.moreButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Same badge rule as bindBotUnread: 5 shows "5", 0 hides the area, and anything above 98 shows
	 * the capped string.
	 */
	private void bindInAppUnread(InAppViewHolder holder, String roomId) {
		int numUnreads = DatabaseHelper.getInstance().countRoomMessages(roomId);
		if (numUnreads > 0) {
			holder.unreadArea.setVisibility(View.VISIBLE);
			holder.unreadText.setText(formatUnreadCount(numUnreads));
		} else {
			holder.unreadArea.setVisibility(View.GONE);
		}
	}

	/**
	 * isGroup picks the group or the friend wording in SubtitleBuilder, including whose name
	 * prefixes the message.
	 */
	private void bindInAppSubtitle(InAppViewHolder holder, boolean isGroup, String roomId, long createdTime) {
		Message2 lastMessage = DatabaseHelper.getInstance().getMessageByUuid(roomId);
		SubtitleBuilder subtitleBuilder = new SubtitleBuilder(isGroup, lastMessage, createdTime);
		holder.descText.setText(subtitleBuilder.text);
		holder.descText.setTypeface(null, subtitleBuilder.textStyle);
	}

	private void bindInAppName(InAppViewHolder holder, String name) {
		holder.nameText.setText(name);
	}

	/**
	 * The room id alone decides group versus friend, and the contact is cast to GroupRoom or
	 * UserInfo to match, so the model type must agree with the id.
	 */
	private void bindInAppItem(InAppViewHolder holder, ChatRoom contact) {
		boolean isGroup = RoomUtils.isRoomId(contact.getRoomId());

		// photo
		Glide.with(context)
				.load(contact.getPhoto())
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.into(holder.avatar);

		if (isGroup) {
			bindGroupItem(holder, (GroupRoom) contact);
		} else {
			bindFriendItem(holder, (UserInfo) contact);
		}
	}

	/**
	 * Groups have no blocked state: the cover and blocked text are forced hidden, the row opens
	 * the chat, the avatar opens the info dialog and the more button opens the group menu.
	 */
	private void bindGroupItem(InAppViewHolder holder, final GroupRoom contact) {
		// jump to chat
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPage(MainActivity.Page.PAGE_CHAT, contact.getRoomId());
			}
		});

		// avatar preview
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGroupAvatarClick(contact);
			}
		});

		// hide blocked cover
		holder.blockedCover.setVisibility(View.GONE);

		// hide blocked text
		holder.blockedText.setVisibility(View.GONE);

		// show more button
		holder.moreButton.setVisibility(View.VISIBLE);

		// Unlike the friend and bot rows, groups use the raw room id as the key for their unread
		// count and latest message.
		final String roomId = contact.getRoomId();

		// set unread
		bindInAppUnread(holder, roomId);

		// set name
		final String displayName = AccountNameUtils.getGroupName(contact);
		bindInAppName(holder, displayName);

		// set latest message
		bindInAppSubtitle(holder, true, roomId, contact.getCreatedTime());

		// show more button
		holder.moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGroupMenu(v, contact);
			}
		});
	}

	/**
	 * A privacy level of exactly 1 marks the friend as blocked; null or any other value binds a
	 * normal, chat-opening row.
	 */
	private void bindFriendItem(final InAppViewHolder holder, final UserInfo contact) {
		Integer privacyLevel = contact.getPrivacyLevel();
		boolean isBlocked = privacyLevel != null && privacyLevel == 1;

		// A blocked row's only action is the unblock dialog; the avatar and the more menu are
		// disabled.
		if (isBlocked) {
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonDialogs.showUnblockContactDialog(context, contact.getDisplayName(), new CommonDialogs.DialogCallback() {
						@Override
						public void onResult(Bundle args) {
							ReportTracker.getInstance().sendEvent(
									AnalyticsEvents.EventCategory.MENU_FRIEND_OPERATING,
									AnalyticsEvents.EventAction.MENU_FRIEND_OPERATING_UNBLOCK,
									AnalyticsEvents.EventResult.DONE_IN_APP);

							// Progress replaces the blocked label until the row is rebound; the
							// unblock callback itself only notifies the bubble service and toasts.
							holder.blockProgress.setVisibility(View.VISIBLE);
							holder.blockedText.setVisibility(View.GONE);

							// The result code is ignored: the bubble service notification and the
							// toast run for any result.
							BlockRequests.unblockUser(contact.getRoomId(), new DatabaseHelper.ResultCallback() {
								@Override
								public void onResult(int code, Object obj) {
									BubbleService.notifyUnblockOneTalk(contact);

									String unblocked = context.getString(R.string.fri_unblock_toast);
									showToast(unblocked);
								}
							}, null);
						}

						@Override
						public void onCancel() {
						}
					});
				}
			});

			// no avatar preview while blocked
			holder.avatar.setClickable(false);

			// set unread
			final String roomId = RoomUtils.getRoomDisplayName(contact.getRoomId());
			// The count is still queried and the text filled, but the unread area is hidden again
			// at the end of this branch.
			bindInAppUnread(holder, roomId);

			// set name
			bindInAppName(holder, contact.getDisplayName());

			// show latest message
			bindInAppSubtitle(holder, false, roomId, contact.getRelationTime());

			// show cover
			holder.blockedCover.setVisibility(View.VISIBLE);
			holder.blockProgress.setVisibility(View.GONE);
			// After this the blocked row shows the cover and the blocked label, and the more
			// button and unread area are hidden.
			holder.blockedText.setVisibility(View.VISIBLE);

			// hide more button
			holder.moreButton.setVisibility(View.GONE);

			// hide unread area
			holder.unreadArea.setVisibility(View.GONE);
		} else {
			// A normal friend row re-shows everything a blocked binding may have hidden on this
			// recycled holder.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPage(MainActivity.Page.PAGE_CHAT, contact.getRoomId());
				}
			});

			holder.avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFriendAvatarClick(contact);
				}
			});

			// set unread
			final String roomId = RoomUtils.getRoomDisplayName(contact.getRoomId());
			// Friends and bots share this derived key; groups use the raw room id.
			bindInAppUnread(holder, roomId);

			// set name
			bindInAppName(holder, contact.getDisplayName());

			// show latest message
			bindInAppSubtitle(holder, false, roomId, contact.getRelationTime());

			// show more button
			holder.moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFriendMenu(holder, v, contact);
				}
			});

			// hide cover
			holder.blockedCover.setVisibility(View.GONE);
			holder.blockProgress.setVisibility(View.GONE);
			holder.blockedText.setVisibility(View.GONE);

			// show more button
			holder.moreButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Logs the analytics event first, then opens the shared info dialog, so the event is sent even
	 * if the dialog fails to open.
	 */
	private void onGroupAvatarClick(GroupRoom contact) {
		ReportTracker.getInstance().sendEventWithLabel(
				AnalyticsEvents.EventCategory.CHECK_INFO_DETAILS,
				AnalyticsEvents.EventAction.CHECK_INFO_DETAILS_FROM_GROUP_AVATAR,
				AnalyticsEvents.EventLabel.PAGE_CONTACT,
				AnalyticsEvents.EventResult.DONE);

		openContactInfo(contact);
	}

	private void onFriendAvatarClick(UserInfo contact) {
		ReportTracker.getInstance().sendEventWithLabel(
				AnalyticsEvents.EventCategory.CHECK_INFO_DETAILS,
				AnalyticsEvents.EventAction.CHECK_INFO_DETAILS_FROM_FRIEND_AVATAR,
				AnalyticsEvents.EventLabel.PAGE_CONTACT,
				AnalyticsEvents.EventResult.DONE);

		openContactInfo(contact);
	}

	/**
	 * The dialog also receives the shared listener. A non-null result bundle is used as-is as the
	 * chat page's arguments.
	 */
	private void openContactInfo(ChatRoom contact) {
		CommonDialogs.showRoomUserInfoDialog(context, contact, listener, new CommonDialogs.DialogCallback() {
			@Override
			public void onResult(Bundle result) {
				// open chat room
				if (result != null) {
					openPageWithArgs(MainActivity.Page.PAGE_CHAT, result);
				}
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * Wraps a single room id under "focus_id" so the target page can focus that room.
	 */
	private void openPage(MainActivity.Page pageType, String focusId) {
		Bundle args = new Bundle();
		args.putString("focus_id", focusId);
		openPageWithArgs(pageType, args);
	}

	private void openPageWithArgs(MainActivity.Page pageType, Bundle args) {
		try {
			// A context that is not a MainActivity throws here, and the catch turns the click into
			// a no-op.
			MainActivity activity = (MainActivity) context;
			activity.showPageWithArgs(pageType, args);
		} catch (Exception e) {
		}
	}

	/**
	 * Logs the menu-open event, then shows the group popup with the shared listener, which handles
	 * results through broadcasts or a refresh.
	 */
	private void showGroupMenu(View target, final GroupRoom contact) {
		ReportTracker.getInstance().sendEventWithLabel(
				AnalyticsEvents.EventCategory.MENU_OPEN_OPERATING,
				AnalyticsEvents.EventAction.MENU_OPEN_OPERATING_GROUP,
				AnalyticsEvents.EventLabel.PAGE_CONTACT,
				AnalyticsEvents.EventResult.DONE);

		PopupMenus.showGroupMenu(context, target, MainActivity.Page.PAGE_CONTACTS, contact, listener, null);
	}

	private void showFriendMenu(final InAppViewHolder holder, View target, final UserInfo contact) {
		ReportTracker.getInstance().sendEventWithLabel(
				AnalyticsEvents.EventCategory.MENU_OPEN_OPERATING,
				AnalyticsEvents.EventAction.MENU_OPEN_OPERATING_FRIEND,
				AnalyticsEvents.EventLabel.PAGE_CONTACT,
				AnalyticsEvents.EventResult.DONE);

		// Only the block action changes this row right away; all other menu results arrive through
		// the shared listener.
		PopupMenus.showFriendMenu(context, target, MainActivity.Page.PAGE_CONTACTS, contact, listener, new PopupMenus.MenuActionListener() {
			@Override
			public void onShow() {
			}

			@Override
			public void onDismiss() {
			}

			@Override
			public void onAction(PopupMenus.MenuAction action) {
				switch (action) {
					case CONTACT_ACTION_BLOCK: {
						// block
						holder.blockProgress.setVisibility(View.VISIBLE);
						// The row shows progress and hides its menu until a later bind draws the
						// final state.
						holder.moreButton.setVisibility(View.GONE);
						break;
					}
				}
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Cross App Contact Item

	private void resetCrossAppItem(CrossAppViewHolder holder) {
		// Restores the badge and the invite button, which bindAppIcon and bindCrossAppButtons may
		// have hidden on a recycled holder; the invite button stays unclickable until a listener
		// is attached.
		holder.itemView.setClickable(false);
		holder.avatarBadge.setVisibility(View.VISIBLE);
		holder.blockedCover.setVisibility(View.GONE);
		holder.nameText.setText("");
		holder.descText.setText("");

		//invite-btn
		holder.inviteButton.setVisibility(View.VISIBLE);
		holder.inviteButton.setClickable(false);

		//block-progress
		holder.blockProgress.setVisibility(View.GONE);

		//invite-status
		holder.invitedText.setVisibility(View.GONE);

		//blocked-text
		holder.blockedText.setVisibility(View.GONE);

		//more-btn
		holder.moreButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Fallback used when drawing the colored placeholder fails: the name is shown in gray on one
	 * ellipsized line with no background.
	 */
	private void setCrossAppName(CrossAppViewHolder holder, String displayName) {
		holder.loadingView.setTextColor(context.getResources().getColor(R.color.underline_gray));
		holder.loadingView.setSingleLine(true);
		holder.loadingView.setEllipsize(TextUtils.TruncateAt.END);
		holder.loadingView.setText(displayName);
		holder.loadingView.setBackground(null);
	}

	/**
	 * Sets the click action and avatar source by block status: blocked contacts load their photo
	 * file, and normal ones use the in-memory avatar bitmap. Description, badge, title and buttons
	 * are then bound whatever the status.
	 */
	private void bindCrossAppItem(final CrossAppViewHolder holder, final CrossAppContact contact) {
		BubbleStatus bubbleStatus = contact.getStatus();
		switch (bubbleStatus) {
			// A blocked row offers only unblock. Confirming sets the stored entry back to NORMAL,
			// then cleans up and notifies in the callback.
			case BLOCK: {
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						final String name = contact.isGroup() ? contact.getGroupName() : contact.getSenderName();
						CommonDialogs.showUnblockContactDialog(context, name, new CommonDialogs.DialogCallback() {
							@Override
							public void onResult(Bundle args) {
								ReportTracker.getInstance().sendEvent(
										AnalyticsEvents.EventCategory.MENU_FRIEND_OPERATING,
										AnalyticsEvents.EventAction.MENU_FRIEND_OPERATING_UNBLOCK,
										AnalyticsEvents.EventResult.DONE_CROSS_APP);

								DatabaseHelper.getInstance().updateBlockEntry(contact.getId(), contact.getImApp(), null, BubbleStatus.NORMAL, new DatabaseHelper.ResultCallback() {
									@Override
									public void onResult(int code, Object obj) {
										// The stored photo file is deleted after unblocking, but
										// only if the path is non-empty and the file exists.
										String toDeleteImagePath = contact.getPhoto();
										if (!TextUtils.isEmpty(toDeleteImagePath)) {
											if (FileUtils.fileExists(toDeleteImagePath)) {
												FileUtils.deleteFile(toDeleteImagePath);
											}
										}
										BubbleService.notifyUnblockCrossApp(contact);

										String unblocked = context.getString(R.string.fri_unblock_toast);
										showToast(unblocked);
									}
								});
							}

							@Override
							public void onCancel() {
							}
						});
					}
				});

				bindCrossAppAvatar(holder, contact);
				break;
			}
			// For a normal row, a click offers to turn on the bubble; confirming logs a group or a
			// friend event, then asks the bubble service to reference the contact.
			case NORMAL: {
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String friName = contact.isGroup() ? contact.getGroupName() : contact.getSenderName();
						CommonDialogs.showTurnOnBubbleDialog(context, friName, new CommonDialogs.DialogCallback() {
							@Override
							public void onResult(Bundle args) {
								if (contact.isGroup()) {
									ReportTracker.getInstance().sendEventWithLabel(
											AnalyticsEvents.EventCategory.MENU_GROUP_OPERATING,
											AnalyticsEvents.EventAction.MENU_GROUP_OPERATING_TURN_ON_BUBBLE,
											AnalyticsEvents.EventLabel.PAGE_CONTACT,
											AnalyticsEvents.EventResult.DONE_CROSS_APP);
								} else {
									ReportTracker.getInstance().sendEventWithLabel(
											AnalyticsEvents.EventCategory.MENU_FRIEND_OPERATING,
											AnalyticsEvents.EventAction.MENU_FRIEND_OPERATING_TURN_ON_BUBBLE,
											AnalyticsEvents.EventLabel.PAGE_CONTACT,
											AnalyticsEvents.EventResult.DONE_CROSS_APP);
								}
								BubbleService.notifyReferenceCrossApp(contact);
							}

							@Override
							public void onCancel() {
							}
						});
					}
				});

				bindCrossAppImage(holder, contact);
				break;
			}
		}

		// These four run after the switch, so every status gets its text, badge, title and
		// buttons.
		bindCrossAppDescription(holder, contact);
		bindAppIcon(holder, contact.getImApp());
		bindCrossAppTitle(holder, contact);
		bindCrossAppButtons(holder, contact);
	}

	/**
	 * Draws a colored placeholder, tinted with the contact's avatar color and showing the group or
	 * sender name in white. The avatar view is made transparent so it does not cover the
	 * placeholder.
	 */
	private void loadCrossAppPlaceholder(final CrossAppViewHolder holder, final CrossAppContact contact) {
		final String displayName = contact.isGroup() ? contact.getGroupName() : contact.getSenderName();

		BitmapUtils.runSafely(new BitmapUtils.BitmapTask() {
			@Override
			public void run() {
				Drawable bgDrawable = context.getResources().getDrawable(R.drawable.loading_background);
				bgDrawable.setColorFilter(contact.getAvatarColor(), PorterDuff.Mode.SRC);
				holder.loadingView.setBackground(bgDrawable);
				holder.loadingView.setTextColor(Color.WHITE);
				holder.loadingView.setSingleLine(true);
				holder.loadingView.setEllipsize(TextUtils.TruncateAt.END);
				holder.loadingView.setText(displayName);

				// make avatar image transparent
				holder.avatar.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
			}

			// If the task reports failure, only the plain gray name is shown.
			@Override
			public void onFailure() {
				setCrossAppName(holder, displayName);
			}
		});
	}

	/**
	 * Removes any bitmap and makes the background transparent; it uses the application's resources
	 * rather than the adapter context.
	 */
	private void clearCrossAppAvatar(CrossAppViewHolder holder) {
		holder.avatar.setImageBitmap(null);
		holder.avatar.setBackgroundColor(OneTalkApplication.getInstance().getResources().getColor(android.R.color.transparent));
	}

	/**
	 * An existing photo file is loaded by Glide and the method returns without drawing a
	 * placeholder; a missing or empty path falls back to the placeholder with an empty avatar.
	 */
	private void bindCrossAppAvatar(final CrossAppViewHolder holder, CrossAppContact contact) {
		final String imagePath = contact.getPhoto();

		if (!TextUtils.isEmpty(imagePath) && FileUtils.fileExists(imagePath)) {
			Glide.with(OneTalkApplication.getInstance())
					.load(contact.getPhoto())
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.into(holder.avatar);

			return;
		}

		// The placeholder is drawn first and the avatar cleared after, so nothing stale covers it.
		loadCrossAppPlaceholder(holder, contact);
		clearCrossAppAvatar(holder);
	}

	private void bindCrossAppImage(final CrossAppViewHolder holder, final CrossAppContact contact) {
		// The placeholder always goes underneath; a bitmap, if present, is then drawn on top with
		// a white background.
		loadCrossAppPlaceholder(holder, contact);

		// For LINE and for other apps the same bitmap task runs whenever getAvatar is non-null.
		if (contact.getImApp() == ImAppHelper.ImApp.LINE && contact.getAvatar() != null) {
			BitmapUtils.runSafely(new BitmapUtils.BitmapTask() {
				@Override
				public void run() {
					holder.avatar.setImageBitmap(contact.getAvatar());
					holder.avatar.setBackgroundColor(context.getResources().getColor(android.R.color.white));
				}

				@Override
				public void onFailure() {
					clearCrossAppAvatar(holder);
				}
			});
		} else if (contact.getAvatar() != null) {
			BitmapUtils.runSafely(new BitmapUtils.BitmapTask() {
				@Override
				public void run() {
					holder.avatar.setImageBitmap(contact.getAvatar());
					holder.avatar.setBackgroundColor(context.getResources().getColor(android.R.color.white));
				}

				@Override
				public void onFailure() {
					clearCrossAppAvatar(holder);
				}
			});
		} else {
			// Without a bitmap, only the placeholder remains visible.
			clearCrossAppAvatar(holder);
		}
	}

	/**
	 * Uses the text of the last entry in the recent messages; when there are none, shows a status
	 * text instead: block info for BLOCK, and an app-named hint for NORMAL.
	 */
	private void bindCrossAppDescription(final CrossAppViewHolder holder, final CrossAppContact contact) {
		List<Message2> recentMessages = contact.getRecentMessages();
		Message2 lastMessage = recentMessages.isEmpty() ? null : recentMessages.get(recentMessages.size() - 1);

		if (lastMessage != null) {
			holder.descText.setText(lastMessage.getText());
		} else {
			BubbleStatus bubbleStatus = contact.getStatus();
			switch (bubbleStatus) {
				case BLOCK: {
					holder.descText.setText(context.getString(R.string.fri_bubble_block_info));
					break;
				}
				case NORMAL: {
					ImAppHelper.ImApp imApp = contact.getImApp();
					// A null app yields an empty name in the formatted hint rather than a failure.
					String appName = imApp != null ? imApp.getDisplayName() : "";
					holder.descText.setText(String.format(context.getString(R.string.friList_bubbleDes_null), appName));
					break;
				}
			}
		}
	}

	private void bindCrossAppTitle(final CrossAppViewHolder holder, final CrossAppContact contact) {
		// Groups are titled by group name and single chats by sender name, the same choice used in
		// the dialogs and the placeholder.
		String captionText = contact.isGroup() ? contact.getGroupName() : contact.getSenderName();
		holder.nameText.setText(captionText);
	}

	/**
	 * Shows the app's label icon on the badge; a null app hides the badge, and resetCrossAppItem
	 * restores it on the next bind.
	 */
	private void bindAppIcon(final CrossAppViewHolder holder, ImAppHelper.ImApp imApp) {
		if (imApp != null) {
			holder.avatarBadge.setIcon(imApp.getNotiLabel());
		} else {
			holder.avatarBadge.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets cover, invite, progress, blocked label and more-button visibility for the status. This
	 * is also called again from the invite click, so it must be safe to run on an already bound
	 * holder.
	 */
	private void bindCrossAppButtons(final CrossAppViewHolder holder, final CrossAppContact contact) {
		BubbleStatus bubbleStatus = contact.getStatus();
		switch (bubbleStatus) {
			// A blocked row shows only the cover and blocked label; invite, progress and menu are
			// hidden.
			case BLOCK: {
				//block-cover
				holder.blockedCover.setVisibility(View.VISIBLE);

				//invite-btn
				holder.inviteButton.setVisibility(View.GONE);

				//block-progress
				holder.blockProgress.setVisibility(View.GONE);

				//invite-status
				holder.invitedText.setVisibility(View.GONE);

				//blocked-text
				holder.blockedText.setVisibility(View.VISIBLE);

				//more-btn
				holder.moreButton.setVisibility(View.GONE);

				break;
			}
			// A normal row shows either the invite button or the "invited" label, depending on
			// whether the contact has already been shared.
			case NORMAL: {
				//block-cover
				holder.blockedCover.setVisibility(View.GONE);

				//invite-btn & invited-text
				if (!contact.isShared()) {
					//invite-btn
					holder.inviteButton.setVisibility(View.VISIBLE);
					//invite-status
					holder.invitedText.setVisibility(View.GONE);

					// Sends the client info as a chat message through the contact's own app, then
					// marks the contact shared at once, without waiting for the send result.
					holder.inviteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							ReportTracker.getInstance().sendEvent(
									AnalyticsEvents.EventCategory.SPREAD_ACTIVE,
									AnalyticsEvents.EventAction.SPREAD_ACTIVE_INVITE_VIA_RECORDS,
									AnalyticsEvents.EventResult.DONE);

							String clientInfo = ClientInfoUtils.getClientInfo();

							// A local message labeled as sent by the user is created before
							// sending; it is only appended to the contact's list if the send
							// succeeds.
							final Message2 inviteMsg = contact.addMessage(OneTalkApplication.getInstance().getString(R.string.bubbles_title_you), clientInfo, null);
							contact.sendText(clientInfo, new CrossAppContact.ChatBubbleListener() {
								@Override
								public void onSuccess() {
									contact.appendMessage(inviteMsg);
								}

								@Override
								public void onError(Exception e) {
									// On failure a toast names the app, or uses an empty name if
									// the app is null; any error while showing it is swallowed.
									try {
										String msg = String.format(context.getString(R.string.bubble_error_onlyOnce),
												contact.getImApp() != null ? contact.getImApp().getDisplayName() : "");
										Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
									} catch (Exception e1) {
									}
								}
							});
							// The flag has to be set before the rebinding below, or
							// bindCrossAppButtons would show the invite button again.
							contact.setShared(true);

							bindCrossAppDescription(holder, contact);

							// Rebinding swaps the invite button for the "invited" label straight
							// away.
							bindCrossAppButtons(holder, contact);
						}
					});
				} else {
					//invite-btn
					holder.inviteButton.setVisibility(View.GONE);

					//invite-status
					holder.invitedText.setVisibility(View.VISIBLE);
				}

				//block-progress
				holder.blockProgress.setVisibility(View.GONE);

				//blocked-text
				holder.blockedText.setVisibility(View.GONE);

				//more-btn
				holder.moreButton.setVisibility(View.VISIBLE);
				// Opens the cross-app popup; the clear action redraws the description from the
				// current recent messages, and the block action shows progress and hides the menu.
				holder.moreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						PopupMenus.showCrossAppMenu(context, view, MainActivity.Page.PAGE_CONTACTS, contact, new PopupMenus.MenuActionListener() {
							@Override
							public void onShow() {
							}

							@Override
							public void onDismiss() {
							}

							@Override
							public void onAction(PopupMenus.MenuAction action) {
								switch (action) {
									case CONTACT_ACTION_CLEAR: {
										bindCrossAppDescription(holder, contact);
										break;
									}
									case CONTACT_ACTION_BLOCK: {
										holder.blockProgress.setVisibility(View.VISIBLE);
										holder.moreButton.setVisibility(View.GONE);
										break;
									}
								}
							}
						});
					}
				});
				break;
			}
		}
	}

	/**
	 * Counts above 98 show the capped string: 99 gives that string and 98 gives "98".
	 */
	private String formatUnreadCount(int numUnreads) {
		return (numUnreads > 98) ? context.getString(R.string.fri_maxUnreadNumber) : String.valueOf(numUnreads);
	}

	@Override
	public int getItemCount() {
		// Returns zero for a null list, so the adapter can exist before data arrives.
		return items == null ? 0 : items.size();
	}

	/**
	 * The checks run in order: null becomes INVALID, a Placeholder becomes the footer, a
	 * CrossAppContact is a cross-app row only while the flag is on, and a ChatRoom is a bot or an
	 * in-app contact. Anything else is INVALID.
	 */
	@Override
	public int getItemViewType(int position) {
		int viewType;
		final Object contact = items.get(position);
		if (contact == null) {
			viewType = ViewType.INVALID.ordinal();
		} else if (contact instanceof Placeholder) {
			viewType = ViewType.BOT_FOOTER.ordinal();
		} else if (FeatureFlags.isCrossAppEnabled() && contact instanceof CrossAppContact) {
			viewType = ViewType.CROSS_APP_CONTACT.ordinal();
		} else if (contact instanceof ChatRoom) {
			// BotManager decides which ChatRoom objects render as bot rows; all others become
			// in-app contacts.
			if (BotManager.isTaskFinished(contact)) {
				viewType = ViewType.BOT.ordinal();
			} else {
				viewType = ViewType.IN_APP_CONTACT.ordinal();
			}
		} else {
			viewType = ViewType.INVALID.ordinal();
		}
		return viewType;
	}

	/**
	 * Runs notifyDataSetChanged on the UI thread, so callbacks from any thread can call this; it
	 * casts the context to BaseActivity2 and swallows exceptions.
	 */
	public void refreshItems() {
		if (context != null) {
			((BaseActivity2) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						notifyDataSetChanged();
					} catch (Exception e) {
					}
				}
			});
		}
	}

	/**
	 * Shows the message through the host activity on the UI thread, because request callbacks call
	 * this; any exception is swallowed.
	 */
	private void showToast(final String msg) {
		if (context != null) {
			final BaseActivity2 activity = (BaseActivity2) context;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						activity.showToast(msg);
					} catch (Exception e) {
					}
				}
			});
		}
	}

	/**
	 * Ordinals double as the RecyclerView view-type ints, and fromOrdinal decodes them, so both
	 * directions use this same order.
	 */
	private enum ViewType {
		BOT,
		BOT_FOOTER,
		IN_APP_CONTACT,
		CROSS_APP_CONTACT,
		INVALID;

		/**
		 * Indexes values() directly; an out-of-range index, such as -1 or 7, throws and is caught
		 * as INVALID, while 2 gives IN_APP_CONTACT.
		 */
		private static ViewType fromOrdinal(int ordinal) {
			ViewType viewType;
			try {
				viewType = ViewType.values()[ordinal];
			} catch (Exception exp) {
				viewType = INVALID;
			}
			return viewType;
		}
	}

	/**
	 * Marker object: putting an instance in the list renders the bot footer row at that position.
	 */
	public static class Placeholder {
	}

	/**
	 * Builds the subtitle text and its typeface style in the constructor; readers then use the two
	 * fields.
	 */
	private class SubtitleBuilder {

		/**
		 * Stays null if the constructor returns early for a YouTube message with no videos.
		 */
		private String text;
		private int textStyle;

		/**
		 * Groups and friends take the same path: pick a body by message type, append the emotion
		 * glyph, then prefix by sender. Without a message, a date-based "no messages" line is
		 * built from createdTime instead.
		 */
		private SubtitleBuilder(boolean isGroup, Message2 lastMessage, long createdTime) {
			String subtitle = "";
			String latestSubtitle = "";
			String append = "";
			int tempTextStyle = Typeface.NORMAL;

			// Group branch: messages from others are prefixed with the sender's stored name when
			// it can be found.
			if (isGroup) {
				if (lastMessage != null) {
					switch (lastMessage.getType2()) {
						// A non-plain YouTube share uses a share prefix plus the first video's
						// title; plain ones show the message text.
						case TYPE_YOUTUBE_VIDEO: {
							ArrayList<YouTubeVideo> ytVideos = lastMessage.getYoutubeVideos();
							if (ytVideos == null || ytVideos.isEmpty()) {
								// Returning here skips the final assignments, so text stays null
								// and textStyle stays 0, the value of Typeface.NORMAL.
								return;
							}

							if (!lastMessage.isPlainText()) {
								latestSubtitle = context.getString(R.string.song_share_main_content_group);
								subtitle = ytVideos.get(0).getTitle();
							} else {
								subtitle = lastMessage.getText();
							}
							break;
						}
						case TYPE_TEXT: {
							subtitle = lastMessage.getText();
							break;
						}
						case TYPE_AUDIO: {
							if (!TextUtils.isEmpty(lastMessage.getAudioText())) {
								subtitle = lastMessage.getAudioText();
							} else {
								subtitle = lastMessage.getText();
							}
							break;
						}
						case TYPE_IMAGE_ONLY: {
							tempTextStyle = Typeface.ITALIC;
							subtitle = context.getString(R.string.onlyImg_main);
							break;
						}
						case TYPE_AUDIO_ONLY: {
							tempTextStyle = Typeface.ITALIC;
							subtitle = context.getString(R.string.onlyVoice_main);
							break;
						}
						// Emotion-only messages have no body text; the glyph appended below is the
						// whole subtitle. Types not listed also leave the body empty.
						case TYPE_EMOTION_ONLY: {
							tempTextStyle = Typeface.NORMAL;
							break;
						}
					}

					// The glyph is appended for every message type, after the body is chosen.
					subtitle = subtitle + lastMessage.getEmotionGlyph();

					// An empty result skips the sender formatting and leaves the subtitle empty.
					if (!TextUtils.isEmpty(subtitle)) {
						if (!lastMessage.isSentByMe()) {
							// The sender is looked up in the database; an unknown sender or an
							// empty name leaves the subtitle without a name prefix.
							UserInfo sender = DatabaseHelper.getInstance().getUser(lastMessage.getSender());
							if (sender != null && !TextUtils.isEmpty(sender.getName())) {
								subtitle = String.format(context.getString(R.string.fri_lastMsg_group), sender.getName(), latestSubtitle, subtitle);
							}
						} else {
							// For the user's own messages, the self format takes the share prefix
							// and the body.
							subtitle = String.format(context.getString(R.string.fri_lastMsg_self), latestSubtitle, subtitle);
						}
					}
				} else {
					// no messages
					DateFormatter.DateLabel dateLabel = DateFormatter.getDateLabel(createdTime);
					// A non-null label means the date has a relative name; today and yesterday map
					// to strings, and the result goes into the "today" template.
					if (dateLabel != null) {
						String dateStr = null;
						switch (dateLabel) {
							case TODAY: {
								dateStr = context.getString(R.string.date_today);
								break;
							}
							case YESTERDAY: {
								dateStr = context.getString(R.string.date_yesterday);
								break;
							}
							default: {
								break;
							}
						}

						subtitle = String.format(context.getString(R.string.group_noMsg_today), dateStr);
					} else {
						// Otherwise the creation time is formatted as a timestamp and put into the
						// plain "no messages" template.
						append = DateFormatter.formatTimestamp(createdTime, true, false);
						subtitle = String.format(context.getString(R.string.group_noMsg), append);
					}
				}
			} else {
				// Friend branch: the same steps as for groups, but the prefix is chosen only by
				// whether the user sent the message, with no name lookup.
				if (lastMessage != null) {
					switch (lastMessage.getType2()) {
						case TYPE_YOUTUBE_VIDEO: {
							ArrayList<YouTubeVideo> ytVideos = lastMessage.getYoutubeVideos();
							if (ytVideos == null || ytVideos.isEmpty()) {
								return;
							}

							if (!lastMessage.isPlainText()) {
								// For a non-plain YouTube share, the user's own shares use the
								// group share string and the friend's shares use the friend share
								// string.
								latestSubtitle = lastMessage.isSentByMe() ? context.getString(R.string.song_share_main_content_group) : context.getString(R.string.song_share_main_content_fri);
								subtitle = ytVideos.get(0).getTitle();
							} else {
								subtitle = lastMessage.getText();
							}
							break;
						}
						case TYPE_TEXT: {
							subtitle = lastMessage.getText();
							break;
						}
						case TYPE_AUDIO: {
							if (!TextUtils.isEmpty(lastMessage.getAudioText())) {
								subtitle = lastMessage.getAudioText();
							} else {
								subtitle = lastMessage.getText();
							}
							break;
						}
						case TYPE_IMAGE_ONLY: {
							tempTextStyle = Typeface.ITALIC;
							subtitle = context.getString(R.string.onlyImg_main);
							break;
						}
						case TYPE_AUDIO_ONLY: {
							tempTextStyle = Typeface.ITALIC;
							subtitle = context.getString(R.string.onlyVoice_main);
							break;
						}
						case TYPE_EMOTION_ONLY: {
							tempTextStyle = Typeface.NORMAL;
							break;
						}
					}

					// The glyph is appended after the body here too, so an emotion-only message
					// becomes just its glyph before the prefix is added.
					subtitle = subtitle + lastMessage.getEmotionGlyph();

					// A non-empty subtitle is wrapped in the self or the friend template, each
					// taking the share prefix and the body.
					if (!TextUtils.isEmpty(subtitle)) {
						if (lastMessage.isSentByMe()) {
							subtitle = String.format(context.getString(R.string.fri_lastMsg_self), latestSubtitle, subtitle);
						} else {
							subtitle = String.format(context.getString(R.string.fri_lastMsg_fri), latestSubtitle, subtitle);
						}
					}
				} else {
					// no messages
					DateFormatter.DateLabel dateLabel = DateFormatter.getDateLabel(createdTime);
					// As for groups, a named relative date goes into the "today" template; other
					// dates use a formatted timestamp.
					if (dateLabel != null) {
						String dateStr = null;
						switch (dateLabel) {
							case TODAY: {
								dateStr = context.getString(R.string.date_today);
								break;
							}
							case YESTERDAY: {
								dateStr = context.getString(R.string.date_yesterday);
								break;
							}
							default: {
								break;
							}
						}

						subtitle = String.format(context.getString(R.string.fri_noMsg_today), dateStr);
					} else {
						append = DateFormatter.formatTimestamp(createdTime, true, false);
						subtitle = String.format(context.getString(R.string.fri_noMsg), append);
					}
				}
			}
			// Stored only at the end, so the early return above leaves both fields at their
			// defaults.
			text = subtitle;
			textStyle = tempTextStyle;
		}
	}

	/**
	 * Holds the in-app row's views, looked up once; resetInAppItem and the bind methods only
	 * change their state.
	 */
	private static class InAppViewHolder extends RecyclerView.ViewHolder {
		RoundedImageView avatar;

		View blockedCover;

		TextView nameText;
		TextView descText;
		RelativeLayout unreadArea;
		TextView unreadText;

		View blockProgress;

		View blockedText;

		FontIcon moreButton;

		private InAppViewHolder(View v) {
			super(v);
			avatar = v.findViewById(R.id.in_app_item_photo);
			blockedCover = v.findViewById(R.id.item_blocked_avatar_cover);

			nameText = v.findViewById(R.id.in_app_item_name);
			descText = v.findViewById(R.id.in_app_item_des);

			unreadArea = v.findViewById(R.id.in_app_item_unread_area);
			unreadText = v.findViewById(R.id.in_app_item_unread_text);

			blockProgress = v.findViewById(R.id.in_app_item_block_status_progressbar);
			blockedText = v.findViewById(R.id.in_app_item_text_blocked);
			moreButton = v.findViewById(R.id.in_app_item_btn_more);
		}
	}

	/**
	 * Holds the cross-app row's views; loadingView carries the colored name placeholder, and
	 * avatar the photo or bitmap.
	 */
	private static class CrossAppViewHolder extends RecyclerView.ViewHolder {
		TextView loadingView;
		RoundedImageView avatar;
		FontIcon avatarBadge;
		View blockedCover;

		TextView nameText;
		TextView descText;
		View inviteButton;
		View blockProgress;
		View invitedText;
		View blockedText;
		View moreButton;

		private CrossAppViewHolder(View v) {
			super(v);
			loadingView = v.findViewById(R.id.loading_view);
			avatar = v.findViewById(R.id.cross_app_item_avatar);
			avatarBadge = v.findViewById(R.id.cross_app_item_avatar_small_icon);
			blockedCover = v.findViewById(R.id.item_blocked_avatar_cover);

			nameText = v.findViewById(R.id.cross_app_item_name);
			descText = v.findViewById(R.id.cross_app_item_des);
			inviteButton = v.findViewById(R.id.cross_app_btn_invite);
			blockProgress = v.findViewById(R.id.cross_app_block_status_progressbar);
			invitedText = v.findViewById(R.id.cross_app_text_invited);
			blockedText = v.findViewById(R.id.cross_app_text_blocked);
			moreButton = v.findViewById(R.id.cross_app_btn_more);
		}
	}

	/**
	 * Holds the bot row's views; the add-friend progress and button are swapped while a friend
	 * request runs.
	 */
	private static class BotViewHolder extends RecyclerView.ViewHolder {
		RoundedImageView avatar;
		TextView nameText;
		TextView descText;

		// unread area
		RelativeLayout unreadArea;
		TextView unreadText;

		// progress bar
		View addFriendProgress;
		View addFriendButton;

		// more button
		View moreButton;

		private BotViewHolder(View v) {
			super(v);
			avatar = v.findViewById(R.id.bot_item_photo);

			nameText = v.findViewById(R.id.bot_item_name);
			descText = v.findViewById(R.id.bot_item_des);

			unreadArea = v.findViewById(R.id.bot_item_unread_area);
			unreadText = v.findViewById(R.id.bot_item_unread_text);

			addFriendProgress = v.findViewById(R.id.bot_item_progress_add_friend);
			addFriendButton = v.findViewById(R.id.bot_item_btn_add_friend);
			moreButton = v.findViewById(R.id.bot_item_btn_more);
		}
	}

	/**
	 * Has no views to hold; also wraps the empty View that onCreateViewHolder builds for INVALID
	 * types.
	 */
	private static class BotFooterViewHolder extends RecyclerView.ViewHolder {
		private BotFooterViewHolder(View v) {
			super(v);
		}
	}
}
