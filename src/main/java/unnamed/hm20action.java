/*
 * Holds the interactive layer of a media player. consumeFrame parses range-table and action-table
 * frames into parallel Vectors. handleMediaEvent matches pointer, view-change and load events
 * against the ranges active at a position and track, and returns the action indices to run.
 * handleAction carries out one action by opening a URL, playing embedded audio or sending a
 * tracking request. Ranges are stored in arrival order and actions reach them through
 * VrangeCrossIndex, so a range table must be consumed before the actions that point to it.
 */
package unnamed;

import java.awt.Polygon;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import sun.audio.AudioDataStream;
import sun.audio.AudioPlayer;
import sun.audio.AudioStream;
import sun.audio.ContinuousAudioDataStream;

public class hm20action extends hm20player {

  /**
   * Set by endOfData; once true, consumeFrame returns 0 without reading any frame.
   */
  public boolean bEndOfData;

  public boolean bAnimLoaded; // true after first time MRF found
  public boolean bMouseDef;   // true after mouse gets in
  public boolean bViewDef;

  /**
   * Position, node count and node Vectors of the last view-change event (101), compared with the
   * next one to detect enter, inside, exit and outside transitions.
   */
  public int prevPos;
  public int prevNN;
  public Vector prevXV;
  public Vector prevYV;
  /**
   * Pointer location from the last mouse event; bWasInside in handleMediaEvent tests it against
   * each range, and it starts at 0,0.
   */
  public int prevMouseX;
  public int prevMouseY;

  /**
   * Number of action entries parsed so far, which is also the index the next action gets in every
   * per-action Vector.
   */
  public int actionTableLength;
  /**
   * Number of range entries parsed so far; each entry appended one element to every per-range
   * Vector, so an index below this is valid in all of them.
   */
  public int rangeTableLength;

  /**
   * Looping clips started for ranges of type 3 and type 4; they survive position changes and are
   * ended only by a mouse-leave event or stop.
   */
  public Object auClipStopDontCare;
  public Object auClipStopEntire;

  /**
   * Per-range Vectors, one element per range entry in arrival order: the range id read from the
   * stream, shape, track, temporal window, and below the node count and the X and Y node lists.
   */
  public Vector VrangeIndex = new Vector();
  public Vector VrangeType = new Vector();
  public Vector VtrackID = new Vector();
  public Vector VtemporalLow = new Vector();
  public Vector VtemporalHigh = new Vector();
  /**
   * Per-action Vectors, one element per action entry: type, subtype, trigger and payload bytes,
   * and below the payload length, the range position (or -1), the parent action position (or -1)
   * and the value children use to find this action (or -1).
   */
  public Vector VactionType = new Vector();
  public Vector VactionSubType = new Vector();
  public Vector VactionTrigger = new Vector();
  public Vector VactionData = new Vector();
  public Vector VnumNodes = new Vector();
  /**
   * Looping clips tied to ordinary ranges; stopAudioClips ends and clears all of them whenever the
   * position changes or the pointer crosses out of a range.
   */
  public Vector vAuClipStop = new Vector();
  public Vector Vx = new Vector();
  public Vector Vy = new Vector();
  public Vector VactionDataLength = new Vector();
  public Vector VrangeCrossIndex = new Vector();
  public Vector VparentActionIndex = new Vector();
  public Vector VactionIndexValue = new Vector();

  public hm20action() {

  }

  /**
   * Plays an in-memory clip through the shared AudioPlayer and returns the stream only when it
   * loops, so the caller keeps a handle just for clips that must be stopped later; one-shot clips
   * and unreadable data give null.
   */
  private final Object startAudioClip(byte audioMode, byte byAuClipData[]) {
    ContinuousAudioDataStream AudioLoop = null;

    try {
      // Modes above 1 become -1; for example 3 loops, while 1 or 0 plays once.
      byte byAuMode = (audioMode <= 1) ? audioMode : (byte)-1;
      AudioStream AudioData = new AudioStream(new ByteArrayInputStream(byAuClipData));
      if (byAuMode != -1) {
        AudioPlayer its = AudioPlayer.player;
        its.start(new AudioDataStream(AudioData.getData()));
        return null;
      }
      // Mode -1 wraps the decoded data in a stream that restarts at its end.
      AudioLoop = new ContinuousAudioDataStream(AudioData.getData());
    } catch (Exception e) {
      return null;
    }

    AudioPlayer its = AudioPlayer.player;
    // The looping stream is returned even if starting it fails, so the caller still files it for
    // stopping.
    try {
      its.start(AudioLoop);
    } catch (Exception e) {
      return AudioLoop;
    }
    return AudioLoop;
  }

