/*
 * Adds video to the call screen. It decides whether the video area or the call list is shown, and
 * attaches or detaches the local camera preview and the remote stream on two layouts through
 * VideoEngine. The static fields videoStateByUser and videoStateByContact hold video state that is
 * shared with other code, and videoActiveCallback lets a reinvite response from a worker thread
 * rerun switchCallVideoView on the UI handler. The connectedLocal and connectedRemote flags make
 * each connect or disconnect do nothing when already in that state, so reset sequences can be
 * called freely. setContentView must run before any connect call, because it looks up the layouts
 * those calls use.
 */
package com.oblezo.android.pico;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.media.AcAudioManager;
import com.oblezo.android.media.VideoEngine;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;

public class VideoBaseActivity extends BaseCallActivity {
	static final private String TAG = "VideoBaseActivity";

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive; the
	 * reinvite thread checks for that.
	 */
	public static VideoActiveCallback videoActiveCallback;

	public static boolean videoStateByContact = true; // the contact supports video (state can be changed by re-invite)
	/**
	 * OPTION_DISABLED keeps video off the call screen entirely; OPTION_ENABLED_USER_ENABLED means
	 * the user is sending video.
	 */
	public static VideoEngine.VideoStateByUser videoStateByUser = VideoEngine.VideoStateByUser.OPTION_DISABLED; // the current state selected by the user

	private LinearLayout localLayout;
	private LinearLayout remoteLayout;
	private ImageView switchBtn;
	private ImageView stopSendBtn;
	private ImageView startVideoBtn;

	/**
	 * Toggled by switchCamera and applied through VideoEngine.setCamera on each connectCamera;
	 * starts on the front camera.
	 */
	private CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING facing = CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT;
	/**
	 * Lets the delayed camera setup in setContentView run at most once per activity instance.
	 */
	private boolean firstTime = true;
	/**
	 * These flags track whether the preview and remote stream are attached; each flag is flipped
	 * before its VideoEngine call and keeps that value even if the call throws.
	 */
	private boolean connectedLocal = false;
	private boolean connectedRemote = false;
	private int onResumeCounter = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		// Registered here and unregistered in onDestroy, so reinvite responses reach this instance
		// only while it exists.
		CallBackHandler.registerReiniviteCallback(reiniviteCallback);

		// onChange may be called off the UI thread, so the view switch is posted to handler.
		videoActiveCallback = new VideoActiveCallback() {
			public void onChange() {
				handler.post(new Runnable() {
					public void run() {
						switchCallVideoView();
					}
				});

			}
		};
		Log.d(TAG, "onCreate end");
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		// Runs first so that useVideoView is current for the check below.
		switchCallVideoView();

		setCurrectLayout();

		// Sets localLayout and remoteLayout, which every connect and disconnect call below needs.
		initVideoGUI();

