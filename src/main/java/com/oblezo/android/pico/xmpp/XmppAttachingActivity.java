/*
 * Lets the user pick, capture or receive one image, video or audio clip for an XMPP contact,
 * preview it, add a caption and send it. onCreate reads the contact JID, the capture flag and the
 * attachment type from the launching Intent. A known type starts a picker or camera request; OTHER
 * or a missing type takes a shared uri and share type instead. onActivityResult stores the
 * returned content in originalUri and calls initGui, which starts an AsyncTask: ImageHandler
 * resizes into newUri, AudioHandler copies into newUri, VideoHandler makes a thumbnail and
 * re-encodes through codecVideoUtils. The send button turns that prepared state into a temporary
 * outgoing message and hands the file to CSHandler; the sent flag then decides what onDestroy
 * discards.
 */
package com.oblezo.android.pico.xmpp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.CSAudioPlayer;
import com.oblezo.android.pico.contentsharing.CSHandler;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.CodecVideoUtils;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.mvutil.ui.GUIUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class XmppAttachingActivity extends BaseLangFileActivity {

    /**
     * Intent extra key holding the attachment type as a string, converted by
     * ContentType.StringToContentType in onCreate.
     */
    public static final String ATTACHMENT_TYPE = "ATTACHMENT_TYPE";
    /**
     * Intent extra key for a boolean; when true the image path opens the camera instead of the
     * gallery chooser.
     */
    public static final String CAPTURE = "CAPTURE";
    /**
     * Request codes for startActivityForResult; onActivityResult branches on them, with PIC_CROP
     * answering the crop intent started by crop().
     */
    public static final int PIC_CROP = 116;
    public static final int PIC_RESULT = 117;
    public static final int VIDEO_RESULT = 118;
    public static final int AUDIO_RESULT = 119;
    /**
     * Content type being attached; it picks the layout and background task in initGui and how the
     * send button builds the message.
     */
    private ContentType attachmentType;
    private boolean capture;
    /**
     * Content as picked, captured or shared; the handlers read it to build the prepared copy, and
     * the previews play it.
     */
    private Uri originalUri;
    /**
     * Prepared copy that is sent: the resized image, the copied audio or the crop result. For
     * videos it stays null until the send button copies codecVideoUtils.videoUri into it. If it is
     * set when the activity is destroyed unsent, the file is removed from the gallery.
     */
    private Uri newUri;
    private VideoView videoView;
    private CSAudioPlayer audioPlayer;
    /**
     * Set for 100 ms after a touch on the video toggles playback, so further events of the same
     * gesture are consumed without toggling again.
     */
    private boolean bVideoIsBeingTouched;
    /**
     * Pending end-of-typing task; non-null means a typing notice went out and a not-typing notice
     * is scheduled.
     */
    private Timer timer;
    /**
     * When set, the next text change is not reported as typing, and the flag is cleared instead.
     */
    private boolean endTypingFlag;
    private XMPPContact contact;
    /**
     * Set once content has been handed over for sending, or a multiple selection was collected;
     * onDestroy discards prepared files only while it is false.
     */
    private boolean sent;
    /**
     * Video helper holding the thumbnail and encoded output uris; when encoding has not produced
     * videoUri by send time, the send button stores the message id, caption, JID and group flag on
     * it.
     */
    private CodecVideoUtils codecVideoUtils;
    /**
     * Several images chosen at once; while set, ImageHandler uploads each one as its own
     * captionless message instead of showing a preview.
     */
    private List<Uri> uris;
    private ProgressDialog progressDialog;
    /**
     * File name of the re-encoded video, set by VideoHandler and passed with the temporary
     * message.
     */
    private String videoFileName;
    /**
     * Width and height in pixels asked of the crop activity, which is also asked for a 1:1 aspect.
     */
    private final int PICTURE_CROP_SIZE = 300;
    /**
     * Set after a crop result so ImageHandler keeps newUri from the crop instead of resizing
     * originalUri over it.
     */
    private boolean crop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("aaa", "onCreate");

        super.onCreate(savedInstanceState);

        final String jid = getIntent().getStringExtra(BaseToolbarActivity.JID);

        capture = getIntent().getBooleanExtra(CAPTURE, false);

        // A JID missing from the roster still gets a bare contact whose name is the JID itself, so
        // later calls on contact never see null.
        contact = XMPPAdapter.getInstance().getContactRoster().getContact(jid);
        if (contact == null)
            contact = new XMPPContact(jid, jid);

        String type = getIntent().getStringExtra(ATTACHMENT_TYPE);
        attachmentType = ContentType.StringToContentType(type);
        // Without an explicit type the content was shared from another app: a single uri is taken
        // as originalUri and the type comes from the share_type extra; an unknown share type
        // closes the activity.
        if (attachmentType == null || attachmentType == ContentType.OTHER) {
            originalUri = getIntent().getParcelableExtra("uri");
            if (originalUri == null) {
                uris = getIntent().getParcelableArrayListExtra("uris");
                if (uris != null)
                    finish();
            }
            String shareType = getIntent().getStringExtra("share_type");
            attachmentType = ContentType.getContentTypeByShareType(shareType);
            if (attachmentType != null)
                initGui();
            else
                finish();
        } else {
            // Known types show nothing yet; each starts a picker or camera, and the screen is
            // built in onActivityResult once content comes back.
            switch (attachmentType) {
                case AUDIO:
                    getAudio();
                    break;
                case IMAGE:
                    getImage(capture, true);
                    break;
                case VIDEO:
                    getVideo(false);
                    break;
                // A recording request is stored as VIDEO so that later checks, which compare
                // against VIDEO only, still treat it as a video. getVideo(true) opens the camera,
                // not the picker.
                case VIDEO_RECORDING:
                    attachmentType = ContentType.VIDEO;
                    getVideo(true);
                    break;
                default:
                    finish();
                    break;
            }
        }
    }

    /**
     * Builds the preview screen for attachmentType, starts the matching background task, and wires
     * typing notices, send and cancel. It runs once content is available and again after a crop,
     * setting the content view anew each time.
     */
    private void initGui() {

        setContentView(R.layout.xmpp_attahcing_screen);


        final LinearLayout imageLayout = (LinearLayout) findViewById(R.id.image_layout);
        // All three sections start hidden so that only the one for attachmentType becomes visible.
        imageLayout.setVisibility(View.GONE);
        final LinearLayout audioLayout = (LinearLayout) findViewById(R.id.audio_layout);
        audioLayout.setVisibility(View.GONE);
        final LinearLayout videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        videoLayout.setVisibility(View.GONE);

        switch (attachmentType) {
            case AUDIO:
                audioLayout.setVisibility(View.VISIBLE);
                AudioHandler handler = new AudioHandler();
                handler.execute();
                break;
            case IMAGE:
                imageLayout.setVisibility(View.VISIBLE);
                ImageHandler imageAsyncTask = new ImageHandler();
                imageAsyncTask.execute();
                break;
            case VIDEO:
            case VIDEO_RECORDING:
                // Shared videos arrive here without getVideo having run, so the helper is created
                // on demand; one already made by getVideo is kept with its state.
                if (codecVideoUtils == null)
                    codecVideoUtils = new CodecVideoUtils();
                videoLayout.setVisibility(View.VISIBLE);
                // The player is created before encoding starts, because the thumbnail callback in
                // VideoHandler calls audioPlayer.
                setVideoLayout();
                VideoHandler videoAsyncTask = new VideoHandler();
                videoAsyncTask.execute();
                break;
        }

        final EditText messageEt = (EditText) findViewById(R.id.conversation_message_et);
        messageEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The first keystroke after idle sends a typing notice; every keystroke then
                // restarts the 2000 ms timer, whose expiry sends not-typing. Example: typing hi
                // quickly sends one true notice and, two seconds after the i, one false notice.
                if (!endTypingFlag) {
                    if (timer == null) {
                        sendTypingMessage(true);
                    }
                    startTimer();
                } else {
                    endTypingFlag = false;
                }
            }
        });
        final Button sendBtn = (Button) findViewById(R.id.conversation_send_btn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops and clears the preview video and the player before the screen closes.
                if (audioPlayer != null) {
                    Log.d("aaa", "stopPlaying");
                    finishAudioPlayer();
                }
                // Cancelling the timer here means the scheduled not-typing notice is not sent
                // after the message.
                closeTimer();
                byte[] byteArray = null;
                // Videos carry their thumbnail as bytes; if no thumbnail has been produced yet,
                // the activity closes without creating a message.
                if (attachmentType == ContentType.VIDEO) {
                    if (codecVideoUtils.videoThumbnail == null) {
                        finish();
                        return;
                    }
                    byteArray = CSUtils.fixVideoThumbnail(XmppAttachingActivity.this, codecVideoUtils.videoThumbnail);
                }
                // Videos go on even while newUri is null, because their file comes from
                // codecVideoUtils instead.
                if (newUri != null || attachmentType == ContentType.VIDEO) {
                    String msg = messageEt.getText().toString().trim();
                    long id = XMPPAdapter.getInstance().getMessageList().addOutgoingCSTmpMessage(contact.getJID(), msg, contact.isGroup, newUri, attachmentType, byteArray, videoFileName);

                    // An id of -1 means no temporary message was stored, so nothing is uploaded.
                    if (id != -1) {
                        if (newUri != null) {
                            CSUtils.setExtraInfo(XmppAttachingActivity.this, attachmentType, id, newUri);
                            final String realPath = CSUtils.getRealPathFromURI(XmppAttachingActivity.this, newUri, attachmentType);
                            CSHandler.getInstanec().uploadContent(realPath, contact.getJID(), contact.isGroup, msg, id, attachmentType);
                        } else {
                            // Encoding has finished: the encoded file becomes the message content,
                            // the thumbnail is recorded as image extra info and its temporary file
                            // deleted, then the video is uploaded like other content.
                            if (codecVideoUtils.videoUri != null) {
                                newUri = codecVideoUtils.videoUri;
                                XMPPAttachedMessageTable.getInstance().setContent(id, newUri);
                                CSUtils.setExtraInfo(XmppAttachingActivity.this, ContentType.IMAGE, id, codecVideoUtils.videoThumbnail);
                                File imageFile = new File(CSUtils.getRealPathFromURI(XmppAttachingActivity.this, codecVideoUtils.videoThumbnail, ContentType.IMAGE));
                                imageFile.delete();
                                CSUtils.setExtraInfo(XmppAttachingActivity.this, attachmentType, id, newUri);
                                final String realPath = CSUtils.getRealPathFromURI(XmppAttachingActivity.this, newUri, attachmentType);
                                CSHandler.getInstanec().uploadContent(realPath, contact.getJID(), contact.isGroup, msg, id, attachmentType);
                            } else {
                                CSUtils.setExtraInfo(XmppAttachingActivity.this, ContentType.IMAGE, id, codecVideoUtils.videoThumbnail);
                                File imageFile = new File(CSUtils.getRealPathFromURI(XmppAttachingActivity.this, codecVideoUtils.videoThumbnail, ContentType.IMAGE));
                                imageFile.delete();
                                codecVideoUtils.messageId = id;
                                codecVideoUtils.msg = msg;
                                codecVideoUtils.jid = contact.getJID();
                                codecVideoUtils.isGroup = contact.isGroup;
                            }
                        }
                    }
                } else {
                    Log.d("aaa", "uri null");
                }

                final View btn = findViewById(R.id.conversation_send_btn);
                GUIUtils.closeKeyBoard(XmppAttachingActivity.this, btn);
                // Signals a change in the message list for this JID, then marks the content as
                // sent so onDestroy keeps the files.
                XMPPAdapter.getInstance().getMessageList().messageListChanged(contact.getJID(), true);
                sent = true;
                finish();
            }
        });
        final Button cancleBtn = (Button) findViewById(R.id.cancle_button);
        cancleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null Intent can still mean success when the camera wrote to a preset EXTRA_OUTPUT; the
        // else branch handles that by checking whether the file at originalUri exists.
        if (data != null) {
            if (requestCode == PIC_RESULT) {
                // With a preset output uri the camera writes there and the returned data is
                // ignored; an existing file means the capture worked.
                if (capture && originalUri != null) {
                    if (new File(CSUtils.getRealPathFromURI(this, originalUri, attachmentType)).exists()) {
                        initGui();
                    } else {
                        finish();
                    }
                } else {
                    Uri imageUri = data.getData();
                    if (imageUri != null) {
                        originalUri = imageUri;
                        initGui();
                    } else if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                        uris = new ArrayList<>();
                        for (int i = 0; i < data.getClipData().getItemCount(); i++)
                            uris.add(data.getClipData().getItemAt(i).getUri());
                        sent = true;
                        finish();
                        initGui();
                    } else {
                        // Some camera apps return only a bitmap under the data extra; it is saved
                        // to a file to obtain a uri.
                        Bitmap thePic = data.getParcelableExtra("data");
                        if (thePic != null) {
                            originalUri = CSUtils.saveBitmap(this, thePic);
                            initGui();
                        } else
                            finish();
                    }
                }
            } else if (requestCode == VIDEO_RESULT) {
                // A picked or recorded video becomes originalUri; initGui then starts the
                // thumbnail and encoding work.
                Uri videoUri = data.getData();
                if (videoUri != null) {
                    com.oblezo.mvutil.Log.d("VVV", "uri.getPath() " + videoUri.getPath());

                    originalUri = videoUri;
                    initGui();
                } else {
                    finish();
                }
            } else if (requestCode == AUDIO_RESULT) {
                Uri audioUri = data.getData();
                if (audioUri != null) {
                    originalUri = audioUri;
                    initGui();
                } else {
                    finish();
                }
            } else if (requestCode == PIC_CROP) {
                // The crop result comes as a uri or, with return-data, as a bitmap handed to
                // CSUtils.saveBitmap together with the current newUri. crop is set so ImageHandler
                // skips resizing and shows newUri.
                final Uri uri = data.getData();
                if (uri != null) {
                    newUri = uri;
                } else {
                    Bitmap thePic = data.getParcelableExtra("data");
                    if (thePic != null)
                        newUri = CSUtils.saveBitmap(this, thePic, newUri);
                }
                crop = true;
                initGui();
            }
        } else {
            // Results without data close the screen unless an output uri was preset; then the file
            // at originalUri decides between previewing and closing.
            if (originalUri == null)
                finish();
            else {
                if (requestCode == PIC_RESULT) {
                    if (new File(CSUtils.getRealPathFromURI(this, originalUri, attachmentType)).exists())
                        initGui();
                    else
                        finish();
                }
                if (requestCode == VIDEO_RESULT) {
                    if (new File(CSUtils.getRealPathFromURI(this, originalUri, attachmentType)).exists())
                        initGui();
                    else
                        finish();
                }

            }
        }
    }

    /**
     * Starts the camera or a gallery chooser that allows several images; both answer under
     * PIC_RESULT. setPathUri asks the camera to write into a prepared file so the full photo can
     * be found through originalUri.
     */
    private void getImage(boolean capture, boolean setPathUri) {
        if (capture) {//if the capture button was pressed we run the camera intent to open the camera app
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (setPathUri) {
                try {
                    // The file is created only to get a uri from CSUtils.getUriByFile and is then
                    // deleted, leaving the path for the camera. If any step throws, the intent
                    // goes without EXTRA_OUTPUT and the result is read from the returned Intent.
                    File photo = new File(CSUtils.getPathSent(this, ContentType.IMAGE));
                    if (photo.exists()) {
                        photo.delete();
                    }
                    photo.createNewFile();
                    originalUri = CSUtils.getUriByFile(this, photo, attachmentType);
                    photo.delete();
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, originalUri);
                } catch (Throwable e) {
                }
            }
            startActivityForResult(cameraIntent, PIC_RESULT);
        } else {//if the Album button was pressed we run the Album intent to open a library
            Intent pictureIntent = new Intent();
            pictureIntent.setType("image/*");
            pictureIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            pictureIntent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(pictureIntent,
                    "Select Picture"), PIC_RESULT);
        }
    }

    /**
     * Makes a fresh codecVideoUtils for each request, then opens the video camera or a video
     * picker; the result comes back under VIDEO_RESULT.
     */
    private void getVideo(boolean camera) {
        Log.d("aaa", "getVideo");

        codecVideoUtils = new CodecVideoUtils();
        if (camera) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // EXTRA_VIDEO_QUALITY 0 requests the low quality setting from the camera app.
            cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

            startActivityForResult(cameraIntent, VIDEO_RESULT);
        } else {
            Intent videoIntent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            videoIntent.setType("video/*");
            startActivityForResult(videoIntent, VIDEO_RESULT);
        }
    }

    /**
     * Opens a picker over device audio; the choice returns under AUDIO_RESULT.
     */
    private void getAudio() {
        Intent audioIntent = new Intent();
        audioIntent.setAction(Intent.ACTION_PICK);
        audioIntent.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(audioIntent, AUDIO_RESULT);
    }

    /**
     * Cancels any pending end-of-typing task and clears timer, so the next keystroke counts as the
     * start of typing again.
     */
    private void closeTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }


    /**
     * Replaces any running timer with one that, 2000 ms after the last call, sends a not-typing
     * notice on the timer thread and clears timer.
     */
    private void startTimer() {
        closeTimer();
        if (timer == null) {
            timer = new java.util.Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendTypingMessage(false);
                    timer = null;
                }
            }, 2000);
        }
    }


    /**
     * Typing notices go only to single contacts, never to groups, and each is sent on a new thread
     * so the UI or timer thread does not wait on XMPPAdapter.
     */
    private void sendTypingMessage(final boolean isTyping) {
        if (!contact.isGroup) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    XMPPAdapter.getInstance().sendTypingMessage(contact.getJID(), isTyping);
                }
            }).start();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("aaa", "onDestroy");

        closeTimer();
        finishAudioPlayer();
        // Unsent content in newUri is removed from the gallery on a background thread; its path is
        // resolved with the application context rather than the closing activity.
        if (!sent && newUri != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String realPath = CSUtils.getRealPathFromURI(AndroidAdapter.getContext(), newUri, attachmentType);
                    if (realPath != null) {
                        CSUtils.removePhotoFromGallery(XmppAttachingActivity.this, realPath);
                    }
                }
            }).start();
        }
        // For an unsent video, codecVideoUtils.remove() is called and the thumbnail callback
        // cleared, so a late thumbnail does not reach this destroyed activity.
        if (!sent && codecVideoUtils != null) {
            codecVideoUtils.remove();
            codecVideoUtils.thumbnailCallBack = null;
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Playback stops whenever the screen leaves the foreground; onResume builds the players
        // again.
        finishAudioPlayer();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The players released in onPause are rebuilt here, but only once content exists in
        // originalUri.
        if (attachmentType == ContentType.AUDIO && originalUri != null)
            setAudioLayout();
        if (attachmentType == ContentType.VIDEO || attachmentType == ContentType.VIDEO_RECORDING)
            if (originalUri != null)
                setVideoLayout();

    }


    /**
     * Creates a player for originalUri and ties the play button, seek bar and elapsed-time label
     * to it; the label starts at zero.
     */
    private void setAudioLayout() {
        if (originalUri == null) {
            finish();
            return;
        }
        final ImageView btn = (ImageView) findViewById(R.id.audio_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon is chosen from isPlaying before the call, and startPlaying is called in
                // both states; nothing happens while the player is null.
                if (audioPlayer != null) {
                    if (audioPlayer.isPlaying()) {
                        btn.setImageResource(R.drawable.attach_audio_play);
                    } else {
                        btn.setImageResource(R.drawable.attach_audio_pause);
                    }
                    audioPlayer.startPlaying();
                }
            }
        });
        final TextView timeTv = (TextView) findViewById(R.id.audio_duration);
        String dur = CSUtils.getRecordingTimerStr(0);
        timeTv.setText(dur);
        final SeekBar seekBar = (SeekBar) findViewById(R.id.audio_seekbar);
        CSAudioPlayer.AudioPlayerCallBack callBack = new CSAudioPlayer.AudioPlayerCallBack() {
            @Override
            public void onUpdate(final MediaPlayer mediaPlayer) {
                // View updates are posted through the inherited handler; any exception from
                // reading the position is ignored. getCurrentPosition is in milliseconds, so 75500
                // shows as 75 seconds.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int mCurrentPosition = mediaPlayer.getCurrentPosition();
                            seekBar.setProgress(mCurrentPosition);
                            String duration = CSUtils.getRecordingTimerStr(mCurrentPosition / 1000);
                            timeTv.setText(duration);
                        } catch (Throwable e) {
                        }
                    }
                });
            }

            @Override
            public void onSeekUpdate(int sec) {
                // The value is divided by 1000 before formatting, the same as positions in
                // onUpdate.
                String duration = CSUtils.getRecordingTimerStr(sec / 1000);
                timeTv.setText(duration);
            }

            @Override
            public void onCompletion() {
            }
        };
        audioPlayer = new CSAudioPlayer(this, originalUri, 1L, callBack);
        audioPlayer.setSeekBar(seekBar);
        btn.setImageResource(R.drawable.attach_audio_play);
    }

    /**
     * Sizes the preview to the image's pixel size, read with inJustDecodeBounds so no bitmap is
     * decoded, shrinking both sides by 1.25 per step until they fit the display. Example:
     * 4000x3000 on 1080x1920 goes 3200x2400, 2560x1920, 2048x1536, 1638x1228, 1310x982, 1048x785.
     * A null uri keeps the CSUtils.IMAGE_VIEW_SIZE square.
     */
    private void setImageSize(ImageView imageView, Uri uri) {
        int newHeight = CSUtils.IMAGE_VIEW_SIZE;
        int newWidth = CSUtils.IMAGE_VIEW_SIZE;
        if (uri != null) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(CSUtils.getRealPathFromURI(this, uri, ContentType.IMAGE), o);

            newHeight = o.outHeight;
            newWidth = o.outWidth;

            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();

            // shrink until the image fits on the screen
            while (newHeight > height || newWidth > width) {
                newHeight = (int) (newHeight / 1.25F);
                newWidth = (int) (newWidth / 1.25F);
            }
        }

        imageView.getLayoutParams().width = newWidth;
        imageView.getLayoutParams().height = newHeight;
    }


    /**
     * Stops and drops both the preview VideoView and the player; after this the layouts must be
     * rebuilt to play again, and repeated calls do nothing.
     */
    private void finishAudioPlayer() {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
        if (audioPlayer != null) {
            audioPlayer.stopPlaying();
            audioPlayer = null;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        clearMenu();
        inflateMenu(R.menu.xmpp_action_bar_attach_activity);

        // Crop is offered only for images.
        getMenuItem(R.id.action_crop).setVisible(attachmentType == ContentType.IMAGE);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home does not close the screen: it reopens the source for the current type so the user
        // can choose again, and VIDEO reopens the picker, not the camera. Home returns true for
        // every type.
        if (item.getItemId() == android.R.id.home) {
            switch (attachmentType) {
                case AUDIO:
                    getAudio();
                    break;
                case IMAGE:
                    getImage(capture, true);
                    break;
                case VIDEO:
                    getVideo(false);
                    break;
                default:
                    break;
            }
            return true;
        } else if (item.getItemId() == R.id.action_crop) {
            crop();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the system crop activity for a square PICTURE_CROP_SIZE crop of newUri, answered under
     * PIC_CROP. Devices flagged by PicoUtils.hasCropBug get return-data only, others also newUri
     * as EXTRA_OUTPUT. Any exception, such as no activity for the action, is ignored.
     */
    private void crop() {
        try {

            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(newUri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", PICTURE_CROP_SIZE);
            cropIntent.putExtra("outputY", PICTURE_CROP_SIZE);
            cropIntent.putExtra("return-data", true);

            PicoUtils.getLuncherType(this);
            if (!PicoUtils.hasCropBug(this)) {
                com.oblezo.mvutil.Log.d("aaa", "no crop bug");
                cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, newUri);
            } else {
                com.oblezo.mvutil.Log.d("aaa", "with crop bug");
                cropIntent.putExtra("return-data", true);
            }

            startActivityForResult(cropIntent, PIC_CROP);

        } catch (Exception e) {
        }
    }

    /**
     * Points the VideoView at originalUri and creates an empty player that takes the MediaPlayer
     * once the video is prepared; play button, seek bar and time label are wired only then.
     */
    private void setVideoLayout() {
        videoView = (VideoView) findViewById(R.id.VideoView);
        final Button playButton = (Button) findViewById(R.id.play_button);

        videoView.setVideoPath(CSUtils.getRealPathFromURI(this, originalUri, attachmentType));
        audioPlayer = new CSAudioPlayer();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The player may have been released by finishAudioPlayer before preparation
                // finished; the screen closes in that case.
                if (audioPlayer == null) {
                    Log.d("aaa", "audioPlayer null");
                    finish();
                    return;
                }
                audioPlayer.setPlayer(mediaPlayer);

                final SeekBar seekBar = (SeekBar) findViewById(R.id.video_seekbar);
                final TextView timeTv = (TextView) findViewById(R.id.video_duration);
                String dur = CSUtils.getRecordingTimerStr(0);
                timeTv.setText(dur);

                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (audioPlayer.isPlaying()) {
                            audioPlayer.startPlaying();
                            playButton.setBackgroundResource(R.drawable.btn_play);

                        } else {
                            playButton.setBackgroundResource(R.drawable.btn_pause);
                            audioPlayer.startPlaying();

                        }
                    }
                });


                CSAudioPlayer.AudioPlayerCallBack callBack = new CSAudioPlayer.AudioPlayerCallBack() {
                    @Override
                    public void onUpdate(final MediaPlayer mediaPlayer) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    int mCurrentPosition = mediaPlayer.getCurrentPosition();
                                    seekBar.setProgress(mCurrentPosition);
                                    String duration = CSUtils.getRecordingTimerStr(mCurrentPosition / 1000);
                                    timeTv.setText(duration);
                                } catch (Throwable e) {
                                }
                            }
                        });
                    }

                    @Override
                    public void onSeekUpdate(int sec) {
                        String duration = CSUtils.getRecordingTimerStr(sec / 1000);
                        timeTv.setText(duration);
                        // Reaching within 100 ms of the end rewinds and shows the play icon.
                        // Example: with a duration of 12000, a value of 11900 or more rewinds.
                        if (sec >= audioPlayer.getDuration() - 100) {
                            audioPlayer.goToStart();
                            playButton.setBackgroundResource(R.drawable.btn_play);
                        }
                    }

                    @Override
                    public void onCompletion() {
                        playButton.setBackgroundResource(R.drawable.btn_play);
                    }
                };
                audioPlayer.setCallBack(callBack);
                audioPlayer.setSeekBar(seekBar);
            }
        });
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches pass through until the player is ready; after that they are consumed, so
                // the video toggles playback like the play button.
                if (!audioPlayer.isReady()) {
                    return false;
                }
                if (!bVideoIsBeingTouched) {
                    bVideoIsBeingTouched = true;
                    if (audioPlayer.isPlaying())
                        playButton.setBackgroundResource(R.drawable.btn_play);
                    else
                        playButton.setBackgroundResource(R.drawable.btn_pause);
                    audioPlayer.startPlaying();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            bVideoIsBeingTouched = false;
                        }
                    }, 100);
                }
                return true;
            }
        });
    }

    /**
     * Prepares images off the UI thread, then shows the result. A single image is resized into
     * newUri and previewed; a multiple selection is uploaded item by item without a preview. After
     * a crop, doInBackground does nothing and the cropped newUri is shown.
     */
    private class ImageHandler extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (uris != null) {
                XMPPAdapter.getInstance().getMessageList().messageListChanged(contact.getJID(), true);
            } else {
                // A resize that yields no uri closes the screen.
                if (newUri == null) {
                    finish();
                    return;
                }
                ImageView imageView = (ImageView) findViewById(R.id.attached_image);

                Drawable bkgrndImage = null;
                try {
                    // The image is set as background of the view sized by setImageSize; if the
                    // stream cannot be opened, the view loads the uri itself.
                    bkgrndImage = Drawable.createFromStream(getContentResolver().openInputStream(newUri), newUri.toString());
                    setImageSize(imageView, newUri);
                    imageView.setBackground(bkgrndImage);
                    imageView.setImageDrawable(null);
                } catch (FileNotFoundException e) {
                    imageView.setImageURI(newUri);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!crop) {
                if (uris != null) {
                    for (Uri uri : uris) {
                        Uri resizedUri = CSUtils.resizeImageUri(XmppAttachingActivity.this, uri, true);
                        if (resizedUri != null) {
                            // Images that could not be resized are skipped; each other one becomes
                            // its own message with an empty caption and is uploaded at once.
                            long id = XMPPAdapter.getInstance().getMessageList().addOutgoingCSTmpMessage(contact.getJID(), "", contact.isGroup, resizedUri, attachmentType);
                            CSUtils.setExtraInfo(AndroidAdapter.getContext(), attachmentType, id, resizedUri);
                            final String realPath = CSUtils.getRealPathFromURI(AndroidAdapter.getContext(), resizedUri, attachmentType);
                            CSHandler.getInstanec().uploadContent(realPath, contact.getJID(), contact.isGroup, "", id, attachmentType);
                        }
                    }
                } else {
                    newUri = CSUtils.resizeImageUri(XmppAttachingActivity.this, originalUri, true);
                }
            }
            return null;
        }
    }

    /**
     * Copies the chosen audio into newUri in the background, then builds the player on the UI
     * thread. The preview plays originalUri while newUri is what gets sent.
     */
    private class AudioHandler extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute(Void aVoid) {
            setAudioLayout();

            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... params) {
            newUri = CSUtils.copyUri(XmppAttachingActivity.this, originalUri, ContentType.AUDIO);
            return null;
        }
    }


    /**
     * Reads rotation, writes a thumbnail and re-encodes the video in the background behind a
     * non-cancelable progress dialog. The thumbnail callback hides the dialog, then starts the
     * preview and seeks it to 50, or closes the screen if no thumbnail uri was made. Any failure,
     * including absent rotation metadata that parseInt rejects, clears ok and finishes the
     * activity after the task.
     */
    private class VideoHandler extends AsyncTask<Void, Void, Void> {
        /**
         * Cleared by doInBackground on any error and read in onPostExecute on the UI thread.
         */
        boolean ok = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            codecVideoUtils.thumbnailCallBack = new CodecVideoUtils.ThumbnailCallBack() {
                @Override
                public void onCreate(Uri uri) {
                    hideProgressDialog();
                    if (uri != null) {
                        audioPlayer.startPlaying();
                        audioPlayer.startPlaying();
                        audioPlayer.seekTo(50);
                    } else
                        finish();


                }
            };
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (!ok)
                finish();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                // Output paths for the video and its thumbnail come from CSUtils.getPathSent; only
                // the video file name travels with the message.
                String pathNewVideo = CSUtils.getPathSent(XmppAttachingActivity.this, ContentType.VIDEO);
                String thumbnailPath = CSUtils.getPathSent(XmppAttachingActivity.this, ContentType.IMAGE);
                videoFileName = new File(pathNewVideo).getName();

                com.oblezo.mvutil.Log.d("VVV", "originalUri.getPath() " + originalUri.getPath());
                String realPath = CSUtils.getRealPathFromURI(XmppAttachingActivity.this, originalUri, attachmentType);
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                Log.d("VVV", "realPath: " + realPath);
                retriever.setDataSource(realPath);
                // The rotation in degrees from the source is given to both the thumbnail maker and
                // the encoder.
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                Log.e("Rotation", rotation);
                int rotate = Integer.parseInt(rotation);

                codecVideoUtils.makeThumbnail(realPath, thumbnailPath, rotate);
                codecVideoUtils.encode(CSUtils.getRealPathFromURI(XmppAttachingActivity.this, originalUri, attachmentType), pathNewVideo, rotate);

            } catch (Throwable e) {
                ok = false;
            }
            return null;
        }
    }


    /**
     * Shows at most one dialog; a call while one exists does nothing.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
            progressDialog.setTitle(getResources().getString(R.string.preparing_thumbnail));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Cancels the dialog and clears the field so the next showProgressDialog creates a new one.
     */
    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }
}