  /**
   * Stops the given clip if any, then every clip in vAuClipStop, and empties that list so each is
   * stopped once; the two range-bound clips are stopped only when passed in.
   */
  private final void stopAudioClips(Object clip) {
    if (clip != null)
      AudioPlayer.player.stop((ContinuousAudioDataStream)clip);
    if (vAuClipStop == null || vAuClipStop.isEmpty())
      return;
    Enumeration e = vAuClipStop.elements();
    while (e.hasMoreElements())
      AudioPlayer.player.stop((ContinuousAudioDataStream)e.nextElement());
    vAuClipStop.removeAllElements();
  }

  /**
   * Builds a tracking URL from applet parameters and hands it to masterObject.sendTracking. Each
   * record is a type byte, a flags byte, and, when flag bit 1 is set, a length short followed,
   * when bit 2 is also set, by that many bytes of zero-terminated text. Any read or lookup failure
   * returns without sending.
   */
  private void readTrackingParams(DataInputStream dis) {

    short sNumParameters;
    byte byParameterType;
    byte byFlags;

    try {
      sNumParameters = dis.readShort();
      String sURL = null;
      String sParam = null;
      int iLength;

      for (short sParamIndex = 0; sParamIndex < sNumParameters; sParamIndex++) {

        byParameterType = dis.readByte();
        byFlags = dis.readByte();

        if ((byFlags & 1) != 0) {  // if 0, no further data -> defaults
          iLength = dis.readShort();
          if ((byFlags & 2) != 0) { // if 0, no string -> defaults
            // iLength includes terminating 0['s]
            byte by[] = new byte[iLength];
            dis.readFully(by);
            // The length counts the terminator, so 5 gives a four-character string; when the flags
            // carry no string, sParam keeps the previous record's value.
            sParam = new String(by, 0, 0, iLength - 1);
          }
        }

        String sPrefix;
        switch (byParameterType) { // param type
        // Type 0 names the applet parameter holding the base URL; if that parameter is absent
        // nothing is sent.
        case 0:
          sURL = masterObject.mainApplet.getParameter(sParam);
          if (sURL == null)
            return;
          sPrefix = null;
          break;
        case 2:       // MVR Target Frame Parameter
          sPrefix = "TARGETMVR";
          break;
        case 3:
          sPrefix = "TARGETURL";
          break;
        default:
          sPrefix = null;
          break;
        }
        // Other types append "&", the value of the applet parameter named by the prefix, "=" and
        // sParam; prefix value t and sParam abc add &t=abc. A missing prefix parameter adds
        // nothing.
        if (byParameterType != 0) {
          String sPrefixParam = masterObject.mainApplet.getParameter(sPrefix);
          // Assure the prefix is available before appending the param
          if (sPrefixParam != null) {
            sURL = sURL.concat(new StringBuffer("&").append(sPrefixParam)
                .append("=").append(sParam).toString());
          }
        }
      }
      // Sent once, after all records have been applied.
      masterObject.sendTracking(sURL);

      return;
    } catch (Exception e2) {
      return;
    }
  }

  /**
   * True when every node of range index lies inside the polygon formed by the first n entries of X
   * and Y; a range with no nodes gives true.
   */
  public boolean allNodesInside(int n, Vector X, Vector Y, int index) {
    boolean bFound = true;
    Vector xv = (Vector)Vx.elementAt(index);
    Vector yv = (Vector)Vy.elementAt(index);
    int numNodes = ((Integer)VnumNodes.elementAt(index)).intValue();

    for (int i = 0; i < numNodes; i++) {
      if (!isPointInPolygon(((Integer)xv.elementAt(i)).intValue(),
          ((Integer)yv.elementAt(i)).intValue(), n, X, Y))
        return (false);
    }

    return bFound;

  }

  // true only if the range lies partly inside and partly outside the polygon
  public boolean someNodesInside(int n, Vector X, Vector Y, int index) {
    boolean bFound = false;
    int iValue = 0;
    Vector xv = (Vector)Vx.elementAt(index);
    Vector yv = (Vector)Vy.elementAt(index);
    int numNodes = ((Integer)VnumNodes.elementAt(index)).intValue();

    for (int i = 0; i < numNodes; i++) {
      if (!isPointInPolygon(((Integer)xv.elementAt(i)).intValue(),
          ((Integer)yv.elementAt(i)).intValue(), n, X, Y))
        iValue++;
    }

    // iValue counts range nodes outside the polygon; with 4 nodes, 0 or 4 outside gives false and
    // 1 to 3 gives true.
    if (iValue == 0)
      bFound = false;
    else if (iValue == numNodes)
      bFound = false;
    else
      bFound = true;

    return bFound;
  }


