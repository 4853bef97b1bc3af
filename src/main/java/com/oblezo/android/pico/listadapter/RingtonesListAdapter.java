/*
 * Shows ringtone choices as radio-button rows, plays a preview when one is tapped, and tracks a
 * single selected position. Until a position is chosen, getView searches for one while binding. A
 * saved lastUri is matched against each row's URI, a marker value selects the customer row, and
 * with no saved value the row without a URI is chosen. Once a position is set, each bind only
 * checks whether its row is that position. getUri stops any preview and returns the chosen entry's
 * URI, and isCustomerRingtone reports whether that entry is the customer one.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.RingtoneActivity.RigntoneType;
import com.oblezo.android.pico.RingtoneActivity.RingtoneHolder;

import java.util.ArrayList;
import java.util.List;

public class RingtonesListAdapter extends BaseAdapter {

    private final Context context;
    private List<RingtoneHolder> ringtones = new ArrayList<RingtoneHolder>();
    /**
     * -1 means nothing is selected yet; getView keeps searching rows until it sets an index.
     */
    private int selcetedPosition = -1;
    /**
     * The saved value is used up once it matches: it is set to null, so later binds no longer
     * compare against it.
     */
    private String lastUri;
    /**
     * Holds the last system ringtone previewed, so the next tap or stopRingtone can stop it.
     */
    private Ringtone ringtoneSound;
    /**
     * When true, the default sound and the preview's audio usage are the notification ones instead
     * of the ringtone ones.
     */
    private boolean isXMPP;

    public RingtonesListAdapter(Context context, List<RingtoneHolder> ringtones, String lastUri, boolean isXMPP) {
        this.context = context;
        this.ringtones = ringtones;
        this.lastUri = lastUri;
        this.isXMPP = isXMPP;
    }

    /**
     * For example, with three rows of which one is a PATH entry, adding a ringtone leaves three
     * rows. If isNewRingtone is true, index 2 is then selected, which is the appended entry.
     */
    public void addItem(RingtoneHolder rigthone, boolean isNewRingtone) {
        // only one file-path ringtone is kept in the list
        RingtoneHolder toRemove = null;
        for (RingtoneHolder ring : ringtones) {
            if (ring.type == RigntoneType.PATH) {
                toRemove = ring;
                break;
            }
        }
        if (toRemove != null) {
            ringtones.remove(toRemove);
        }
        ringtones.add(rigthone);
        if (isNewRingtone) {
            selcetedPosition = ringtones.size() - 1;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return ringtones.size();
    }

    @Override
    public Object getItem(int position) {
        return ringtones.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an entry's id shifts when addItem removes an earlier row.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup v) {
        final RingtoneHolder rigthone = ringtones.get(position);
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.ringtone_row), null);
        }
        RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.ringtone_rb);
        radioButton.setText(rigthone.title);
        // Checking a row through the UI makes it the selection and redraws the list. Each bind
        // then sets checked to position == selcetedPosition, which unchecks the other rows.
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                if (isChecked) {
                    selcetedPosition = position;
                    notifyDataSetChanged();
                }
            }
        });
        // Each tap stops both preview paths before starting the one that fits the row type. The
        // customer entry plays a file named by a string resource, and a PATH entry plays its
        // fullPath. Any other entry plays its URI, or the default notification or ringtone sound,
        // through RingtoneManager.
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (ringtoneSound != null) {
                    ringtoneSound.stop();
                }
                RingManager.stopRingingMP();
                if (rigthone.type == RigntoneType.CUSTOMER) {
                    RingManager.startRingingMP(context.getString(R.string.standard_call_ring_file), true, true);
                } else if (rigthone.type == RigntoneType.PATH) {
                    // A PATH entry plays fullPath, but it still needs a non-null uri to play at
                    // all.
                    if (rigthone.uri != null) {
                        RingManager.startRingingMP(rigthone.fullPath, true, true, null);
                    }
                } else {
                    if (rigthone.uri != null) {
                        ringtoneSound = RingtoneManager.getRingtone(AndroidAdapter.getContext(), rigthone.uri);
                    } else {
                        int toneType = isXMPP ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_RINGTONE;
                        ringtoneSound = RingtoneManager.getRingtone(AndroidAdapter.getContext(),
                                RingtoneManager.getDefaultUri(toneType));
                    }
                    if (ringtoneSound != null) {
                        // AudioAttributes exist from API 21; on older versions the Ringtone keeps
                        // its default attributes.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            int audioStream = isXMPP ? AudioAttributes.USAGE_NOTIFICATION : AudioAttributes.USAGE_NOTIFICATION_RINGTONE;
                            AudioAttributes aa = new AudioAttributes.Builder().setUsage(audioStream)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                            ringtoneSound.setAudioAttributes(aa);

                        }
                        ringtoneSound.play();
                    }
                }
                
            }
        });

        // Once a selection exists, every row's check is set explicitly, because views are reused.
        if (selcetedPosition != -1) {
            radioButton.setChecked(position == selcetedPosition);
        } else {
            if (rigthone.type == RigntoneType.CUSTOMER && lastUri != null
                    && lastUri.equals("SPECIFIC_RINGTONE")) {
                radioButton.setChecked(true);
                selcetedPosition = position;
                lastUri = null;
            } else if (rigthone.type == RigntoneType.CUSTOMER) {

            } else {
                if (lastUri != null) {
                    if (rigthone.uri != null) {
                        boolean isChecked = lastUri.equals(rigthone.uri.toString());
                        radioButton.setChecked(isChecked);
                        if (isChecked) {
                            selcetedPosition = position;
                            lastUri = null;
                        }
                    }
                } else {
                    // With no saved URI, the row with a null uri is checked; that is the row whose
                    // preview plays the system default sound.
                    if (rigthone.uri == null) {
                        radioButton.setChecked(true);
                        selcetedPosition = position;
                    }
                }
            }
        }
        return convertView;
    }

    /**
     * Stops the media-player preview and the system ringtone. Any Throwable from Ringtone.stop is
     * discarded, so stopping never fails the caller.
     */
    public void stopRingtone() {
        RingManager.stopRingingMP();
        if (ringtoneSound != null) {
            try {
                ringtoneSound.stop();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Stops any preview first, so reading the choice also ends playback. Returns null when nothing
     * is selected.
     */
    public Uri getUri() {
        stopRingtone();
        if (selcetedPosition == -1) {
            return null;
        }
        return ringtones.get(selcetedPosition).uri;
    }

    /**
     * Returns false when nothing is selected.
     */
    public boolean isCustomerRingtone() {
        if (selcetedPosition == -1) {
            return false;
        }
        return ringtones.get(selcetedPosition).type == RigntoneType.CUSTOMER;
    }
}
