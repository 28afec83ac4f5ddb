/*
 * Builds and drives the floating video player's view tree. It inflates the layout, wires the video
 * surface, controller and header buttons to the callbacks held by a FloatingPlayerWindow, and
 * resizes both the inner bar and the window's WindowManager.LayoutParams for each PlayerMode. Most
 * setters post their work through runOnUi onto the window's handler, so they take effect after
 * they return, not during the call. The tabbed result list is created only in applySourceType,
 * which must run before setResults, setResultSort, showControls or the more/back toggle touch it.
 * lockMode is raised by the lock icon or DJ_LOCK sizing and cleared by the unlock bar.
 */
package com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.Items;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.TimedText;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer.PlayerMode;
import com.lanvino.Controllers.Services.FloatingServices.setup.WindowParams;
import com.lanvino.Controllers.Services.RemoteRequest.RemoteDJService;
import com.lanvino.Controllers.Services.RemoteRequest.command.CommandListener;
import com.lanvino.Controllers.Services.RemoteRequest.command.RemoteRequestBundles;
import com.lanvino.Controllers.adapters.YouTubeResultAdapter;
import com.lanvino.R;
import com.lanvino.Utils.KeyguardUtils;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.Youtube.YouTubeHelper;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.Views.FloatingPlayerController;
import com.lanvino.Views.FontIcon;
import com.lanvino.Views.MarqueeTextView;
import com.lanvino.Views.YoutubePlayerView.FensterVideoView;
import com.lanvino.Views.YoutubePlayerView.LockModeUnlockBar;
import com.lanvino.database.DatabaseHelper;

import java.util.ArrayList;

public class FloatingPlayerPresenter
{
	/**
	 * Tabs of the more view; showMoreResults switches on the value the result list's getCurrentTab
	 * returns, and only the first two tabs send an analytics event.
	 */
	enum PlayerListType
	{
		PLAYER_RESULT_LIST("PLAYER_RESULT_LIST"),
		PLAYER_PLAY_LIST("PLAYER_PLAY_LIST"),
		PLAYER_LYRICS("PLAYER_LYRICS");

		final String label;

		PlayerListType(String s)
		{
			this.label = s;
		}

	}


	/**
	 * Supplies the inflater, handler, layout params and every playback and controller callback
	 * this presenter wires up.
	 */
	protected FloatingPlayerWindow window;