  /**
   * Copies the first nn coordinates into arrays and tests the point with java.awt.Polygon; nn must
   * not exceed either Vector's size or elementAt throws.
   */
  public boolean isPointInPolygon(int mouseX, int mouseY, int nn, Vector X, Vector Y) {
    int xValues[] = new int[nn];
    int yValues[] = new int[nn];

    for (int i = 0; i < nn; i++) {
      xValues[i] = ((Integer)X.elementAt(i)).intValue();
      yValues[i] = ((Integer)Y.elementAt(i)).intValue();
    }

    Polygon poly = new Polygon(xValues, yValues, nn);
    return (poly.inside(mouseX, mouseY));
  }

  /**
   * index is a range position, not an action position; callers pass one taken from
   * VrangeCrossIndex or the active-range list.
   */
  public boolean isPointInActionPolygon(int mouseX, int mouseY, int index) {
    int nn = ((Integer)VnumNodes.elementAt(index)).intValue();
    Vector X = (Vector)Vx.elementAt(index);
    Vector Y = (Vector)Vy.elementAt(index);
    return (isPointInPolygon(mouseX, mouseY, nn, X, Y));
  }

  /**
   * Parses one frame: type 4 is a range table, type 3 an action table, and anything else is
   * skipped by iBoxSize bytes. Returns iBoxSize on success and -1 when the stream fails, leaving
   * entries already appended in place.
   */
  @Override
  public int consumeFrame(byte byTrackID, int iTime, byte byFrameType,
                short sNumEntries, int iBoxSize, int iOffset, DataInputStream dis) {

    if (bEndOfData)
      return 0; // dont read frames that come in after EndDataStream

    byte cType = byFrameType;

    // Each range entry holds a shape byte, a node-pair count byte, an unused short, the range id
    // int, then one record per node pair.
    if (cType == 4) { // range table
      int iTL;
      int iTH;
      byte byRangeShape;
      int iNumNodePairs;

      iTL = -999999;
      iTH = 999999;

      for (int iRangeIndex = 0; iRangeIndex < sNumEntries; iRangeIndex++) {
        // Reset per entry so a range with no temporal record is active at every position.
        iTL = -999999;
        iTH = 999999;
        try {
          byRangeShape = dis.readByte();
          VrangeType.addElement(new Integer(byRangeShape));
          iNumNodePairs = dis.readByte();
          // Rectangle shapes always get four corner nodes; shape 5 gets two nodes per pair, so 3
          // pairs give 6.
          int iNumNodes = 4;
          if (byRangeShape == 5)   // Closed curve, # node pairs lead to odd tot.
            iNumNodes = iNumNodePairs * 2;
          VnumNodes.addElement(new Integer(iNumNodes));

          dis.readUnsignedShort(); // unused

          VtrackID.addElement(new Integer(byTrackID));
          int TRangeIndex = dis.readInt();
          VrangeIndex.addElement(new Integer(TRangeIndex));

          Vector VX = new Vector();
          Vector VY = new Vector();

          for (int i = 0; i < iNumNodePairs; i++) {
            // Each pair record starts with a short whose low bit marks a spatial pair.
            byte byAnimPair = (byte)((1 & dis.readShort())==0 ? 0 : 1);

            // Reads a temporal record of two ints for shape 2 at pair 0, or for any other shape
            // whose low bit is clear; otherwise reads four coordinate shorts, so a shape-2 range
            // has its time window first and its rectangle after.
            if (!((byAnimPair == 0 && byRangeShape != 2) ||
                (byRangeShape != 5 && byRangeShape == 2 && i == 0))) {
              int X1 = dis.readShort();
              int Y1 = dis.readShort();
              int X2 = dis.readShort();
              int Y2 = dis.readShort();
              int x1;
              int y1;
              int x2;
              int y2;
              // Shapes 3 and 4 ignore the coordinates read and cover the whole plane with a
              // ±999999 box.
              if ((byRangeShape == 3) || (byRangeShape == 4)) {
                x1 = -999999;
                y1 = -999999;
                x2 = 999999;
                y2 = 999999;
              } else {
                x1 = X1;
                y1 = Y1;
                x2 = X2;
                y2 = Y2;
              }
              // Corners go in the order (x1,y1), (x2,y1), (x2,y2), (x1,y2) so the four nodes trace
              // the outline.
              if ((byRangeShape == 2) || // rect
                  (byRangeShape == 3) ||
                  (byRangeShape == 4)) {
                VX.addElement(new Integer(x1));
                VY.addElement(new Integer(y1));
                VX.addElement(new Integer(x2));
                VY.addElement(new Integer(y1));
                VX.addElement(new Integer(x2));
                VY.addElement(new Integer(y2));
                VX.addElement(new Integer(x1));
                VY.addElement(new Integer(y2));
              }
              // A closed curve takes both points of the pair as nodes, in order.
              if (byRangeShape == 5 ) {
                VX.addElement(new Integer(x1));
                VX.addElement(new Integer(x2));
                VY.addElement(new Integer(y1));
                VY.addElement(new Integer(y2));
              }
            } else {
              iTL = dis.readInt();
              iTH = dis.readInt();
              // Shapes 3 and 4 are also unbounded in time.
              if ((byRangeShape == 3) || (byRangeShape == 4)) {
                iTL = -999999;
                iTH = 999999;
              }
            }
          }
          // One element per entry in each of these Vectors keeps them index-aligned with
          // rangeTableLength.
          Vx.addElement(VX);
          Vy.addElement(VY);
          VtemporalLow.addElement(new Integer(iTL));
          VtemporalHigh.addElement(new Integer(iTH));
          rangeTableLength++;
        } catch (Exception e) {
          return -1;
        }
      }
      return iBoxSize;
    }

    // Each action entry holds type, subtype, trigger and flags bytes, a total-length short and the
    // id of the range it refers to, followed by optional data.
    if (cType == 3) { // action table
      try {
        byte byType;
        byte byTrigger;
        byte byFlags;
        int iDataLength;
        int iTrackRefNum;

        for (int iActionIndex = 0; iActionIndex < sNumEntries; iActionIndex++) {
          byType = dis.readByte();

          VactionType.addElement(new Integer(byType));

          byType = dis.readByte();
          VactionSubType.addElement(new Integer(byType));

          byTrigger = dis.readByte();
          VactionTrigger.addElement(new Integer(byTrigger));

          byFlags = dis.readByte();

          // iDataLength counts the whole entry, including the 10 bytes of this header.
          iDataLength = 0xFFFF & dis.readUnsignedShort();

          iTrackRefNum = dis.readInt();

          int iRangeIndex;
          // Searches from the newest range backwards, so with duplicate ids the latest range wins;
          // -1 means no consumed range has this id.
          iRangeIndex = rangeTableLength - 1;
          while ((iRangeIndex > -1) &&
              (((Integer)VrangeIndex.elementAt(iRangeIndex)).intValue() != iTrackRefNum))
            iRangeIndex--;
          VrangeCrossIndex.addElement(new Integer(iRangeIndex));

          // Entries of 10 bytes or fewer are header only and get placeholder data and no parent
          // links.
          if (iDataLength > 10) {
            byte byActionIndex = (byte)(byFlags & 16);
            if (byActionIndex == 0) {
              // A short, then the payload: with flag 8 its length is the total minus 16 (10
              // header, 2 short, 4 trailing index), otherwise minus 12; a 40-byte entry with flag
              // 8 has 24 payload bytes.
              dis.readShort();
              if ((byFlags & 8) != 0) { // if this flag is set, then we have an extra index value
                iDataLength -= 16;
              } else {
                iDataLength -= 12;
              }
              VactionDataLength.addElement(new Integer(iDataLength));
              byte byData[];
              byData = new byte[iDataLength];
              dis.readFully(byData);
              VactionData.addElement(byData);
            } else {
              VactionDataLength.addElement(new Integer(0));
              VactionData.addElement(new byte[1]);
            }
            // The trailing int is the shared index value: an action without flag 16 records it so
            // later children can find it, and a child with flag 16 looks it up to get its parent
            // position.
            if ((byFlags & 8) != 0) { // parent action flag is set, extract & store for later
              int iVal = dis.readInt();
              if (byActionIndex != 0) {
                VactionIndexValue.addElement(new Integer(-1));
                // Only actions already consumed are searched, so a parent must come before its
                // children.
                for (int i = 0; i < actionTableLength; i++) {
                  int iValue = ((Integer)VactionIndexValue.elementAt(i)).intValue();
                  if (iValue == iVal) { // get index of parent
                    VparentActionIndex.addElement(new Integer(i)); // set index of parent
                    break;
                  }
                }
              } else {
                VactionIndexValue.addElement(new Integer(iVal));
                VparentActionIndex.addElement(new Integer(-1));
              }
            } else { // a non-indexed action, so defaults to -1
              VactionIndexValue.addElement(new Integer(-1));
              VparentActionIndex.addElement(new Integer(-1));
            }
          } else {
            VactionDataLength.addElement(new Integer(0));
            VactionData.addElement(new byte[1]);
            VactionIndexValue.addElement(new Integer(-1));
            VparentActionIndex.addElement(new Integer(-1));
          }

          // Once the animation has loaded, a trigger-21 action runs as soon as it is parsed, at
          // the position it was just given; before that, handleMediaEvent fires it on the load
          // event.
          if (bAnimLoaded && (byTrigger == 21))  // mrf found and trig is MRF
            handleAction(actionTableLength); // do it right away
          actionTableLength++;
        }
        return iBoxSize;
      } catch (Exception e) {
        return -1;
      }
    }

    // Unknown frame types are skipped whole.
    try {
      dis.skipBytes(iBoxSize);
    } catch (Exception e) {
      return -1;
    }
    return iBoxSize; // skip
  }

