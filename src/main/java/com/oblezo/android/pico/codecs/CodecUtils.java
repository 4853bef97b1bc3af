/*
 * Builds and caches the codec priority list and the audio settings used for call setup, and turns
 * string-array resources into audio and video codec descriptions. getPrioritizedCodecs reads the
 * CMS codec JSON, or else the login configuration. It orders the entries by network and priority,
 * then overlays matching entries from the bundled Codecs.json asset. getAudioConfiguration also
 * prefers CMS JSON, falls back to separate CMS attributes, and the typed getters read that cached
 * list by key. setCodecsForStandAlone loads the parsed resource codecs into the Phone instance
 * once, and the fallback audio path needs the codec list built first.
 */
package com.oblezo.android.pico.codecs;

import com.google.gson.Gson;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.media.VideoCodec;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.miniphone.Phone;
import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CodecUtils {

  /**
   * Keys looked up in the audio configuration list; originalAudioConfigurationAdapter writes the
   * same strings as keys, so both sides must stay in step.
   */
  private static final String RECORD_LOCATIONS = "recordLocations";

  private static final String DEFAULT_SDP_PTIME = "defaultSdpPtime";

  private static final String ENABLE_REMOTE_PTIME = "enableRemotePtime";

  private static final String AUDIO_RECORD = "audioRecord";

  private static final String TAG = "NewCodecUtils";

  /**
   * Lazily built codec list: null means not yet loaded, and nothing in this class resets it once
   * set.
   */
  private static List<CodecEntry> codecEntries;
  /**
   * Cached key/value audio settings, filled by getAudioConfiguration or replaced by
   * setAudioConfiguration; while it is null every getter sees a missing key.
   */
  private static List<AudioConfiguration> audioConfigurationList;

  public static List<CodecEntry> getPrioritizedCodecs() {
    // Only the first call builds the list; later calls return the same list object, including any
    // priority changes made to its entries.
    if (codecEntries == null) {
      Log.d(TAG, "prioritizedCodecs is null, setting from CMMS json");
      PrioritizedCodecs[] prioritizedCodecs = CmsAttributeWrapper.getInstance().getGson(CmsCmmsAttribute.CODECS_ATTRIBUTE, PrioritizedCodecs[].class);
      // An empty CMS array counts as absent, so the login configuration's cp, cp3G and cpWifi
      // lists are used instead.
      if (prioritizedCodecs == null || prioritizedCodecs.length == 0) {
        Log.d(TAG, "setting from CMMS failed, setting from attributes");
        codecEntries = originalCodecAdapter(LoginManager.getClrw().getCc());
      } else {
        codecEntries = prioritizedToEntry(prioritizedCodecs);
      }
      // Runs for both sources, so the local Codecs.json overlays matching entries whether they
      // came from CMS or from the login configuration.
      compareAndSet();
    }
    return codecEntries;
  }

  /**
   * Splits entries into Wi-Fi, 3G and everything else, each ordered by priority. Two entries with the
   * same priority and network collapse to the last one, as TreeMap keeps one value per key.
   */
  private static List<CodecEntry> prioritizedToEntry(PrioritizedCodecs[] prioritizedCodecs) {
    ArrayList<CodecEntry> codecEntriesList = new ArrayList<>();

    // Example: Wi-Fi entries with priorities 7, 3 and 9 come out as 3, 7, 9, renumbered 0, 1, 2.
    // The result holds all Wi-Fi entries, then the other networks, then 3G, and each group
    // restarts at 0. setPriority changes the entries from the input array, not copies.
    TreeMap<Integer, CodecEntry> wifiList = new TreeMap<>();
    TreeMap<Integer, CodecEntry> otherList = new TreeMap<>();
    TreeMap<Integer, CodecEntry> mobileList = new TreeMap<>();

    for (PrioritizedCodecs prioritizedCodec : prioritizedCodecs) {
      if (prioritizedCodec.getCodecEntry().getNetwork() == CodecEntry.NETWORK._WIFI)
        wifiList.put(prioritizedCodec.getPriority(), prioritizedCodec.getCodecEntry());
      else if (prioritizedCodec.getCodecEntry().getNetwork() == CodecEntry.NETWORK._3G)
        mobileList.put(prioritizedCodec.getPriority(), prioritizedCodec.getCodecEntry());
      else
        otherList.put(prioritizedCodec.getPriority(), prioritizedCodec.getCodecEntry());
    }

    // Reset the priority and add to the list
    int priority = 0;
    for (Map.Entry<Integer, CodecEntry> entry : wifiList.entrySet()) {
      CodecEntry codecEntry = entry.getValue();
      codecEntry.setPriority(priority);
      codecEntriesList.add(codecEntry);
      priority++;
    }

    priority = 0;
    for (Map.Entry<Integer, CodecEntry> entry : otherList.entrySet()) {
      CodecEntry codecEntry = entry.getValue();
      codecEntry.setPriority(priority);
      codecEntriesList.add(codecEntry);
      priority++;
    }

    priority = 0;
    for (Map.Entry<Integer, CodecEntry> entry : mobileList.entrySet()) {
      CodecEntry codecEntry = entry.getValue();
      codecEntry.setPriority(priority);
      codecEntriesList.add(codecEntry);
      priority++;
    }
    return codecEntriesList;
  }

  public static List<AudioConfiguration> getAudioConfiguration() {
    // A non-empty CMS array is copied entry by entry into new AudioConfiguration objects,
    // otherwise the list is rebuilt from individual CMS attributes; either way the result stays
    // cached.
    if (audioConfigurationList == null) {
      AudioConfiguration[] audioConfiguration = CmsAttributeWrapper.getInstance().getGson(CmsCmmsAttribute.AUDIO_CONFIGURATION, AudioConfiguration[].class);
      if (audioConfiguration == null || audioConfiguration.length == 0) {
        Log.d(TAG, "setting from CMMS failed, setting from attributes");
        audioConfigurationList = originalAudioConfigurationAdapter();
      } else {
        audioConfigurationList = new ArrayList<>();
        for (int i = 0; i < audioConfiguration.length; i++) {
          AudioConfiguration audioConfig =
              new AudioConfiguration(audioConfiguration[i].getKey(), audioConfiguration[i].getValue());
          audioConfigurationList.add(audioConfig);
        }
      }
    }
    return audioConfigurationList;
  }

  public static boolean getEnableAudioRecord() {
    boolean enableAudioRecord;
    try {
      // A missing key yields null, which Boolean.parseBoolean reads as false, as it does any value
      // other than "true" in any letter case.
      enableAudioRecord = Boolean.parseBoolean(getAudioConfigurationValue(AUDIO_RECORD));
    } catch (Exception e) {
      Log.d(TAG, "Enable audio record not set");
      enableAudioRecord = false;
    }
    return enableAudioRecord;
  }

  public static String getRecordLocations() {
    return getAudioConfigurationValue(RECORD_LOCATIONS);
  }

  public static boolean getEnableRemotePtime() {
    boolean enableRemotePtime;
    try {
      // Here too a missing key or any value other than "true" gives false; the true in the catch
      // applies only if the lookup throws.
      enableRemotePtime = Boolean.parseBoolean(getAudioConfigurationValue(ENABLE_REMOTE_PTIME));
    } catch (Exception e) {
      Log.d(TAG, "Enable remote ptime not set");
      enableRemotePtime = true;
    }
    return enableRemotePtime;
  }

  public static int getDefaultSDPPtime() {
    int defaultSdpPtime;
    try {
      // parseInt throws on a missing key (null) or a non-numeric value, so both give -1 for no
      // default ptime, while "20" gives 20.
      defaultSdpPtime = Integer.parseInt(getAudioConfigurationValue(DEFAULT_SDP_PTIME));
    } catch (Exception e) {
      Log.d(TAG, "Default SDP time not set");
      defaultSdpPtime = -1;
    }
    return defaultSdpPtime;
  }

  /**
   * Returns the value of the first entry whose key matches, so later duplicates are ignored. It
   * returns null when the key is null, the list is not loaded or no entry matches.
   */
  private static String getAudioConfigurationValue(String key) {
    String value = null;
    if (key == null || audioConfigurationList == null) {
      return value;
    }

    for (AudioConfiguration audioConfiguration : audioConfigurationList) {
      if (key.equals(audioConfiguration.getKey())) {
        value = audioConfiguration.getValue();
        break;
      }
    }
    return value;
  }

  /**
   * Replaces the cache outright, so getAudioConfiguration will not reload from CMS while this list
   * is non-null; passing null makes the next call rebuild it.
   */
  public static void setAudioConfiguration(List<AudioConfiguration> audioConfigurationList){
    CodecUtils.audioConfigurationList = audioConfigurationList;
  }

  public static List<AudioConfiguration> originalAudioConfigurationAdapter() {
    List<AudioConfiguration> audioConfigurationList = new ArrayList<>();
    // Reads codecEntries, so getPrioritizedCodecs must run first; the first entry with a positive
    // ptime, such as 20, supplies defaultSdpPtime as "20".
    if (CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.CMS_ENABLE_SDP_PTIME)) {
      for (CodecEntry codecEntry : codecEntries) {
        if (codecEntry.getPtime() > 0) {
          AudioConfiguration audioConfiguration = new AudioConfiguration(DEFAULT_SDP_PTIME, "" + codecEntry.getPtime());
          audioConfigurationList.add(audioConfiguration);
          break;
        }
      }
     }

    // enableRemotePtime is always written, while audioRecord is added only when enabled and
    // recordLocations only when non-empty, so their getters fall back in those cases.
    if (CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.CMS_ENABLE_REMOTE_PTIME)) {
      AudioConfiguration audioConfiguration = new AudioConfiguration(ENABLE_REMOTE_PTIME, "true");
      audioConfigurationList.add(audioConfiguration);
    } else {
      AudioConfiguration audioConfiguration = new AudioConfiguration(ENABLE_REMOTE_PTIME, "false");
      audioConfigurationList.add(audioConfiguration);
    }

    if (CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.AUDIO_RECORD_ENABLED)) {
      AudioConfiguration audioConfiguration = new AudioConfiguration(AUDIO_RECORD, "true");
      audioConfigurationList.add(audioConfiguration);
    }

    String recordLocations = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.AUDIO_RECORD_LOCATIONS);
    if (recordLocations != null && !recordLocations.equals("")) {
      AudioConfiguration audioConfiguration = new AudioConfiguration(RECORD_LOCATIONS, recordLocations);
      audioConfigurationList.add(audioConfiguration);
    }

    return audioConfigurationList;
  }

  /**
   * Concatenates global, then 3G, then Wi-Fi entries, unlike prioritizedToEntry which puts Wi-Fi
   * first; each group keeps its source order.
   */
  public static List<CodecEntry> originalCodecAdapter(BSimplifiedBasicClientConfiguration codecJson) {
    List<CodecEntry> adaptedCodecs = new ArrayList<>();

    CodecEntry[] codecListGlobal = originalCodecAdapterList(codecJson.getCp(), CodecEntry.NETWORK._GLOBAL);
    adaptedCodecs.addAll(Arrays.asList(codecListGlobal));

    CodecEntry[] codecList3G = originalCodecAdapterList(codecJson.getCp3G(), CodecEntry.NETWORK._3G);
    adaptedCodecs.addAll(Arrays.asList(codecList3G));

    CodecEntry[] codecListWifi = originalCodecAdapterList(codecJson.getCpWifi(), CodecEntry.NETWORK._WIFI);
    adaptedCodecs.addAll(Arrays.asList(codecListWifi));

    return adaptedCodecs;
  }

  /**
   * Array position becomes priority, so the first BCodec gets 0; an empty list gives an empty
   * array.
   */
  public static CodecEntry[] originalCodecAdapterList(List<BCodec> list, CodecEntry.NETWORK network) {
    CodecEntry[] codeEntryList = new CodecEntry[list.size()];
    for (int i = 0; i < list.size(); i++) {
      codeEntryList[i] = new CodecEntry();
      codeEntryList[i].setFromBCodec(list.get(i), network);
      codeEntryList[i].setPriority(i);
    }
    return codeEntryList;
  }

  /**
   * Reads the whole Codecs.json asset and parses it into the same ordered form. For each cached
   * entry, indexOf finds the first equal local entry through CodecEntry.equals, and setFromLocal
   * copies its settings; entries with no match stay unchanged.
   */
  private static void compareAndSet() {
    String jsonString = null;
    try {
      InputStream file = AndroidAdapter.getContext().getAssets().open("Codecs.json");
      int size = file.available();

      byte[] buffer = new byte[size];

      file.read(buffer);
      file.close();

      jsonString = new String(buffer, "UTF-8");
    } catch (IOException e) {
      e.printStackTrace();
    }
    PrioritizedCodecs[] prioritizedCodecs = new Gson().fromJson(jsonString, PrioritizedCodecs[].class);
    List<CodecEntry> localCodecEntriesList = prioritizedToEntry(prioritizedCodecs);

    int index;
    for (CodecEntry remoteCodecEntry : codecEntries) {
      index = localCodecEntriesList.indexOf(remoteCodecEntry);

      if (index != -1)
        remoteCodecEntry.setFromLocal(localCodecEntriesList.get(index));
    }
  }

  public static void setCodecsForStandAlone(int supportedAudioCodecs) {
    setCodecsForStandAlone(supportedAudioCodecs, false);
  }

  public static void setCodecsForStandAlone(int supportedAudioCodecs,
                                            boolean supportedCodecsOverridesCodecsFromCloudServer) {
    setCodecsForStandAlone(supportedAudioCodecs, supportedCodecsOverridesCodecsFromCloudServer, false);
  }

  public static void setCodecsForStandAlone(int supportedAudioCodecs, boolean supportedCodecsOverridesCodecsFromCloudServer, boolean advertiseSdpPtime) {
    Phone miniPhone = Phone.instance();
    // Runs only when the Phone has no audio codecs yet, so a later call leaves the existing lists
    // alone whatever its arguments.
    boolean isPriorityListReadyAlready = miniPhone.hasSupportedAudioCodecs();

    if (!isPriorityListReadyAlready) {
      miniPhone.clearSupportedAudioCodecs();
      miniPhone.clearSupportedDtmfCodecs();

      List<SupportedCodec> supportedCodecList = CodecUtils.parseSupportedCodecList(supportedAudioCodecs);
      int defaultSdpPtime = -1;
      for (SupportedCodec codec : supportedCodecList) {
        // Entries whose MIME name contains telephone-event go to the DTMF list; all others are
        // audio codecs, added in resource order.
        if (codec.getFullMimeName().contains("telephone-event")) {
          Log.d(TAG,"Adding supported DTMF codec: " + codec.toString());
          miniPhone.addSupportedDtmfCodec(codec);
        } else {
          Log.d(TAG,"Adding supported Audio codec: " + codec.toString());
          miniPhone.addSupportedAudioCodec(codec);
          // The default ptime comes from the first audio codec whose getPTime is not -1; later
          // codecs keep it, and DTMF entries are never considered.
          if (defaultSdpPtime == -1) {
            defaultSdpPtime = codec.getPTime();
          }
        }
      }
      if (advertiseSdpPtime && defaultSdpPtime != -1) {
        Log.d(TAG, "SDP default ptime is set to: " + defaultSdpPtime);
        miniPhone.setSupportedAudioPTime(defaultSdpPtime);
      }
    }
  }

  /**
   * Parses the codec configuration and produces the SupportedCodecs
   *
   * @param supportedAudioCodecs The string array resource holding the codec configuration lines.
   * @return The codec parsed
   */
  public static List<SupportedCodec> parseSupportedCodecList(int supportedAudioCodecs) {
    List<SupportedCodec> codecs = new ArrayList<>();

    String[] supportedMedia = AndroidAdapter.getContext().getResources().getStringArray(supportedAudioCodecs);
    for (String codecData : supportedMedia) {
      // Each line is comma-separated: MIME name, payload type, then optional ptime and fmtp; for
      // example "PCMU/8000, 0" gives payload type 0 and no ptime.
      String[] codecSplit = codecData.split(",");
      if (codecSplit.length > 1) {
        String codecType = codecSplit[0].trim();
        // A non-numeric payload type makes parseInt throw, which leaves this method and stops the
        // whole parse.
        int codecPt = Integer.parseInt(codecSplit[1].trim());
        SupportedCodec codec = new SupportedCodec(codecType, codecPt);
        // Only exactly four fields set ptime and fmtp, so a three-field line ignores its third
        // value. An fmtp containing commas splits into more fields, and then both the fmtp and the
        // ptime are dropped.
        if (codecSplit.length == 4) {
          int ptime = Integer.parseInt(codecSplit[2].trim());          
          String fmtp = codecSplit[3].trim();

          codec.setPTime(ptime);
          // The literal text "null" marks a line that has a ptime but no fmtp.
          if (!fmtp.equals("null")) {
            codec.setFmtp(fmtp);
          }
        }
        codecs.add(codec);
      } else {
        Log.w(TAG,"Skipped invalid codec configuration line: " + codecData);
      }
    }
    return codecs;
  }
  
  /**
   * Parses the video codec configuration and produces the VideoCodecs
   *
   * @param supportedVideoCodecs The string array resource holding the codec configuration lines.
   * @return The codec parsed
   */
  public static List<VideoCodec> parseSupportedVideoCodecList(int supportedVideoCodecs) {
    List<VideoCodec> codecs = new ArrayList<>();

    String[] supportedMedia = AndroidAdapter.getContext().getResources().getStringArray(supportedVideoCodecs);
    for (String codecData : supportedMedia) {
      String[] codecSplit = codecData.split(",");
      if (codecSplit.length > 1) {
        String codecType = codecSplit[0].trim();
        // Only the text before the first slash is kept, and it must equal a CODEC_MIME constant
        // name exactly, or valueOf throws IllegalArgumentException. Every codec gets MEDIUM
        // resolution, and fields after the payload type are ignored.
        codecType = codecType.split("/")[0].trim();
        int codecPt = Integer.parseInt(codecSplit[1].trim());
        VideoCodec codec = new VideoCodec(VideoCodec.CODEC_MIME.valueOf(codecType), VideoCodec.CODEC_RESOLUTION.MEDIUM);
        codec.setVideoPt(codecPt);
       
        codecs.add(codec);
      } else {
        Log.w(TAG,"Skipped invalid codec configuration line: " + codecData);
      }
    }
    return codecs;
  }
}