	/**
	 * Bar size for MINIMUM mode and the base for MEDIUM scaling; both are read once when the class
	 * loads, so the application instance must already exist by then.
	 */
	private static final int minimumWidth = OneTalkApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.youtube_bar_player_view_width);

	private static final int minimumHeight = OneTalkApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.youtube_bar_player_view_height);

	/**
	 * Set by applySourceType; TYPE_NORMAL builds the result list with its third flag true, and
	 * TYPE_FAVORITE_LIST renames the playlist tab.
	 */
	private YouTubeHelper.VideoType sourceType;

	private FloatingPlayerView playerView;
	private View barView;
	private FensterVideoView videoView;
	private FloatingPlayerController controller;
	private TextView captionView;

	private View moreView;
	private PlayerTabsHolder resultList;
	private MarqueeTextView titleView;
	private View controlPanel;
	private View moreButton;
	private TextView moreText;
	private FontIcon moreIcon;
	private FontIcon lockModeIcon;
	private FontIcon djBubbleIcon;
	private View functionTip;
	private View functionTipClose;
	private TextView functionTipText;
	private LockModeUnlockBar lockModeUnlockBar;
	private View lockModeView;
	private TextView lockModeTitle;

	/**
	 * May be null; when set, title and song changes are echoed to it as bundles, and it is handed
	 * to the result list whenever one exists.
	 */
	private CommandListener remoteListener;

	/**
	 * Read through isLocked; changed only on the UI callbacks and in applySourceType's DJ_LOCK
	 * case, not through the handler.
	 */
	private boolean lockMode = false;

	public FloatingPlayerPresenter(FloatingPlayerWindow window)
	{
		this.window = window;

		// Must run first, because every listener set below is attached to a view this call looks
		// up.
		this.bindViews();

		// Drag and tap handling for the whole view and the controller's button callbacks both come
		// from the window's owner.
		playerView.setOnTouchListener(window.getTouchListener());
		controller.setControllerListener(window.getControlListener());

		//video callback
		videoView.setOnCompletionListener(window.getCompletionListener());
		videoView.setOnErrorListener(window.getErrorListener());
		videoView.setOnSeekCompleteListener(window.getSeekCompleteListener());
		videoView.setOnTimeTextListener(window.getTimedTextListener());

		this.bindListeners();

		// Lets code that holds only the view reach this presenter.
		playerView.setTag(this);

		// Any exception from setting the initial empty source is ignored, so construction
		// continues past it.
		try
		{
			videoView.setVideo("");
		}
		catch (Exception e) {}
	}

	/**
	 * Looks up every child of the inflated player layout; each cast assumes the view type declared
	 * in that layout.
	 */
	@SuppressLint("InflateParams")
	private void bindViews()
	{
		// Inflated with no parent, so the root is not attached to or measured against any
		// container here.
		playerView = (FloatingPlayerView) window.getInflater().inflate(R.layout.youtube_player_view, null);
		barView = playerView.findViewById(R.id.youtube_bar_player_view);
		videoView = (FensterVideoView) playerView.findViewById(R.id.play_video_texture);
		controller = (FloatingPlayerController) playerView.findViewById(R.id.play_video_controller);
		captionView = (TextView) playerView.findViewById(R.id.player_caption);

		titleView = (MarqueeTextView) playerView.findViewById(R.id.youtube_bar_title);
		controlPanel = playerView.findViewById(R.id.youtube_bar_control_panel);
		moreButton = playerView.findViewById(R.id.youtube_bar_search_result_list_btn_more);
		moreText = (TextView)playerView.findViewById(R.id.youtube_bar_search_result_list_btn_more_text);
		moreIcon = (FontIcon)playerView.findViewById(R.id.youtube_bar_search_result_list_btn_more_icon);
		lockModeIcon = (FontIcon)playerView.findViewById(R.id.youtube_bar_lock_mode_icon);
		djBubbleIcon = (FontIcon)playerView.findViewById(R.id.youtube_bar_dj_bubble_icon);
		functionTip = playerView.findViewById(R.id.youtube_bar_function_tip);
		functionTipClose = playerView.findViewById(R.id.youtube_bar_function_tip_close_icon);
		functionTipText = (TextView)playerView.findViewById(R.id.youtube_bar_function_tip_text);
		lockModeView = playerView.findViewById(R.id.youtube_lock_mode_view);
		lockModeUnlockBar = (LockModeUnlockBar) playerView.findViewById(R.id.youtube_lock_mode_unlock_btn);
		lockModeTitle = (TextView)playerView.findViewById(R.id.youtube_lock_mode_youtube_title);
		moreView = playerView.findViewById(R.id.youtube_bar_more_view);
	}

	/**
	 * Called once from the constructor after bindViews; links the controller and video view and
	 * wires the header buttons, unlock bar and back key.
	 */
	private void bindListeners()
	{
		//play_video_texture and play_video_controller
		controller.setMediaPlayer(videoView);
		// Controller and video view reference each other: the controller drives playback, and
		// play-state changes flow back so its play icon follows the video.
		videoView.setMediaController(controller);
		videoView.setOnPlayStateListener(controller);

		moreButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// Toggles purely on the more view's current visibility, so a tap when it is shown
				// collapses it.
				if(!isMoreViewShown())
				{
					showMoreResults();
				}
				else
				{
					hideMoreResults();
				}
			}
		});

		functionTipClose.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				// Only one tip shows at a time and the lock-mode tip wins, so closing clears
				// whichever preference is currently true, then hides the tip.
				if(AppPreferences.getInstance().isPlayerLockModeTipShow())
				{
					AppPreferences.getInstance().setPlayerLockModeTipShow(false);
				}
				else if(AppPreferences.getInstance().isPlayerDjBubbleTipShow())
				{
					AppPreferences.getInstance().setPlayerDjBubbleTipShow(false);
				}
				setFunctionTipVisibility(View.GONE);
			}
		});

		djBubbleIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				// Tapping the icon counts as having seen its tip, so the flag is cleared
				// permanently before the reference DJ notice goes out.
				AppPreferences.getInstance().setPlayerDjBubbleTipShow(false);
				setFunctionTipVisibility(View.GONE);
				BubbleService.notifyReferenceDj();
			}
		});

		lockModeIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				AppPreferences.getInstance().setPlayerLockModeTipShow(false);
				setFunctionTipVisibility(View.GONE);
				// Raised before onExpand, so isLocked() already reports true while that callback
				// runs.
				lockMode = true;
				window.getControlListener().onExpand();
			}
		});

		lockModeUnlockBar.setOnUnlockListener(new LockModeUnlockBar.OnUnlockListener()
		{
			@Override public void onUnlock()
			{
				// Cleared before onDismiss, so isLocked() already reports false while that
				// callback runs.
				lockMode = false;
				window.getControlListener().onDismiss();
			}
		});

		//listener back key
		playerView.setOnBackKeyListener(new FloatingPlayerView.OnBackKeyListener()
		{
			@Override public void onBackKey()
			{
				hideMoreResults();
			}
		});
	}

	public View getView()
	{
		return playerView;
	}

	public WindowManager.LayoutParams getLayoutParams()
	{
		return this.window.getLayoutParams();
	}

	/**
	 * Copies field values into the window's existing params object instead of replacing it;
	 * nothing is sent to the window manager by this method.
	 */
	public void setLayoutParams(WindowManager.LayoutParams from)
	{
		WindowParams layout = this.window;
		WindowManager.LayoutParams to = layout.getLayoutParams();
		to.copyFrom(from);
	}

	/**
	 * Returns a new two-element array {x, y}; changing it does not move the window.
	 */
	public int[] getPosition()
	{
		WindowManager.LayoutParams layout = this.window.getLayoutParams();
		return new int[]{layout.x, layout.y};
	}

	/**
	 * Only edits the params object; this method does not call window.updateLayout itself.
	 */
	public void setPosition(int x, int y)
	{
		WindowManager.LayoutParams layout = this.window.getLayoutParams();
		layout.x = x;
		layout.y = y;
	}

	//****************************************** views
	public void applySourceType(YouTubeHelper.VideoType type)
	{
		this.sourceType = type;

		ViewGroup.MarginLayoutParams bParams = (ViewGroup.MarginLayoutParams) barView.getLayoutParams();
		int size = FloatingPlayer.getScreenShortSide();
		WindowManager.LayoutParams wParams = this.window.getLayoutParams();
		FloatingPlayer.PlayerMode mode = FloatingPlayer.getCurrentPlayerMode();
		// Sizes the bar and window for the mode FloatingPlayer reports now; FULLSCREEN has no case
		// here, so its sizes are left as they were.
		switch (mode)
		{
			case MINIMUM:
				bParams.width = minimumWidth;
				bParams.height = minimumHeight;
				wParams.width = minimumWidth;
				break;
			case MEDIUM:
				// MEDIUM stretches the bar to the screen's short side and keeps the minimum aspect
				// ratio: with minimumWidth 540, minimumHeight 300 and a 1080 short side, ratio is
				// 2.0 and height 600.
				float ratio = (float) size / (float) minimumWidth;
				bParams.width = size;
				bParams.height = (int) (ratio * (float) minimumHeight);
				wParams.width = size;
				setFunctionTipVisibility(View.VISIBLE);
				break;
			case DJ_LOCK:
				int screenWidth = FloatingPlayer.getCurrentScreenWidth();
				bParams.width = minimumWidth;
				bParams.height = minimumHeight;
				// DJ_LOCK centres the minimum-size bar inside a full-screen window: a 1080-wide
				// screen and a 540 bar give a left margin of 270.
				bParams.leftMargin = (screenWidth - minimumWidth) / 2;
				bParams.topMargin = FloatingPlayer.getPlayerSideMargin();
				wParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				wParams.height = WindowManager.LayoutParams.MATCH_PARENT;
				lockMode = true;
				break;
		}
		// x and y are reset in every mode after the switch; y starts at FloatingPlayer's default
		// player size value.
		wParams.x = 0;
		wParams.y = FloatingPlayer.getDefaultPlayerSize();
		wParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		// On a locked device the window is centered horizontally, using the width the window gets
		// in the current mode.
		if(KeyguardUtils.isDeviceLocked())
		{
			// With a 1080-wide screen, MEDIUM at 1080 gives x 0, while MINIMUM with a 540 bar
			// gives x 270.
			wParams.x = (FloatingPlayer.getCurrentScreenWidth() - (mode == FloatingPlayer.PlayerMode.MEDIUM ? size : minimumWidth)) / 2;
			wParams.y = 340;
		}

		barView.setLayoutParams(bParams);

		titleView.setVisibility(View.VISIBLE);

		// A fresh result list is built on every call; results and listeners set on an earlier one
		// do not carry over, so setResultSort and setResults must follow.
		this.resultList = new PlayerTabsHolder(this.window.getInflater().getContext(), this.moreView, this.sourceType == YouTubeHelper.VideoType.TYPE_NORMAL);
		this.resultList.setCommandCallback(this.remoteListener);

		// While the remote DJ service runs or a favorite list plays, the playlist tab gets the
		// queue title.
		if(RemoteDJService.isRunning() || sourceType == YouTubeHelper.VideoType.TYPE_FAVORITE_LIST)
		{
			resultList.setPlaylistTitle(OneTalkApplication.getInstance().getString(R.string.player_moreTab_queue_playList));
		}
	}

	public void setRemoteListener(CommandListener listener)
	{
		this.remoteListener = listener;
		// Before applySourceType there is no list yet; it receives the stored listener when it is
		// created.
		if(this.resultList != null)
		{
			this.resultList.setCommandCallback(this.remoteListener);
		}
	}

	public boolean isLocked()
	{
		return this.lockMode;
	}

	public void setTitle(final String title)
	{
		// Posted to the handler, so getTitle called right after may still return the old text; bar
		// title, lock-screen title, lyrics lookup and remote echo all update in one step.
		runOnUi(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					titleView.setText(title);
					lockModeTitle.setText(title);
					if (resultList != null) resultList.loadLyrics(title);
					if (remoteListener != null)
					{
						Bundle bundle = RemoteRequestBundles.create("request_title", title);
						remoteListener.handleResponse(bundle);
					}
				}
				catch (Exception e)
				{
				}
			}
		});
	}
	public String getTitle()
	{
		// Reads the view directly rather than through the handler; returns an empty string if
		// reading throws.
		String title = "";
		try
		{
			title = titleView.getText().toString();
		}
		catch (Exception e)
		{
		}
		return title;
	}

	public void setTitleVisibility(final int visibility)
	{
		runOnUi(new Runnable() {
			@Override public void run() {
				try
				{
					titleView.setVisibility(visibility);
				}
				catch (Exception e)
				{
				}
			}
		});
	}

	public void showCaption(TimedText text)
	{
		// Mode is inferred from the bar's laid-out width, so captions stay hidden whenever the bar
		// sits at minimum width, DJ_LOCK included.
		PlayerMode mode = this.getPlayerSize();
		switch (mode)
		{
			case MINIMUM:
				captionView.setVisibility(View.GONE); //size is small
				break;
			default:
				String string = null;
				// Null or empty text hides the caption; otherwise the trimmed text is shown and
				// the view made visible if it was gone.
				if(text != null) string = text.getText();
				if (!TextUtils.isEmpty(string))
				{
					string = string.trim();
					captionView.setText(string);
					if (captionView.getVisibility() == View.GONE)
					{
						captionView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					captionView.setVisibility(View.GONE);
				}
		}
	}

	public void setControllerOffset(float offset, float move)
	{
		controller.onTouchAt(offset, move);
	}
	public void updateFavorite(final YouTubeVideo video)
	{

		runOnUi(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					// Looks the video up in default_video_list on the handler thread; a null video
					// or database error throws inside the try and leaves the button as it was.
					boolean isFavorite = DatabaseHelper.getInstance().isFavorite("default_video_list", video.getId());
					controller.setBtnFavorite(isFavorite);
				}
				catch (Exception e)
				{

				}
			}
		});
	}

	public void setFavorite(final boolean isFavorite)
	{
		runOnUi(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					controller.setBtnFavorite(isFavorite);
				}catch (Exception e)
				{

				}
			}
		});
	}

	public void setRepeatVisibility(final int visibility)
	{
		runOnUi(new Runnable() {
			@Override public void run() {
				try
				{
					controller.setBtnRepeatVisibility(visibility);
				}
				catch (Exception e)
				{

				}
			}
		});
	}

	public void setShareVisibility(final int visibility)
	{
		runOnUi(new Runnable() {
			@Override public void run() {
				try
				{
					controller.setBtnShareVisibility(visibility);
				}
				catch (Exception e)
				{

				}
			}
		});
	}

	public void setShareNewIconVisibility(final int visibility)
	{
		runOnUi(new Runnable() {
			@Override public void run() {
				try
				{
					controller.setBtnShareIconNewVisibility(visibility);
				}
				catch (Exception e)
				{

				}
			}
		});
	}

	public void setFavoriteVisibility(final int visibility)
	{
		runOnUi(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					controller.setBtnFavoriteVisibility(visibility);
				}
				catch (Exception e)
				{

				}
			}
		});
	}

	public void setScaleDownVisibility(final int visibility)
	{
		runOnUi(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					controller.setBtnScaleDownVisibility(visibility);
				}
				catch (Exception e)
				{

				}
			}
		});
	}

	public void setScaleUpVisibility(final int visibility)
	{
		runOnUi(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					controller.setBtnScaleUpVisibility(visibility);
				}
				catch (Exception e)
				{

				}
			}
		});
	}

	public void setControllerIconSize(final PlayerMode mode)
	{
		runOnUi(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					controller.setBtnIconSize(mode);
				}
				catch (Exception e)
				{

				}
			}
		});
	}

	public void setControlButtons(final boolean prev, final boolean repeat, final boolean share, final boolean favorite)
	{

		runOnUi(new Runnable() {
			@Override public void run() {
				try
				{
					controller.setBtnPrevNextVisibility(prev ? View.VISIBLE : View.GONE);
					controller.setBtnRepeatVisibility(repeat ? View.VISIBLE : View.GONE);
					controller.setBtnShareVisibility(share ? View.VISIBLE : View.GONE);
					// The share icon marked new shows only when share is on and
					// YouTubeHelper.isPlayerEnabled() is false.
					controller.setBtnShareIconNewVisibility(share && !YouTubeHelper.isPlayerEnabled() ? View.VISIBLE : View.GONE);
					controller.setBtnFavoriteVisibility(favorite ? View.VISIBLE : View.GONE);
				}
				catch (Exception e)
				{

				}
			}
		});
	}

	public void setLockModeVisibility(final int visibility)
	{
		runOnUi(new Runnable() {
			@Override public void run() {
				try
				{
					lockModeView.setVisibility(visibility);
				}
				catch (Exception e)
				{

				}
			}
		});
	}

	public void setFunctionTipVisibility(final int visibility)
	{
		runOnUi(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					// The tip follows the control panel: while the panel is not visible, any
					// request, even VISIBLE, hides the tip.
					if(controlPanel.getVisibility() != View.VISIBLE)
					{
						functionTip.setVisibility(View.GONE);
						return;
					}
					if(visibility == View.VISIBLE)
					{
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)functionTip.getLayoutParams();
						// The lock-mode tip takes priority over the DJ bubble tip, and each gets
						// its own right margin; if neither preference is set, the tip's visibility
						// is left unchanged.
						if(AppPreferences.getInstance().isPlayerLockModeTipShow())
						{
							functionTip.setVisibility(View.VISIBLE);
							functionTipText.setText(R.string.magicDj_lockScreenMode_hint);
							params.rightMargin = OneTalkApplication.dpToPx(2);
						}
						else if(AppPreferences.getInstance().isPlayerDjBubbleTipShow())
						{
							functionTip.setVisibility(View.VISIBLE);
							functionTipText.setText(R.string.magicDj_turnOnBubble_hint);
							params.rightMargin = OneTalkApplication.dpToPx(34);
						}
						functionTip.setLayoutParams(params);
					}
					else
					{
						functionTip.setVisibility(View.GONE);
					}
				}
				catch (Exception e)
				{

				}
			}
		});
	}

	public void setScaleType(PlayerMode mode)
	{
		controller.setScaleType(mode);
	}

	public void setResultSort(YouTubeResultAdapter.VideoSelectListener resultListener, YouTubeResultAdapter.VideoSelectListener playListener)
	{
		RelativeLayout.LayoutParams moreParams = (RelativeLayout.LayoutParams)this.moreView.getLayoutParams();
		// Lets the more view size to its content, then hands both listeners to the current result
		// list, which applySourceType must already have built.
		moreParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		this.moreView.setLayoutParams(moreParams);
		this.resultList.setResultsListener(resultListener);
		this.resultList.setPlaylistListener(playListener);
	}

	public void setResults(final ArrayList<YouTubeVideo> videos)
	{
		this.resultList.setResults(videos);
	}

	public void addResults(final ArrayList<YouTubeVideo> videos)
	{
		// Fills the playlist tab, not the results tab.
		this.resultList.setPlaylist(videos);

	}
	public void setResultListIndex(int num)
	{
		this.resultList.scrollTo(num);
	}

	public void showControls()
	{
		controlPanel.setVisibility(View.VISIBLE);
		lockModeIcon.setVisibility(View.VISIBLE);
		djBubbleIcon.setVisibility(View.VISIBLE);
		// Also collapses the more view and resets the more button's text and icon.
		this.hideMoreResults();
	}
	public void hideControls()
	{
		controlPanel.setVisibility(View.GONE);
		// Hides the more view directly, without resetting the more button or recomputing window
		// flags as hideMoreResults does.
		moreView.setVisibility(View.GONE);
		lockModeIcon.setVisibility(View.GONE);
		djBubbleIcon.setVisibility(View.GONE);
		functionTip.setVisibility(View.GONE);
	}
	public boolean isMoreViewShown()
	{
		return moreView.getVisibility() == View.VISIBLE;
	}

	private void hideMoreResults()
	{
		String text = OneTalkApplication.getInstance().getString(R.string.youtube_more_results);
		moreText.setText(text);
		moreIcon.setIcon(R.string.ic_keyboard_arrow_down_black);
		moreView.setVisibility(View.GONE);
		// The list is told it is no longer visible, then FloatingPlayer recomputes the window
		// flags for the new state.
		resultList.refreshIfVisible(false);
		FloatingPlayer.updateWindowFlags();
	}

	private void showMoreResults()
	{
		// One analytics event per tab; the lyrics tab sends none.
		switch (resultList.getCurrentTab())
		{
			case PLAYER_RESULT_LIST:
				ReportTracker.getInstance().sendEvent(AnalyticsEvents.EventCategory.YOUTUBE_PLAYER_OPERATING, AnalyticsEvents.EventAction.YOUTUBE_PLAYER_OPERATING_MORE_RESULT, AnalyticsEvents.EventResult.PLAYER_SHOW_RESULT_LIST);
				break;
			case PLAYER_PLAY_LIST:
				ReportTracker.getInstance().sendEvent(AnalyticsEvents.EventCategory.YOUTUBE_PLAYER_OPERATING, AnalyticsEvents.EventAction.YOUTUBE_PLAYER_OPERATING_MORE_RESULT, AnalyticsEvents.EventResult.PLAYER_SHOW_PLAY_LIST);
				break;
		}

		moreText.setText(OneTalkApplication.getInstance().getString(R.string.youtube_more_results_back));
		moreIcon.setIcon(R.string.ic_expand_less_black);
		moreView.setVisibility(View.VISIBLE);
		resultList.refreshIfVisible(true);
		FloatingPlayer.updateWindowFlags();
	}

	public void playVideo(final YouTubeVideo video)
	{
		runOnUi(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					String captionFileName = video.getCaptionFileName();
					// With a caption asset name the asset is extracted through FileUtils and
					// passed together with the stream URL; otherwise only the stream URL is set.
					if(!TextUtils.isEmpty(captionFileName)) videoView.setVideo(video.getStreamUrl(), FileUtils.extractAsset(captionFileName));
					else videoView.setVideo(video.getStreamUrl());
					// setTitle posts another runnable, so the title updates after this one
					// finishes, after start() has been called.
					setTitle(video.getTitle());


					videoView.start();
					controller.updatePlayIcon();

					if (remoteListener != null)
					{
						Bundle bundle = RemoteRequestBundles.create("request_song", video.getTitle());
						remoteListener.handleResponse(bundle);
					}
				}
				catch (Exception e)
				{
				}
			}
		});
	}

	public void pausePlayback()
	{
		runOnUi(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					videoView.pause();
					// The controller's play icon is refreshed after each playback change here and
					// in resumePlayback and resetPlayback, so it matches the video state.
					controller.updatePlayIcon();
				}
				catch (Exception e)
				{
				}
			}
		});
	}

	public void resumePlayback()
	{
		runOnUi(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					videoView.start();
					controller.updatePlayIcon();
				}
				catch (Exception e)
				{
				}
			}
		});
	}

	public void resetPlayback()
	{
		runOnUi(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					videoView.reset();
					controller.updatePlayIcon();
				}
				catch (Exception e)
				{
				}
			}
		});
	}

	public void applyPlayerSize(PlayerMode mode, Configuration configuration)
	{
		ViewGroup.MarginLayoutParams pParams = (ViewGroup.MarginLayoutParams) barView.getLayoutParams();
		// Margins are cleared first so DJ_LOCK centring does not linger into the other modes.
		pParams.topMargin = 0;
		pParams.leftMargin = 0;
		int size = FloatingPlayer.getScreenShortSide();
		int width = barView.getWidth();
		int height = barView.getHeight();
		float ratio;
		WindowManager.LayoutParams wParams = this.window.getLayoutParams();
		switch (mode)
		{
			case MINIMUM:
				pParams.width = minimumWidth;
				pParams.height = minimumHeight;
				wParams.width = minimumWidth;
				wParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
				wParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				this.showCaption(null);
				break;
			case MEDIUM:
				pParams.width = size;
				// MEDIUM scales from the bar's current laid-out size rather than the minimum
				// dimensions: a 540×300 bar and a 1080 short side give ratio 2.0 and height 600.
				ratio = (float) size / (float) width;
				pParams.height = (int) ((float) height * ratio);
				wParams.width = size;
				wParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
				// Only in portrait is x reset to 0; in landscape the window keeps its current x.
				if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) wParams.x = 0;
				wParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				break;
			case DJ_LOCK:
				int screenWidth = FloatingPlayer.getCurrentScreenWidth();
				pParams.width = minimumWidth;
				pParams.height = minimumHeight;
				pParams.leftMargin = (screenWidth - minimumWidth) / 2;
				pParams.topMargin = FloatingPlayer.getPlayerSideMargin();
				wParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				wParams.height = WindowManager.LayoutParams.MATCH_PARENT;
				wParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				break;
			case FULLSCREEN:
				pParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				pParams.height = WindowManager.LayoutParams.MATCH_PARENT;
				wParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				wParams.height = WindowManager.LayoutParams.MATCH_PARENT;
				wParams.x = 0;
				wParams.y = 0;
				// Only FULLSCREEN forces landscape; every other case sets UNSPECIFIED, so the
				// orientation lock is released when leaving fullscreen.
				wParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
		}
		barView.setLayoutParams(pParams);
		barView.requestLayout();
		playerView.requestLayout();

		// The params edited above are handed to the window together with the view after the bar
		// has requested a new layout.
		this.window.updateLayout(playerView, wParams);
	}

	//get w/h
	public int getWidth()
	{
		// Returns 0 when there is no view, and the view also reports 0 before its first layout
		// pass.
		if(this.playerView != null)
			return this.playerView.getWidth();
		return 0;
	}

	public int getHeight()
	{
		if(this.playerView != null)
			return this.playerView.getHeight();
		return 0;
	}
	//get status
	public boolean isPlaying()
	{
		boolean playing = false;
		try
		{
			// Reports false while the view is not shown, even if the video view itself is playing.
			if(isShowing()) playing = this.videoView != null && videoView.isPlaying();
		}
		catch (Exception e)
		{}
		return playing;
	}

	public boolean isShowing()
	{
		boolean isShowing = false;
		try
		{
			isShowing = this.playerView != null && this.playerView.isShown();
		}
		catch (Exception e) {}
		return isShowing;
	}


	public PlayerMode getPlayerSize()
	{
		PlayerMode mode;
		try
		{
			int width = barView.getWidth();
			// Infers the mode from bar width: minimumWidth means MINIMUM, the screen's short side
			// means MEDIUM, anything else FULLSCREEN; DJ_LOCK is never returned because its bar
			// uses the minimum width.
			if(width == FloatingPlayerPresenter.minimumWidth) mode = PlayerMode.MINIMUM;
			else if(width == FloatingPlayer.getScreenShortSide()) mode = PlayerMode.MEDIUM;
			else mode = PlayerMode.FULLSCREEN;
		}
		catch (Exception e)
		{
			mode = PlayerMode.MINIMUM;
		}
		return mode;
	}

	private void runOnUi(Runnable runnable)
	{
		try
		{
			// Always posts rather than running inline, even on the handler's own thread; if
			// posting throws, the work is dropped.
			window.getHandler().post(runnable);
		}
		catch (Exception e) {}
	}
}