  /**
   * Carries out one action and always returns 1; read errors and bad URLs are swallowed by the
   * outer catch, so a failing action does nothing.
   */
  @Override
  public int handleAction(int anActionTableIndex) {

    int iActionIndex = anActionTableIndex;

    // if parent index is defined, set it to parent
    if (((Integer)VparentActionIndex.elementAt(iActionIndex)).intValue() != -1) {
      iActionIndex = ((Integer)VparentActionIndex.elementAt(iActionIndex)).intValue();
    }
    byte byActionData[] = (byte[])VactionData.elementAt(iActionIndex);

    int iActionDataLength;
    short sFlags;
    byte byAuMode;
    short sNameLength;
    DataInputStream disH = new DataInputStream(new ByteArrayInputStream(byActionData));
    String sURL = null;
    String sTarget = null;
    URL target = null;
    int iActionSubType;
    int iTargetLength;

    try {
      byte cType = ((Integer)VactionType.elementAt(iActionIndex)).byteValue();

      switch (cType) {
      case 0: // URL Object
        sURL = "";
        iActionDataLength = ((Integer)VactionDataLength.elementAt(iActionIndex)).intValue();
        iActionSubType = ((Integer)VactionSubType.elementAt(iActionIndex)).intValue();
        iTargetLength = 0;
        // A subtype-2 payload begins with a target-frame name: a length short that counts the
        // terminator, then the bytes; iTargetLength adds the 2 bytes of the short.
        if (iActionSubType == 2) { // target Frame
          sNameLength = disH.readShort();  // len includes term 0
          byte by[] = new byte[sNameLength];
          disH.readFully(by);
          sTarget = new String(by, 0, 0, sNameLength - 1);
          iTargetLength = sNameLength + 2;
        }
        {
          // The rest of the payload is the zero-terminated URL; with a 30-byte payload and a name
          // length of 6, the name has 5 characters, iTargetLength is 8 and the URL has 21.
          byte by2[] = new byte[iActionDataLength - iTargetLength];
          disH.readFully(by2);
          sURL = new String(by2, 0, 0, by2.length - 1);
        }

        if (sURL.length() == 0)
          break;

        // An absolute URL is used as is; otherwise mvrPrefix plus the text is resolved against
        // mvrURL.
        try {
          target = new URL(sURL);
        }
        catch(MalformedURLException excptn)
        {
          target = new URL(masterObject.mvrURL, masterObject.mvrPrefix.concat(sURL));
        }
        // For a target-frame action with t2str set, the URL text is rebuilt: t2mode 'p' prepends
        // t2str, 'a' appends it, any other mode uses t2str alone.
        if (iActionSubType == 2 && masterObject.t2str != null) {
          switch (masterObject.t2mode) {
            case 'p':        // prepend default url, if provided
              sURL = new String(masterObject.t2str).concat(sURL);
              break;
            case 'a':        // append default url, if provided
              sURL = sURL.concat(masterObject.t2str);
              break;
            default:   // use default url only
              sURL = new String(masterObject.t2str);
              break;
          }
          if (sURL.lastIndexOf("http://") == -1)
            sURL = new String("http://").concat(sURL);
          try
          {
            target = new URL(sURL);
          } catch(MalformedURLException excptn) { }
          // The configured frame replaces the one from the data.
          sTarget = masterObject.t2target;
        }
        masterObject.openUrl(iActionSubType, target, sTarget);
        break;

      case 7: // Audio Stream
        // Audio payload: a flags byte, an optional length-prefixed block (flag 8), a mode byte, a
        // skipped short, then a length and the clip bytes.
        sFlags = disH.readByte();
        if ((sFlags & 8) != 0) { // if this flag is set, skip a length-prefixed block
          short sMrfUrlLength = disH.readShort();
          disH.skipBytes(sMrfUrlLength);
        }
        byAuMode = disH.readByte();
        disH.readShort();
        byte by[];
        by = new byte[disH.readUnsignedShort()];
        disH.readFully(by);
        // The final mode depends only on the two low flag bits: both clear plays once, either set
        // loops.
        if ((sFlags & 1) == 0)
          byAuMode = 1; // play once;
        if ((sFlags & 3) != 0)
          byAuMode = -1; // play continuously
        if (iActionIndex != -1) {
          Object AudioClip = startAudioClip(byAuMode, by);
          // Only looping clips come back non-null. A clip on a range of type 3 or 4 goes into its
          // own slot so it outlives position changes; all others go into vAuClipStop, and an
          // action with no range counts as type -1.
          if (AudioClip != null) {
            int cri = ((Integer)VrangeCrossIndex.elementAt(iActionIndex)).intValue();
            int iRangeType = (cri != -1) ? ((Integer)VrangeType.elementAt(cri)).intValue() : -1;
            if (iRangeType == 3)
              auClipStopEntire = AudioClip;
            else if (iRangeType == 4)
              auClipStopDontCare = AudioClip;
            else
              vAuClipStop.addElement(AudioClip);
          }
        }
        break;

      case 8: // Tracking Action
        // Tracking runs only when masterObject allows it.
        if (masterObject.giAllowTracking) {
          readTrackingParams(disH);
        }
        break;
      }

    } catch (Exception e) { } //ignore

    return 1;
  }