		// Example: with videoStateByUser USER_DISABLED and a contact that supports video,
		// useVideoView is true and setup runs once; with USER_ENABLED it is skipped.
		if ((useVideoView) && (videoStateByUser != VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED) && videoStateByContact && firstTime) {
			Log.d(TAG, "first time camera");
			firstTime = false;

			// Waits 500 ms on a worker thread, then does the camera work on handler's thread.
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.post(new Runnable() {
						public void run() {
							Log.d(TAG, "first time camera action");
							// Both streams are reset in disconnect-then-connect order; the camera
							// stays connected, but its layout is hidden because videoStateByUser
							// is not USER_ENABLED here.
							disconnectRemote();
							disconnectCamera();
							connectCamera();
							connectRemote();
							localLayout.setVisibility(View.GONE);
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Video is active unless the state is OPTION_DISABLED: USER_ENABLED is always active, and
	 * USER_DISABLED is active only when videoStateByContact is true. The result is stored in
	 * useVideoView and decides which of the two layouts is visible.
	 */
	protected void switchCallVideoView() {
		boolean active =  false;

		if (videoStateByUser != VideoEngine.VideoStateByUser.OPTION_DISABLED) {
			if (videoStateByUser == VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED) {
				active = true;
			} else {
				if (videoStateByContact) {
					active = true;
				}
			}
		}

		Log.d(TAG,"useVideoView: "+ active);

		Log.d(TAG,"VideoStateByUser: "+ videoStateByUser);

		Log.d(TAG,"videoStateByContact: "+ videoStateByContact);

		View call_list_linear_layout = findViewById(R.id.linearlayout_call_list);
		View video_linear_layout = findViewById(R.id.video_layout);

		useVideoView = active;

		if (active) {
			// Video mode drops the proximity-sensor screen lock; the other branch does not take it
			// again.
			LockManager.releaseProximitySensorScreenLock();
			call_list_linear_layout.setVisibility(View.GONE);
			video_linear_layout.setVisibility(View.VISIBLE);

		} else {
			call_list_linear_layout.setVisibility(View.VISIBLE);
			video_linear_layout.setVisibility(View.GONE);
		}
	}

	private void initVideoGUI() {
		Log.d(TAG, "initVideoGUI");

		localLayout = (LinearLayout) findViewById(R.id.local_video_layout);
		remoteLayout = (LinearLayout) findViewById(R.id.remote_video_layout);

		// Tapping start marks the user as sending and asks for a reinvite with video; the views
		// are reconnected later by reiniviteCallback.
		startVideoBtn = (ImageView) findViewById(R.id.start_video_iv);
		//In case Video is allowed display StartMedia button.
		if (Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN) == Enums.BooleanExtended.TRUE) {
			startVideoBtn.setVisibility(View.VISIBLE);
			startVideoBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {			
					videoStateByUser = VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED;
					MVPhoneCommands.reinviteWithVideo(MVPhoneCommands.getCurrentSession());
				}
			});			
		}

		switchBtn = (ImageView) findViewById(R.id.switch_video_Button);
		switchBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				switchCamera();
			}
		});

		stopSendBtn = (ImageView) findViewById(R.id.stop_send_video_Button);
		stopSendBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Sending turns into not sending: detach the camera and reinvite without video.
				// Otherwise reinvite with video and reset both streams at once, without waiting
				// for the response.
				if (videoStateByUser == VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED) {
					videoStateByUser = VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_DISABLED;
					disconnectCamera();
					MVPhoneCommands.videoReinvite(false);
				} else {
					MVPhoneCommands.videoReinvite(true);

					videoStateByUser = VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED;
					disconnectRemote();
					disconnectCamera();
					connectCamera();
					connectRemote();
				}

				// Both branches then refresh which view is shown and the button icon.
				switchCallVideoView();

				updateStopSendButton();
			}
		});

		updateStopSendButton();
	}

	/**
	 * Shows the close icon while the user is sending, and the show icon otherwise.
	 */
	private void updateStopSendButton() {
		if (videoStateByUser == VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED) {
			stopSendBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_close_video));
		} else {
			stopSendBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_show_video));
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared before unregistering, so a reinvite thread still running skips the callback
		// after destroy.
		videoActiveCallback = null;
		CallBackHandler.unregisterReiniviteCallback(reiniviteCallback);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Under OPTION_DISABLED no streams were attached, so there is nothing to detach.
		if (videoStateByUser != VideoEngine.VideoStateByUser.OPTION_DISABLED) {
			disconnectRemote();
			disconnectCamera();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// USER_ENABLED restores camera and remote; other enabled states restore only the remote
		// stream, and only when the video view is shown.
		if (videoStateByUser == VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED) {
			resumeCameraConnection();
		} else if (videoStateByUser != VideoEngine.VideoStateByUser.OPTION_DISABLED && useVideoView) {
			connectRemote();
		}
	}

	/**
	 * Attaches the remote stream at once, then after 100 ms on the UI thread detaches it, connects
	 * the camera and reattaches the remote stream. The camera is not disconnected first, so
	 * connectCamera does nothing if it is already attached.
	 */
	protected void resumeCameraConnection() {
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {
					public void run() {
						disconnectRemote();
						connectCamera();
						connectRemote();
					}
				});
			}
		}).start();
		connectRemote();
	}

	/**
	 * Both streams are detached before facing flips, so connectCamera applies the new camera
	 * through setCamera.
	 */
	protected void switchCamera() {
		disconnectRemote();
		disconnectCamera();

		if (facing == CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_BACK) {
			facing = CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT;
		} else {
			facing = CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_BACK;
		}

		connectCamera();
		connectRemote();
	}

	protected void disconnectRemote() {
		// Errors are only logged, and the flag is already cleared.
		if (connectedRemote) {
			try {
				connectedRemote = false;
				Log.d(TAG, "disconnectRemote");
				VideoEngine.disconnectRemoteStreamFromView(MVPhoneCommands.getActiveVideoChannel(), remoteLayout);
			} catch (Exception e) {
				Log.e(TAG, "disconnectRemote error: "+ e);
			}
		}
	}

	protected void disconnectCamera() {
		if (connectedLocal) {
			try {
				connectedLocal = false;
				Log.d(TAG, "disconnectCamera");
				localLayout.setVisibility(View.VISIBLE);

				VideoEngine.disconnectCameraFromView(MVPhoneCommands.getActiveVideoChannel(), localLayout);
			} catch (Exception e) {
				Log.e(TAG, "disconnectCamera error: "+ e);
			}
		}
	}

	protected void connectRemote() {
		if (!connectedRemote) {
			try {
				connectedRemote = true;
				Log.d(TAG, "connectRemote");
				VideoEngine.connectRemoteStreamToView(VideoBaseActivity.this, MVPhoneCommands.getActiveVideoChannel(), remoteLayout);
			} catch (Exception e) {
				Log.e(TAG, "connectRemote error: "+ e);
			}
		}
	}

	protected void connectCamera() {
		if (!connectedLocal) {
			try {
				connectedLocal = true;
				Log.d(TAG, "connectCamera");
				
				// Switches audio to the speaker on every camera connect when the resource flag is
				// set.
				if (PicoUtils.getStringBoolean(R.string.auto_start_speaker_in_video_call)){
					AcAudioManager.getInstance().setAudioRoute(com.oblezo.android.media.AcAudioManager.AudioRoute.SPEAKER);
				}
				VideoEngine.setCamera(MVPhoneCommands.getActiveVideoChannel(), facing);

				// The orientation at connect time is passed to the engine together with the
				// current videoStateByUser.
				boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				localLayout.setVisibility(View.VISIBLE);
				VideoEngine.connectCameraToView(VideoBaseActivity.this, MVPhoneCommands.getActiveVideoChannel(), localLayout, landscape, videoStateByUser);

			} catch (Exception e) {
				Log.e(TAG, "connectCamera error: "+ e);
			}
		}
	}

	/**
	 * Implemented in onCreate; onChange may be invoked from any thread.
	 */
	static public interface VideoActiveCallback {
		public void onChange();
	}

	/**
	 * Video allowed in preferences gives USER_DISABLED, so the user starts out not sending; any
	 * other preference value gives OPTION_DISABLED. Only static state is touched.
	 */
	public static void initVideoStateByUser() {
		if (Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN) != Enums.BooleanExtended.TRUE) {
			videoStateByUser = VideoEngine.VideoStateByUser.OPTION_DISABLED;
		} else {
			videoStateByUser = VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_DISABLED;
		}
	}

	private final CallBackHandler.ReiniviteCallback reiniviteCallback = new CallBackHandler.ReiniviteCallback() {
		public void reinviteResponse(final boolean success, boolean videoChanged) {
			Log.d(TAG, "ReiniviteCallback "+ success);
			// Failed reinvites are ignored. On success the worker polls every 500 ms, at most 10
			// times (about 5 s), and stops at the first started report; if the engine never
			// starts, nothing changes.
			if (success) {
				// poll until the video engine reports started, then reconnect the views
				new Thread(new Runnable() {
					public void run() {
						for (int i=0; i<10; i++) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (VideoEngine.isVideoStarted()) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Marks the user as sending, reconnects the streams,
										// updates the icon, then notifies through the static
										// callback, which reruns switchCallVideoView.
										videoStateByUser = VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED;
										resumeCameraConnection();
										updateStopSendButton();
										// Copied to a local so that the null check and the call
										// use the same value.
										VideoActiveCallback callback = VideoBaseActivity.videoActiveCallback;
										if (callback != null) {
											callback.onChange();
										}
									}
								});
								break;
							}
						}
					};
				}).start();
			}
		}
	};
}
