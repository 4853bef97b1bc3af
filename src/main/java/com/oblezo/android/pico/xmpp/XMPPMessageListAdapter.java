/*
 * Adapts an ordered list of XMPP chat messages into list rows of three kinds: date headers and
 * room notices (one shared title layout), outgoing bubbles, and incoming bubbles. makeHolders
 * walks the messages once and inserts a header whenever the day changes. It also marks runs of
 * consecutive incoming messages from one contact as TOP/MIDDLE/BOTTOM, or as SINGLE for a lone
 * message, and those marks pick bubble backgrounds, margins and name display. getView reuses
 * inflated rows by view type and resets their sizes and visibilities before filling text,
 * attachment content and listeners. Selection mode, audio play state and upload progress live in
 * adapter fields that outside callers change; each change triggers a redraw.
 */
package com.oblezo.android.pico.xmpp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.engine.xmpp.photos.XMPPPhotoLoader;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.VCardActivity;
import com.oblezo.android.pico.contentsharing.CSHandler;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.contentsharing.CSPhotoLoader;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.CodecVideoUtils;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.contentsharing.VCard;
import com.oblezo.android.pico.social.CombineSocialPhotoLoader;
import com.oblezo.android.pico.upc.AddContactActivity;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XMPPMessageListAdapter extends BaseAdapter {

  /**
   * Callbacks to the hosting screen. onClick fires when the first long click starts selection mode
   * and again when taps empty the selection. onReClick fires after each tap in selection mode that
   * leaves the selection non-empty. onAudioClick fires when an audio row's play button is tapped.
   */
  public interface MessageLongClick {

    void onClick();

    void onReClick();

    void onAudioClick(XMPPMessage message);
  }

  /**
   * One list row: either a date header carrying only dateStr, or a message row carrying the
   * message and its position status. getItem returns these holders, not XMPPMessage objects.
   */
  private class MessageListHolder {

    public XMPPMessage message;
    public MessageListHolderStatus status;
    public String dateStr;
    public int layoutLenth;

    public MessageListHolder(MessageListHolderStatus status, XMPPMessage message) {
      this.status = status;
      this.message = message;
    }

    public MessageListHolder(MessageListHolderStatus status, String dateStr) {
      this.status = status;
      this.dateStr = dateStr;
    }
  }

  /**
   * DATE is a day header. SINGLE covers outgoing messages, attached messages and lone incoming
   * ones. TOP, MIDDLE and BOTTOM mark positions in a run of consecutive incoming messages from one
   * contact. ROOM marks group-chat messages whose contactName is ROOM_ADMIN.
   */
  private enum MessageListHolderStatus {
    DATE, SINGLE, TOP, MIDDLE, BOTTOM, ROOM
  }

  /**
   * Caches the subviews of one inflated row. Which fields are set depends on the view type: title
   * rows fill only notifyTv, outgoing rows have recived but no nameTv or contact photo, and
   * incoming rows have nameTv and photo views but no recived.
   */
  class ViewHolder {
    boolean isOutgoing;
    LinearLayout layoutFrame;
    LinearLayout layoutBobble;
    LinearLayout layoutIncomingContactImg;
    LinearLayout layoutContent;
    LinearLayout layoutDetails;
    ImageView attachedImage;
    ImageView recived;
    TextView notifyTv;
    TextView nameTv;
    TextView messageTv;
    TextView timeTv;
    ProgressBar imageProgressBar;
    ProgressBar videoProgressBar;
    LinearLayout videoLayout;
    TextView videoText;
    TextView audioDuration;
    ImageView audioPlay;
    LinearLayout audioLayout;
    TextView vcardName;
    ImageView vcardImage;
    LinearLayout vcardLayout;
    RelativeLayout relativeLayout;
    ImageView incomingContactPhoto;
    TextView captionTv;
  }

  /**
   * Pixel size used both as the resize target for the vCard placeholder image and for its
   * ImageView layout width and height.
   */
  private static final int VCARD_PICTURE_SIZE = 130;
  private final Activity context;
  private List<MessageListHolder> holders;
  private LayoutInflater inflater;
  private CSPhotoLoader contentPhotoloader;
  private ContactPhotoLoader contactImagePhotoLoader;
  /**
   * recordId of the audio message currently loaded in the player; -1 matches no message.
   * handleAttached shows the pause icon only when this id matches and isPlayingAudio is true.
   */
  private int currentPlayingAudioMessageId = -1;
  private boolean isPlayingAudio;
  private MessageLongClick messageLongClick;
  /**
   * True while in selection mode. The first long click sets it, and only clearSelectedMessages
   * resets it, even after taps have emptied the selection.
   */
  private boolean longClickState;
  /**
   * contactName value that marks a group-chat room notice. makeHolders turns such messages into
   * ROOM rows, and getName shows the room title for it.
   */
  public static final String ROOM_ADMIN = "ROOM_ADMIN";
  /**
   * Messages added by taps are inserted in ascending createTime order. getSelectedMessages hands
   * out this same list object.
   */
  private List<XMPPMessage> selectedMessages = new ArrayList<XMPPMessage>();
  /**
   * recordId to percent progress, supplied by refreshProgressBars. It stays null until the first
   * call, and only values below 100 show a bar.
   */
  private Map<Integer, Integer> progressBarsIds;

  private Pattern linkPattern;

  public XMPPMessageListAdapter(Activity context, List<XMPPMessage> list, MessageLongClick messageLongClick) {
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.messageLongClick = messageLongClick;
    linkPattern = Pattern.compile("\\(?\\b(http://|https://|www[.])[-A-Za-z0-9+&amp;@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&amp;@#/%=~_()|]");
    // makeHolders reads the today title through context, so context must already be assigned.
    holders = makeHolders(list);
    contentPhotoloader = new CSPhotoLoader(context);
    // The contact photo loader exists only when this flag is on. setFileds checks the same flag
    // before using it, and finish checks it for null.
    if (isIncomingContactImageEnable()) {
      contactImagePhotoLoader = new ContactPhotoLoader(context.getApplicationContext(), R.drawable.default_contact_list_picture,
              PicoUtils.getStringBoolean(R.string.cmms_enable) ? new CombineSocialPhotoLoader() : new XMPPPhotoLoader());
      contactImagePhotoLoader.setUseRoundImages(PicoUtils.getStringBoolean(R.string.enable_list_round_contact_images));
    }

  }

  /**
   * Binds one row. Header and room rows only get text. Message rows go through
   * weightModifications, initLayout, setFileds and setBackground in that order, so sizes and
   * visibilities are reset before content and listeners are applied.
   */
  @Override
  public View getView(int position, View convertView, final ViewGroup parent) {

    MessageListHolder holder = this.holders.get(position);

    // A recycled convertView always comes from the same view type, because getItemViewType splits
    // rows by header, outgoing and incoming. That lets the cached ViewHolder fields match the
    // layout.
    convertView = getViewHolder(convertView, parent, position);
    ViewHolder viewHolder = (ViewHolder) convertView.getTag();

    // Header rows have no message, so they count as not outgoing.
    viewHolder.isOutgoing = holder.message != null ? holder.message.isOutgoing : false;

    // Clears listeners a recycled row may still carry from its previous message. For message rows,
    // setOnClicks installs fresh ones. Header and room rows stay without listeners.
    convertView.setOnLongClickListener(null);
    convertView.setOnClickListener(null);

    if (holder.status == MessageListHolderStatus.DATE) {
      viewHolder.notifyTv.setText(holder.dateStr);
    } else if (holder.status == MessageListHolderStatus.ROOM) {
      viewHolder.notifyTv.setText(holder.message.body);
    } else {

      CSObject currentMessage = null;
      if (holder.message.isAttached) {
        // Attachment details are looked up by recordId on every bind. For plain text messages
        // currentMessage stays null and is never read.
        currentMessage = XMPPAttachedMessageTable.getInstance().getMessages(holder.message.recordId);
      }

      weightModifications(viewHolder, holder, currentMessage);
      initLayout(viewHolder, holder, currentMessage);
      setFileds(convertView, viewHolder, holder);

      // Selection is decided by list membership, so a row keeps its highlight when it scrolls back
      // into view.
      setBackground(holder, viewHolder, ((holder.message != null) && (selectedMessages.contains(holder.message))));
    }

    return convertView;
  }

  private void initLayout(ViewHolder viewHolder, MessageListHolder holder, CSObject currentMessage) {

    // Padding values are in pixels.
    viewHolder.layoutFrame.setPadding(10, 20, 10, 20);

    // Every optional section is hidden first because a recycled row keeps the visibilities of the
    // message it showed before. Only the parts the current message needs are shown again.
    viewHolder.messageTv.setVisibility(View.GONE);
    viewHolder.captionTv.setVisibility(View.GONE);
    viewHolder.videoLayout.setVisibility(View.GONE);
    viewHolder.relativeLayout.setVisibility(View.GONE);
    viewHolder.audioLayout.setVisibility(View.GONE);
    viewHolder.vcardLayout.setVisibility(View.GONE);
    viewHolder.videoProgressBar.setVisibility(View.GONE);
    viewHolder.imageProgressBar.setVisibility(View.GONE);

    XMPPMessage message = holder.message;

    if (message.isAttached) {
      ContentType type = message.getContent().getDescription();
      // With no body, audio rows keep the caption invisible at height 1, while other types leave
      // it GONE. weightModifications resets the height to WRAP_CONTENT on the next bind.
      if ((message.body == null) || message.body.isEmpty()) {
        if ((type == ContentType.AUDIO) || (type == ContentType.AUDIO_RECORDING)) {
          viewHolder.captionTv.setVisibility(View.INVISIBLE);
          viewHolder.captionTv.getLayoutParams().height = 1;
          viewHolder.captionTv.setText("");
        }
      } else {
        // A vCard's body is not shown as a caption; other attachments show their body as a
        // linkified caption.
        if (type != ContentType.VCARD) {
          viewHolder.captionTv.setVisibility(View.VISIBLE);
          setLink(viewHolder.captionTv, message.body);
        }
      }
      handleAttached(viewHolder, holder, currentMessage);
    } else {
      // Plain text goes into messageTv, which setFileds fills.
      viewHolder.messageTv.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Shows the section for the attachment type and fills it from currentMessage.info, which must be
   * non-null for these types. setPhoto stays true for VCARD, VIDEO, VIDEO_RECORDING, LOCATION and
   * IMAGE, so CSPhotoLoader loads attachedImage for them. needProgressBar is set only for video
   * and audio types.
   */
  private void handleAttached(ViewHolder viewHolder, MessageListHolder holder, CSObject currentMessage) {

    XMPPMessage message = holder.message;
    boolean setPhoto = true;

    boolean needProgressBar = false;
    switch (message.getContent().getDescription()) {
      case VCARD:
        viewHolder.vcardLayout.setVisibility(View.VISIBLE);
        VCard vcardObject = new VCard(currentMessage.info);
        viewHolder.vcardName.setText(vcardObject.getDisplayName());
        // The placeholder is decoded, turned into bytes, resized to 130 by 130, cropped and turned
        // back into a Drawable on every bind of a vCard row.
        Bitmap vcardImageResource = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_contact_info);
        BitmapDrawable vcardImageRoul = GUIUtils.resizeBitmapFromByte(GUIUtils.convertBitmapToByteArray(vcardImageResource),
                VCARD_PICTURE_SIZE, VCARD_PICTURE_SIZE);
        Drawable drawable =  GUIUtils.convertBitmapToDrawable(context,GUIUtils.getCroppedDrawable(vcardImageRoul));
       
        viewHolder.vcardImage.setImageDrawable(drawable);
        
        viewHolder.vcardImage.getLayoutParams().width = VCARD_PICTURE_SIZE;
        viewHolder.vcardImage.getLayoutParams().height = VCARD_PICTURE_SIZE;
        break;
      case VIDEO:
      case VIDEO_RECORDING:
        viewHolder.videoLayout.setVisibility(View.VISIBLE);
        viewHolder.relativeLayout.setVisibility(View.VISIBLE);

        // While the video is still encoding, the row shows the image spinner and the encoding text
        // in place of a duration.
        if (CodecVideoUtils.isMessageEncoding(message.recordId)) {
          viewHolder.imageProgressBar.setVisibility(View.VISIBLE);
          viewHolder.videoText.setText(context.getString(R.string.encoding_text));
        } else {
          try {
            // Video info is '@'-separated, and the third field is the duration in milliseconds.
            // For example, a third field of 65000 gives 65 seconds, which is passed to
            // getRecordingTimerStr. A missing or non-numeric field is caught and only logged.
            int inSeconds = Integer.parseInt(currentMessage.info.split("@")[2]) / 1000;
            String timeStr = CSUtils.getRecordingTimerStr(inSeconds);
            viewHolder.videoText.setText(timeStr);
          } catch (Throwable e) {
            Log.e("aaa", "no info");
          }
        }
        needProgressBar = true;
        break;
      case LOCATION:
      case IMAGE:
        viewHolder.relativeLayout.setVisibility(View.VISIBLE);
        break;
      case AUDIO:
      case AUDIO_RECORDING:
        setPhoto = false;
        needProgressBar = true;
        viewHolder.audioLayout.setVisibility(View.VISIBLE);

        // The pause icon shows only for the record set by setPlayingAudioMessageId while playback
        // is flagged on; every other audio row shows play.
        if ((message.recordId == currentPlayingAudioMessageId) && isPlayingAudio) {
          viewHolder.audioPlay.setImageResource(R.drawable.btn_pause);
        } else {
          viewHolder.audioPlay.setImageResource(R.drawable.btn_play);
        }

        // The listener is replaced on each bind, so a recycled button always reports the message
        // it now shows.
        viewHolder.audioPlay.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            messageLongClick.onAudioClick(message);
          }
        });

        String time = "";
        // Audio info is the whole string as milliseconds and must parse as an integer. For
        // example, "4500" becomes 4 seconds through integer division.
        if (currentMessage.info != null) {
          int inSeconds = Integer.parseInt(currentMessage.info) / 1000;
          time = CSUtils.getRecordingTimerStr(inSeconds);

        }
        viewHolder.audioDuration.setText(time);
        break;
      default:
        setPhoto = false;
    }
    // A bar appears only for a recordId present in the map with a value under 100. For example, 40
    // shows the bar at 40, while 100 leaves it hidden as initLayout set it.
    if (needProgressBar) {
      if ((progressBarsIds != null) && (progressBarsIds.containsKey(message.recordId))) {
        int progress = progressBarsIds.get(message.recordId);
        if (progress < 100) {
          viewHolder.videoProgressBar.setVisibility(View.VISIBLE);
          viewHolder.videoProgressBar.setProgress(progress);
        }
      }
    }
    if (setPhoto) {
      contentPhotoloader.loadPhoto(viewHolder.attachedImage, currentMessage);
    }

  }

  /**
   * Restores the default widths, caption height, bubble margin and text sizes that recycled rows
   * may have changed, then widens the content or sizes attachedImage for each attachment type.
   */
  private void weightModifications(ViewHolder viewHolder, MessageListHolder holder, CSObject currentMessage) {

    viewHolder.captionTv.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
    viewHolder.layoutDetails.getLayoutParams().width = LinearLayout.LayoutParams.FILL_PARENT;
    viewHolder.layoutContent.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
    ((ViewGroup.MarginLayoutParams) viewHolder.layoutBobble.getLayoutParams()).leftMargin = 0;

    if (holder.message.isAttached) {
      switch (holder.message.getContent().getDescription()) {

        case IMAGE:
          viewHolder.layoutContent.getLayoutParams().width = LinearLayout.LayoutParams.FILL_PARENT;
          // Image info starts with width and height in pixels, separated by '@'. For example,
          // "640@480@…" gives a 640 by 480 image view. Without info, both sides use
          // IMAGE_STANDARD_SIZE.
          int width = CSUtils.IMAGE_STANDARD_SIZE;
          int height = CSUtils.IMAGE_STANDARD_SIZE;
          if (currentMessage.info != null) {
            String[] split = currentMessage.info.split("@");
            width = Integer.parseInt(split[0]);
            height = Integer.parseInt(split[1]);
          }
          viewHolder.attachedImage.getLayoutParams().width = width;
          viewHolder.attachedImage.getLayoutParams().height = height;
          break;
        case AUDIO:
        case AUDIO_RECORDING:
          viewHolder.layoutDetails.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
          viewHolder.layoutContent.getLayoutParams().width = LinearLayout.LayoutParams.FILL_PARENT;
          break;
        case LOCATION:
          viewHolder.layoutContent.getLayoutParams().width = LinearLayout.LayoutParams.FILL_PARENT;
          viewHolder.attachedImage.getLayoutParams().width = CSUtils.IMAGE_STANDARD_SIZE;
          viewHolder.attachedImage.getLayoutParams().height = CSUtils.IMAGE_STANDARD_SIZE;
          break;
        case VIDEO:
        case VIDEO_RECORDING:
          viewHolder.layoutDetails.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
          viewHolder.layoutContent.getLayoutParams().width = LinearLayout.LayoutParams.FILL_PARENT;
          viewHolder.attachedImage.getLayoutParams().width = CSUtils.IMAGE_STANDARD_SIZE;
          viewHolder.attachedImage.getLayoutParams().height = CSUtils.IMAGE_STANDARD_SIZE;

          break;

        default:
          break;
      }
    }else if (!holder.message.isOutgoing && (holder.status == MessageListHolderStatus.BOTTOM || holder.status == MessageListHolderStatus.MIDDLE)){
     
      ((ViewGroup.MarginLayoutParams) viewHolder.layoutBobble.getLayoutParams()).leftMargin = 20;

    }

    // The caption is 50 pixels narrower than the standard attachment size.
    viewHolder.captionTv.getLayoutParams().width = CSUtils.IMAGE_STANDARD_SIZE - 50;

    if ((holder.status != MessageListHolderStatus.DATE) && (holder.status != MessageListHolderStatus.ROOM)) {
      viewHolder.messageTv.setTextSize(15);
      viewHolder.captionTv.setTextSize(15);
      viewHolder.vcardName.setTextSize(17);
      viewHolder.videoText.setTextSize(15);
      viewHolder.audioDuration.setTextSize(15);
      viewHolder.timeTv.setTextSize(11);
      // Only incoming layouts have nameTv.
      if (!viewHolder.isOutgoing) {
        viewHolder.nameTv.setTextSize(18);
      }
    } else {
      viewHolder.notifyTv.setTextSize(13);

    }

  }

  /**
   * Inflates and caches subviews only when there is nothing to recycle. Type 0 uses the title
   * layout, where every field except notifyTv stays null, so message binding must never run on it.
   */
  private View getViewHolder(View convertView, ViewGroup parent, int position) {

    if (convertView == null) {

      View view = null;
      ViewHolder holder = new ViewHolder();

      // The values 0, 1 and 2 are the ones getItemViewType returns.
      if (getItemViewType(position) == 0) {// status
        view = inflater.inflate(R.layout.xmpp_conversation_row_title, parent, false);
        holder.notifyTv = (TextView) view.findViewById(R.id.notifing_text);
      } else {

        if (getItemViewType(position) == 1) {
          // outgoing
          view = inflater.inflate(R.layout.xmpp_conversation_row_outgoing, parent, false);
          holder.recived = (ImageView) view.findViewById(R.id.recived_icon);
        } else {
          view = inflater.inflate(R.layout.xmpp_conversation_row_incoming, parent, false);
          holder.layoutIncomingContactImg = (LinearLayout) view.findViewById(R.id.layout_contact_image);
          holder.incomingContactPhoto = (ImageView) view.findViewById(R.id.incoming_photo);
          holder.nameTv = (TextView) view.findViewById(R.id.conversation_row_contact_name_tv);
        }
        holder.layoutFrame = (LinearLayout) view.findViewById(R.id.layout_frame);
        holder.layoutBobble = (LinearLayout) view.findViewById(R.id.layout_bobble);
        holder.relativeLayout = (RelativeLayout) view.findViewById(R.id.relative_container);
        holder.attachedImage = (ImageView) view.findViewById(R.id.attached_image);
        holder.imageProgressBar = (ProgressBar) view.findViewById(R.id.image_progressBar);
        holder.timeTv = (TextView) view.findViewById(R.id.message_time_tv);
        holder.videoLayout = (LinearLayout) view.findViewById(R.id.video_layout);
        holder.videoText = (TextView) view.findViewById(R.id.video_text);
        holder.audioDuration = (TextView) view.findViewById(R.id.audio_duration);
        holder.audioPlay = (ImageView) view.findViewById(R.id.audio_play);
        holder.audioLayout = (LinearLayout) view.findViewById(R.id.layout_audio);
        holder.vcardName = (TextView) view.findViewById(R.id.vcard_name);
        holder.vcardImage = (ImageView) view.findViewById(R.id.vcard_image);
        holder.vcardLayout = (LinearLayout) view.findViewById(R.id.layout_vcard);
        holder.messageTv = (TextView) view.findViewById(R.id.message_tv);
        holder.videoProgressBar = (ProgressBar) view.findViewById(R.id.video_progressBar);
        holder.layoutDetails = (LinearLayout) view.findViewById(R.id.layout_details);
        holder.layoutContent = (LinearLayout) view.findViewById(R.id.content_layout);
        holder.captionTv = (TextView) view.findViewById(R.id.caption_tv);
      }
      view.setTag(holder);
      convertView = view;
    }
    return convertView;
  }

  private void setFileds(View view, ViewHolder viewHolder, MessageListHolder holder) {

    XMPPMessage message = holder.message;
    String body = message.body;

    // An attachment's body appears as the caption instead, so messageTv gets empty text.
    if (message.isAttached) {
      body = "";
    }

    setLink(viewHolder.messageTv, body);

    // createTime is epoch milliseconds.
    viewHolder.timeTv.setText(GeneralUtils.getFormatedTime(context, new Date(message.createTime)));
    if (message.isOutgoing) {
      // Delivery codes map to icons: 0 failed, 1 sent, 2 seen, 3 received. Any other value leaves
      // whatever icon the recycled view had.
      switch (message.isRecived) {
        case 0:
          viewHolder.recived.setImageResource(R.drawable.ic_sending_failed);
          break;
        case 1:
          viewHolder.recived.setImageResource(R.drawable.ic_sent_message);
          break;
        case 2:
          viewHolder.recived.setImageResource(R.drawable.ic_sent_seen_message);
          break;
        case 3:
          viewHolder.recived.setImageResource(R.drawable.ic_received_message);
          break;
      }
    } else {
      if (isIncomingContactImageEnable()) {
        viewHolder.layoutIncomingContactImg.setVisibility(View.VISIBLE);

        // The contact's native photo id is looked up on every bind and loaded as a "NATIVE" photo.
        long nativePhotoId = XMPPContactsTable.getInstance().getNativePhotoId(message.contact);

        contactImagePhotoLoader.loadPhoto(viewHolder.incomingContactPhoto, nativePhotoId, "NATIVE");
      } else {
        viewHolder.layoutIncomingContactImg.setVisibility(View.GONE);
      }

      // In group chats the sender name appears only on the first row of a run (SINGLE or TOP), and
      // only when the resource flag allows it. Other rows hide it.
      if (holder.message.isGroupChat) {
        if (((holder.status == MessageListHolderStatus.SINGLE) || (holder.status == MessageListHolderStatus.TOP))
                && PicoUtils.getStringBoolean(R.string.show_contact_name_in_incoming_chat_message_in_group_chat)) {
          viewHolder.nameTv.setVisibility(View.VISIBLE);
          viewHolder.nameTv.setText(getName(message));

        } else {
          viewHolder.nameTv.setVisibility(View.GONE);
        }
      } else {
        viewHolder.nameTv.setVisibility(View.GONE);
      }
    }

    setOnClicks(view, viewHolder, holder, message);

  }

  private boolean isIncomingContactImageEnable() {
    return PicoUtils.getStringBoolean(R.string.show_contact_image_in_incoming_chat_message);
  }

  /**
   * For one-to-one chats this returns contactName unchanged. In group chats a ROOM_ADMIN sender
   * becomes the room title, and any other sender resolves from its resource to a jid and then to
   * the MUC display name.
   */
  private String getName(XMPPMessage message) {
    String name = message.contactName;
    if (message.isGroupChat) {
      String jid;
      if (name.equals(ROOM_ADMIN)) {
        name = AndroidAdapter.getContext().getString(R.string.room_title);
      } else {
        jid = XMPPAdapter.getInstance().getJidFromResource(message.contact);
        name = XMPPAdapter.getInstance().getMucName(jid);
      }
    }
    return name;
  }

  /**
   * A long click enters selection mode, and taps then toggle rows. Outside selection mode a tap on
   * an attachment opens, fetches or uploads it; a tap on plain text does nothing here.
   */
  private void setOnClicks(View view, final ViewHolder viewHolder, final MessageListHolder holder, final XMPPMessage message) {
    View.OnLongClickListener longClick = new View.OnLongClickListener() {

      @Override
      public boolean onLongClick(View v) {
        // A long click acts only when selection mode is off. It starts a fresh selection holding
        // only this message. Returning true consumes the event so the tap listener does not also
        // fire.
        if (longClickState == false) {

          selectedMessages.clear();

          longClickState = true;

          selectedMessages.add(holder.message);
          setBackground(holder, viewHolder, true);
          messageLongClick.onClick();
        }
        return true;
      }
    };

    // messageTv is clickable and may use LinkMovementMethod, so it can take touches itself. It
    // therefore gets the same listeners as the row.
    viewHolder.messageTv.setOnLongClickListener(longClick);
    view.setOnLongClickListener(longClick);

    View.OnClickListener click = new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        if (longClickState) {
          if (selectedMessages.contains(holder.message)) {
            selectedMessages.remove(holder.message);

            setBackground(holder, viewHolder, false);
            // An empty selection reports through onClick. longClickState stays true until
            // clearSelectedMessages is called.
            if (selectedMessages.isEmpty()) {
              messageLongClick.onClick();
            }
          } else {
            // Finds the insertion index that keeps selectedMessages sorted by createTime, placing
            // ties after existing entries. For example, times [10, 30] plus 20 stops at i = 1 and
            // gives [10, 20, 30].
            int i = 0;
            while (((i < selectedMessages.size()) && (selectedMessages.get(i).createTime <= holder.message.createTime))) {
              i++;
            }
            selectedMessages.add(i, holder.message);

            setBackground(holder, viewHolder, true);
          }
          if (!selectedMessages.isEmpty()) {
            messageLongClick.onReClick();
          }
        } else {

          if (message.isAttached) {

            ContentSharingMessage.ContentSharingMessageDetails contentObject = message.getContent();
            // The attachment record is read again at tap time, so it reflects any change since the
            // row was bound.
            final CSObject object = XMPPAttachedMessageTable.getInstance().getMessages(message.recordId);

            switch (contentObject.getDescription()) {
              case VCARD:
                VCard vcard = new VCard(object.info);
                Intent intent = new Intent(context, VCardActivity.class);
                intent.putExtra("VCARD", vcard.getVcardStr());
                context.startActivity(intent);
                break;
              case LOCATION:

                try {
                  // Location info fields three and four, split on '@', are latitude and longitude.
                  // A reverse geocode supplies the first address line as the map label. Parse or
                  // geocoder failures are caught and only logged.
                  String[] locationInfo = object.info.split("@");
                  double latitude = Double.parseDouble(locationInfo[2]);
                  double longitude = Double.parseDouble(locationInfo[3]);
                  List<Address> location = new Geocoder(AndroidAdapter.getContext(), Locale.getDefault()).getFromLocation(latitude,
                          longitude, 1);
                  String address = "";
                  if ((location != null) && (!location.isEmpty())) {
                    address = location.get(0).getAddressLine(0);
                  }
                  String uri = String.format(Locale.ENGLISH, "geo:" + latitude + "," + longitude + "?q=" + latitude + ","
                          + longitude + "(" + address + ")");
                  Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                  context.startActivity(mapIntent);

                } catch (Throwable e) {
                  Log.e("aaa", "location crush", e);
                }
                break;
              default:
                // With no local content URI, a thumbnail request goes through CSHandler only when
                // the record has an access token.
                if (object.getContentURI() == null) {
                  if (object.accessToken != null) {
                    CSHandler.getInstanec().getTunmnail(contentObject, message.recordId, message.conversationId);
                  }
                } else {
                  // With both a local URI and an access token, an existing IMAGE opens in a viewer
                  // and an existing VIDEO opens as video/mp4. Other types do nothing.
                  if (object.accessToken != null) {
                    if (CSUtils.isUriExists(object.getContentURI(), object.type)) {
                      if (object.type == ContentType.IMAGE) {
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        i.setData(object.getContentURI());
                        context.startActivity(i);
                      }
                      if (object.type == ContentType.VIDEO) {
                        Uri uri = object.getContentURI();
                        Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                        intent2.setDataAndType(uri, "video/mp4");
                        context.startActivity(intent2);
                      }
                    }
                  } else {
                    // With a local URI but no access token, the file's real path is handed to
                    // CSHandler.uploadContent together with the conversation, caption and
                    // recordId.
                    if (CSUtils.isUriExists(object.getContentURI(), object.type)) {
                      String filePath = CSUtils.getRealPathFromURI(context, object.getContentURI(), object.type);
                      CSHandler.getInstanec().uploadContent(filePath, message.conversationId, message.isGroupChat, message.body,
                              message.recordId, contentObject.getDescription());
                    }
                  }
                }
                break;
            }
          }
        }

      }

    };
    viewHolder.messageTv.setOnClickListener(click);
    view.setOnClickListener(click);
  }

  /**
   * Selected rows get the configured frame color and a selected bubble, and unselected rows get no
   * frame background and the normal bubble. Incoming bubbles use the secondary drawable for MIDDLE
   * and BOTTOM and the primary one for TOP and SINGLE.
   */
  @SuppressWarnings("deprecation")
  @SuppressLint("NewApi")
  private void setBackground(MessageListHolder holder, ViewHolder viewHolder, boolean isSelected) {

    if (isSelected) {
      viewHolder.layoutFrame.setBackgroundColor(Color.parseColor(context.getString(R.color.conversation_selected_message_color)));

      if (viewHolder.isOutgoing) {
        viewHolder.layoutBobble.setBackgroundResource(R.drawable.bubble_outgoing_selected);
      } else {
        switch (holder.status) {
          case MIDDLE:
          case BOTTOM:
            viewHolder.layoutBobble.setBackgroundResource(R.drawable.bubble_incoming_selected_secondary);
            break;
          case TOP:
          case SINGLE:
            viewHolder.layoutBobble.setBackgroundResource(R.drawable.bubble_incoming_selected);
            break;
          case DATE:
          case ROOM:
            break;
        }
      }
    } else {
      // setBackground exists only from Jelly Bean on, so older APIs use the deprecated
      // setBackgroundDrawable.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        viewHolder.layoutFrame.setBackgroundDrawable(null);
      } else {
        viewHolder.layoutFrame.setBackground(null);
      }

      if (viewHolder.isOutgoing) {
        viewHolder.layoutBobble.setBackgroundResource(R.drawable.bubble_outgoing);
      } else {
        switch (holder.status) {
          case MIDDLE:
          case BOTTOM:
            viewHolder.layoutBobble.setBackgroundResource(R.drawable.bubble_incoming_secondary);
            break;
          case TOP:
          case SINGLE:
            viewHolder.layoutBobble.setBackgroundResource(R.drawable.bubble_incoming);
            break;
          case DATE:
          case ROOM:
            break;
        }
      }
    }

  }

  /**
   * There are three layouts: title (0), outgoing (1) and incoming (2). This must stay in step with
   * getItemViewType.
   */
  @Override
  public int getViewTypeCount() {
    return 1 + 1 + 1;
  }

  @Override
  public int getItemViewType(int position) {

    MessageListHolder holder = this.holders.get(position);

    if ((holder.status == MessageListHolderStatus.DATE) || (holder.status == MessageListHolderStatus.ROOM)) { 
      return 0;
    }
    if (holder.message.isOutgoing) {
      return 1;
    }
    return 2;
  }

  /**
   * A null list keeps the current rows but still triggers a redraw.
   */
  public void setListItems(List<XMPPMessage> temp) {
    if (temp != null) {
      this.holders = makeHolders(temp);
    }
    notifyDataSetChanged();
  }

  /**
   * Display width in pixels, read from the activity's default display.
   */
  private int getMaxWidth() {
    return context.getWindowManager().getDefaultDisplay().getWidth();
  }

  @Override
  public int getCount() {
    return holders.size();
  }

  @Override
  public Object getItem(int position) {
    return holders.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so they change whenever rows are rebuilt.
    return position;
  }

  public CSPhotoLoader getPhotoLoader() {
    return contentPhotoloader;
  }

  public ContactPhotoLoader getPhotoLoaderContact() {
    return contactImagePhotoLoader;
  }

  /**
   * Call only once the list is no longer shown. contentPhotoloader is set to null here, and
   * handleAttached uses it.
   */
  public void finish() {
    if (contactImagePhotoLoader != null) {
      contactImagePhotoLoader.stop();
    }
    contentPhotoloader.stop();
    contentPhotoloader = null;
  }

  /**
   * The new map replaces the old one rather than merging with it, then every visible row redraws.
   */
  public void refreshProgressBars(Map<Integer, Integer> newProgressBarsIds) {

    progressBarsIds = newProgressBarsIds;
    notifyDataSetChanged();

  }

  public void setPlayingAudioMessageId(int audioPlayingMessageId, boolean isPlayingAudio) {

    this.currentPlayingAudioMessageId = audioPlayingMessageId;
    this.isPlayingAudio = isPlayingAudio;
    notifyDataSetChanged();

  }

  /**
   * Splits on single spaces and wraps each word that isLink or isPhoneNumber accepts in a
   * ClickableSpan. URLs open through ACTION_VIEW after fixUrl, and phone-like words open the
   * action dialog. The span range comes from the first occurrence of the word in text.
   */
  private void setLink(TextView tv, String text) {
    String[] split = text.split(" ");

    tv.setClickable(true);

    SpannableString spannable = new SpannableString(text);
    for (final String word : split) {

      if (isLink(word) || isPhoneNumber(word)) {

        final int index = text.indexOf(word);

        int end = index + word.length();

        // LinkMovementMethod is required for ClickableSpans to receive taps. It is set only when
        // at least one span is added.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        spannable.setSpan(new ClickableSpan() {
          @Override
          public void onClick(View widget) {
            try {

              if (isLink(word) == true) {
                Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                i.setData(Uri.parse(fixUrl(word)));
                context.startActivity(i);
              } else {
                setDialog(word);
              }
            } catch (Exception e) {

              Log.e("aaa", "error", e);

            }

          }
        }, index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }

    tv.setText(spannable, TextView.BufferType.SPANNABLE);
  }

  private boolean isLink(String word) {

    Matcher mat = linkPattern.matcher(word);
    String kk;
    if (mat.find() == true) {
      kk = mat.group();
      if ((kk != null) && (kk.length() == word.length())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Takes words of at least 4 characters. An all-digit word passes, for example "1234". A word
   * starting with '+' needs more than 8 characters, as in "+12345678", and one starting with '*'
   * needs more than 4, as in "*1234". For the '+' and '*' forms only the prefix and length are
   * checked.
   */
  private boolean isPhoneNumber(String word) {
    int length = word.length();
    if (length < 4) {
      return false;
    }
    if (word.matches("[0-9]+")) {
      return true;
    } else {
      if (word.startsWith("+")) {
        if (word.length() > 8) {
          return true;
        }
      } else {
        if (word.startsWith("*")) {
          if (word.length() > 4) {
            return true;
          }
        }
      }
    }

    return false;
  }

  private String fixUrl(String url) {
    if (url.startsWith("http://")) {
      return url;
    } else {
      if (url.startsWith("https://")) {
        return url;
      }
    }

    return "http://" + url;
  }

  /**
   * Builds the rows in input order. A date header precedes each new day. Each message row gets a
   * status from what came before, and endGroup rewrites the last row of an incoming run when the
   * run ends.
   */
  private List<MessageListHolder> makeHolders(List<XMPPMessage> list) {
    List<MessageListHolder> holders = new ArrayList<MessageListHolder>();
    String dateStr = null;
    MessageListHolderStatus lastStatus = null;
    String contactJid = null;
    List<MessageListHolder> currentGroup = new ArrayList<MessageListHolder>();

    // Today's date in the same format as each message, so a header for today can be replaced by
    // the today title.
    String stringDate = getDateStr(System.currentTimeMillis());
    String string = context.getString(R.string.today_title);

    for (XMPPMessage message : list) {
      String str = getDateStr(message.createTime);

      // A new header appears when the date string changes. Once dateStr has been replaced by the
      // today title, it is the same String object as string, so this reference test stops any
      // further headers after it.
      if (!str.equals(dateStr) && ((dateStr == null) || (dateStr != string))) {
        dateStr = str;
        // Closing the run before the header is added makes endGroup adjust the previous message
        // row, not the header.
        endGroup(holders, lastStatus, currentGroup);
        lastStatus = MessageListHolderStatus.DATE;
        if (dateStr.equals(stringDate)) {
          dateStr = string;
        }
        holders.add(new MessageListHolder(lastStatus, dateStr));
        contactJid = null;
      }

      // Outgoing and attached messages always stand alone and end any incoming run.
      if (message.isOutgoing || message.isAttached) {
        endGroup(holders, lastStatus, currentGroup);
        lastStatus = MessageListHolderStatus.SINGLE;
        contactJid = null;
      } else if (message.isGroupChat && message.contactName.equals(ROOM_ADMIN)) {
        endGroup(holders, lastStatus, currentGroup);
        lastStatus = MessageListHolderStatus.ROOM;
        contactJid = null;
      } else {
        String jid = message.contact;
        // Consecutive incoming messages from one contact continue a run. For example, A, A, A, B
        // gives TOP and MIDDLE, then B's arrival turns the third A into BOTTOM, and the final
        // endGroup turns the lone B TOP into SINGLE.
        if (jid.equals(contactJid)) {
          lastStatus = MessageListHolderStatus.MIDDLE;
        } else {
          endGroup(holders, lastStatus, currentGroup);
          contactJid = jid;
          lastStatus = MessageListHolderStatus.TOP;
        }
      }
      MessageListHolder h = new MessageListHolder(lastStatus, message);
      if (!message.isOutgoing) {
        currentGroup.add(h);
      }
      holders.add(h);
    }
    // Closes the run the list ends with.
    endGroup(holders, lastStatus, currentGroup);
    return holders;
  }

  // Closes the running incoming group: a lone TOP becomes SINGLE, a trailing MIDDLE becomes BOTTOM.
  private void endGroup(List<MessageListHolder> holders, MessageListHolderStatus lastStatus, List<MessageListHolder> currentGroup) {
    // Only the last element of holders is rewritten, so this must run before the next holder is
    // appended.
    if (!holders.isEmpty()) {
      if ((lastStatus != null) && (lastStatus == MessageListHolderStatus.TOP)) {
        holders.get(holders.size() - 1).status = MessageListHolderStatus.SINGLE;
      } else if ((lastStatus != null) && (lastStatus == MessageListHolderStatus.MIDDLE)) {
        holders.get(holders.size() - 1).status = MessageListHolderStatus.BOTTOM;
      }
    }
    currentGroup.clear();

  }

  /**
   * Formats a day as US-English month name, day without leading zero and year, in the device's
   * default time zone. makeHolders compares these strings to detect day changes.
   */
  private String getDateStr(long dateTime) {
    Date d = new Date(dateTime);
    Calendar c = Calendar.getInstance();
    c.setTime(d);

    return c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + c.get(Calendar.DATE) + ", " + c.get(Calendar.YEAR);

  }

  /**
   * Offers call, copy, add contact and edit contact, in that item order. Both contact actions open
   * AddContactActivity with the number, and IS_ADD tells them apart. The dialog is cancelled after
   * any choice.
   */
  private void setDialog(final String number) {
    final CharSequence[] items = { context.getString(R.string.call), context.getString(R.string.copy),
            context.getString(R.string.upc_add_contact_title), context.getString(R.string.upc_edit_contact_title) };

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setItems(items, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        switch (item) {
          case 0:
            PicoUtils.startCalling(context, number);
            break;
          case 1:
            PicoUtils.copyToClipBoard(number);
            break;
          case 2:
            Intent intent = new Intent(context, AddContactActivity.class);
            intent.putExtra("CAMARA", true);
            intent.putExtra("NUMBER", number);
            intent.putExtra("IS_ADD", true);
            context.startActivity(intent);
            break;
          case 3:
            Intent editIntent = new Intent(context, AddContactActivity.class);
            editIntent.putExtra("CAMARA", true);
            editIntent.putExtra("NUMBER", number);
            editIntent.putExtra("IS_ADD", false);
            context.startActivity(editIntent);
            break;

        }
        dialog.cancel();
      }
    });
    builder.create().show();

  }

  public List<XMPPMessage> getSelectedMessages() {
    return selectedMessages;
  }

  /**
   * Leaves selection mode without redrawing, so highlights stay until the list is refreshed.
   */
  public void clearSelectedMessages() {
    longClickState = false;
    selectedMessages.clear();
  }
}