  /**
   * Drops all tables for garbage collection; afterwards any method that reads them fails on a null
   * Vector.
   */
  @Override
  public void destroy() {
    VrangeIndex = null;
    VrangeType = null;
    VtrackID = null;
    VtemporalLow = null;
    VtemporalHigh = null;
    VactionType = null;
    VactionSubType = null;
    VactionTrigger = null;
    VactionData = null;
    VnumNodes = null;
    Vx = null;
    Vy = null;
    VactionDataLength = null;
    VrangeCrossIndex = null;
    VparentActionIndex = null;
    VactionIndexValue = null;
    System.gc();
  }

  @Override
  public boolean endOfData(byte byTrackID) {

    bEndOfData = true;

    return true;
  }

  @Override
  public int getActionDataLength(int anActionTableIndex) {
    return ((Integer)VactionDataLength.elementAt(anActionTableIndex)).intValue();
  }

  @Override
  public int getActionSubType(int anActionTableIndex) {
    return ((Integer)VactionSubType.elementAt(anActionTableIndex)).intValue();
  }

  @Override
  public int getActionType(int anActionTableIndex) {
    return ((Integer)VactionType.elementAt(anActionTableIndex)).intValue();
  }

  /**
   * Maps the action to its range through VrangeCrossIndex; an action with no range (-1) makes
   * elementAt throw.
   */
  @Override
  public int getSpatialNumNodes(int anActionTableIndex) {
    return ((Integer)VnumNodes.elementAt(
          ((Integer)VrangeCrossIndex.elementAt(anActionTableIndex)).intValue())).intValue();
  }

