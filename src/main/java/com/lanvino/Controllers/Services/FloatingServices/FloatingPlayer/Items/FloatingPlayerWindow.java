/*
 * Holds the playback and controller callbacks supplied by the floating player's owner, alongside
 * the handler, window manager, inflater, layout params and touch listener kept by WindowParams.
 * FloatingPlayerPresenter reads these getters once in its constructor to wire its controller and
 * video view. There are no setters, so the listeners stay fixed for the window's lifetime.
 */
package com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.Items;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.lanvino.Controllers.Services.FloatingServices.setup.WindowParams;
import com.lanvino.Views.FloatingPlayerController;

public class FloatingPlayerWindow extends WindowParams
{
	private MediaPlayer.OnCompletionListener completionListener;
	private MediaPlayer.OnErrorListener errorListener;
	private MediaPlayer.OnSeekCompleteListener seekCompleteListener;
	private MediaPlayer.OnTimedTextListener timedTextListener;
	private FloatingPlayerController.ControllerListener controlListener;
	
	/**
	 * The first five arguments go to WindowParams; the five listeners are stored as given.
	 */
	public FloatingPlayerWindow(Handler handler, WindowManager manager, LayoutInflater inflater, WindowManager.LayoutParams layoutParams, View.OnTouchListener touchListener, 
			FloatingPlayerController.ControllerListener controlListener, MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener, 
			MediaPlayer.OnSeekCompleteListener seekCompleteListener, MediaPlayer.OnTimedTextListener timedTextListener) 
	{
		super(handler, manager, inflater, layoutParams, touchListener);
		this.controlListener = controlListener;
		this.completionListener = completionListener;
		this.errorListener = errorListener;
		this.seekCompleteListener = seekCompleteListener;
		this.timedTextListener = timedTextListener;
	}
	
	public FloatingPlayerController.ControllerListener getControlListener() 
	{
		return controlListener;
	}
	
	public MediaPlayer.OnCompletionListener getCompletionListener() 
	{
		return completionListener;
	}

	public MediaPlayer.OnErrorListener getErrorListener()
	{
		return errorListener;
	}

	public MediaPlayer.OnSeekCompleteListener getSeekCompleteListener()
	{
		return seekCompleteListener;
	}

	public MediaPlayer.OnTimedTextListener getTimedTextListener()
	{
		return timedTextListener;
	}
}