  /**
   * Axis 0 gives the range's stored X node Vector and axis 1 its Y Vector; other axes give null.
   */
  @Override
  public Vector getSpatialVector(int anActionTableIndex, int anAxisIndex) {
    Vector VcoordVector = null;
    switch (anAxisIndex) {
    case 0:
      VcoordVector = Vx;
      break;
    case 1:
      VcoordVector = Vy;
      break;
    default:
      return (null);
    }

    return ((Vector)(VcoordVector.elementAt(
          ((Integer)VrangeCrossIndex.elementAt(anActionTableIndex)).intValue())));
  }

  /**
   * Returns the action positions whose triggers fire for this event. It collects the ranges active
   * now, tests each action of each such range against the event type, the current point or view
   * and the saved previous state, then updates bMouseDef and the saved state. VXLoc and VYLoc hold
   * the pointer in element 0 for mouse events and a polygon of iNumNodes nodes for event 101.
   */
  @Override
  public Vector handleMediaEvent(hm20player thePlayer, byte byTrackRefNum,
      byte byEvent, int iPosition, int iNumNodes, Vector VXLoc, Vector VYLoc) {
    boolean bHandledAction = false;
    boolean bMouseChanged = false;

    // A new position ends the clips in vAuClipStop; clips of range types 3 and 4 keep playing.
    if (iPosition != prevPos)
      stopAudioClips(null);
    Vector VrulesToDo = new Vector();
    Vector VrangesHere = new Vector();
    int rcri = 0;

    // With no ranges nothing else happens, not even saving the view or mouse state.
    if (rangeTableLength == 0)
      return (VrulesToDo);

    // Other ranges are active when they belong to this track and iPosition lies in their inclusive
    // temporal window.
    for (int i = 0; i < rangeTableLength; i++) {
// ranges of type 4 always match
      if (((Integer)VrangeType.elementAt(i)).intValue() == 4) {
        VrangesHere.addElement(new Integer(i));
        rcri++;
      } else if ((((Integer)VtemporalLow.elementAt(i)).intValue() <= iPosition) &&
                 (((Integer)VtemporalHigh.elementAt(i)).intValue() >= iPosition) &&
                 (((Integer)VtrackID.elementAt(i)).intValue() == byTrackRefNum)) {
        VrangesHere.addElement(new Integer(i));
        rcri++;
      }
    }

    // The load event marks the animation loaded even when no range or action matches, so later
    // trigger-21 actions run at parse time.
    if (byEvent == 21) // 0x15, Animation Loaded
      bAnimLoaded = true;

    if (rcri != 0 && actionTableLength != 0) {
      for (int i = 0; i < rcri; i++) {
        int rcrv = ((Integer)VrangesHere.elementAt(i)).intValue();
        for (int j = 0; j < actionTableLength; j++) {
          if (rcrv == ((Integer)VrangeCrossIndex.elementAt(j)).intValue()) {
            int cT = ((Integer)VactionTrigger.elementAt(j)).intValue();
            boolean bInside = false;
            boolean bWasInside = false;

            // bInside uses element 0 of the current location, while bWasInside uses the saved
            // mouse position.
            if (VXLoc != null && VYLoc != null) {
              bInside = isPointInActionPolygon(((Integer)VXLoc.elementAt(0)).intValue(),
                                            ((Integer)VYLoc.elementAt(0)).intValue(), rcrv);
            }
            bWasInside = isPointInActionPolygon(prevMouseX, prevMouseY, rcrv);

            switch (byEvent) {
              case 0:
              case 0x09:
              case 0x0a:
                // Triggers 0, 9 and 10 fire for events 0, 9 and 10 only once the pointer is
                // defined and while it is inside.
                if (cT == 0x09 || cT == 0x0a || cT == 0) {
                  if (bMouseDef && bInside) {
                    VrulesToDo.addElement(new Integer(j));
                  }
                }
                break;
              case 4: // mouse down
                // Mouse down fires triggers 4, 6 and 11 when pressed inside the range and needs no
                // prior bMouseDef.
                if ((cT == 0x0b) || (cT == 4) || (cT == 6)) {
                  if (bInside) {
                    VrulesToDo.addElement(new Integer(j));
                  }
                }
                break;
              case 5: // mouse leave
                // Triggers 5 and 7 fire when the pointer is defined and its last recorded position
                // was inside the range.
                if ((cT == 5) || (cT == 7)) {
                  if (bMouseDef && bWasInside) {
                    VrulesToDo.addElement(new Integer(j));
                  }
                }
                break;
              case 20: // 0x14
              case 21: // 0x15, Animation Loaded
                bAnimLoaded = true;
// if no action rules, above will simply set mrf loaded true
                if ((cT == 20) || (cT == 21)) {
                  VrulesToDo.addElement(new Integer(j));
                }
                break;
              case 100: // mouse move, always passed
                // Moves are evaluated only once bMouseDef is set: trigger 6 on crossing into the
                // range, trigger 7 on crossing out, and crossing out also ends the clips in
                // vAuClipStop.
                if (bMouseDef) {
                  if ((cT == 6) && (bInside) && (!bWasInside)) { // pointer moved into the range
                    VrulesToDo.addElement(new Integer(j));
                  }
                  if (bWasInside) { // pointer was here before
                    if (!bInside) {
                      if (cT == 7) { // pointer left the range
                        VrulesToDo.addElement(new Integer(j));
                      }
                      stopAudioClips(null);
                    }
                  }
                }
                // Trigger 11 fires on every move inside, even before the pointer is defined, and
                // sets bHandledAction so the pointer becomes defined below.
                if ((cT == 11) && (bInside)) {
                  VrulesToDo.addElement(new Integer(j));
                  bHandledAction = true;
                }
                break;
              case 101: // view change, always passed
                // Same position: the new view is compared with the saved one so each trigger fires
                // only on a change; trigger 2 fires when all range nodes are inside now but were
                // not in the previous view.
                if (iPosition == prevPos) {
                  if (cT == 8) { // enter
                    if (someNodesInside(iNumNodes, VXLoc, VYLoc, rcrv) &&
                        !someNodesInside(prevNN, prevXV, prevYV, rcrv))
                      VrulesToDo.addElement(new Integer(j));
                  }
                  if (cT == 2) { // inside
                    if (allNodesInside(iNumNodes, VXLoc, VYLoc, rcrv) &&
                        !allNodesInside(prevNN, prevXV, prevYV, rcrv))
                      VrulesToDo.addElement(new Integer(j));
                  }
                  if (cT == 1) { // exit
                    if (!someNodesInside(iNumNodes, VXLoc, VYLoc, rcrv) &&
                        someNodesInside(prevNN, prevXV, prevYV, rcrv))
                      VrulesToDo.addElement(new Integer(j));
                  }
                  if (cT == 3) { // outside
                    if (!allNodesInside(iNumNodes, VXLoc, VYLoc, rcrv) &&
                        allNodesInside(prevNN, prevXV, prevYV, rcrv))
                      VrulesToDo.addElement(new Integer(j));
                  }
                } else { // iPosition changed, compare only against the current view
                  // After a position change there is no comparable previous view, so enter and
                  // inside fire whenever they hold, and trigger 6 fires if the pointer is defined
                  // and was last inside.
                  if (cT == 8) { // enter
                    if (someNodesInside(iNumNodes, VXLoc, VYLoc, rcrv)) {
                      VrulesToDo.addElement(new Integer(j));
                    }
                  }
                  if (cT == 2) { // inside
                    if (allNodesInside(iNumNodes, VXLoc, VYLoc, rcrv)) {
                      VrulesToDo.addElement(new Integer(j));
                    }
                  }
                  if (cT == 6) {
                    if (bMouseDef && bWasInside) {
                      VrulesToDo.addElement(new Integer(j));
                    }
                  }
                }
                // Trigger 11 fires on any view change while the last pointer position is inside
                // the range.
                if ((cT == 0x0b) && (bWasInside)) {
                  VrulesToDo.addElement(new Integer(j));
                }
                break;
            } // switch
          } // if
        } // for
      } // for
    } // if

    // State updates come after matching, so the tests above saw the previous bMouseDef and mouse
    // position.
    switch (byEvent) {
      case 0:
      case 0x09:
      case 0x0a:
      case 100: // 0x64, mouse move
        // These events define the pointer only when a trigger-11 action fired; otherwise bMouseDef
        // stays as it was.
        if (bHandledAction)
          bMouseDef = true;
        bMouseChanged = true;
        break;
      case 4: // mouse down
        bMouseDef = true;
        bMouseChanged = true;
        break;
      case 0x05: // mouse leave
        // Leaving undefines the pointer and stops every looping clip, including the range-bound
        // ones.
        bMouseDef = false;
        stopAudioClips(auClipStopEntire);
        stopAudioClips(auClipStopDontCare);
        break;
      case 101:  // view change 0x65, save for next time
        // Saved as the previous view for the next event 101.
        prevPos = iPosition;
        prevNN = iNumNodes;
        prevXV = VXLoc;
        prevYV = VYLoc;
        break;
    }

    if (bMouseChanged) {
      // Needs non-null VXLoc and VYLoc for these events; element 0 becomes the previous pointer
      // for bWasInside.
      prevMouseX = ((Integer)VXLoc.elementAt(0)).intValue();
      prevMouseY = ((Integer)VYLoc.elementAt(0)).intValue();
    }

    return (VrulesToDo);
  }

  /**
   * Ends all looping audio: the two range-bound clips and everything in vAuClipStop.
   */
  @Override
  public void stop() {
    // kill the audio stream which is running even if the action is stopped
    stopAudioClips(auClipStopEntire);
    stopAudioClips(auClipStopDontCare);
  }

}
