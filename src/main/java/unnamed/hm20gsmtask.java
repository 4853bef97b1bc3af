/*
 * Decodes a stream of 33-byte compressed speech frames into 8-bit u-law audio and serves that
 * audio as an InputStream to sun.audio's AudioPlayer. The constructor starts three threads, and
 * all of them run run(). A reader thread loads the whole input into frameBuffer for looped opens.
 * A decoder thread turns each frame into 160 bytes and pushes them through writeRing into an
 * 80000-byte ring buffer. A check thread starts the player when play() asks and watches for a
 * start timeout. The player pulls bytes through read(byte[],int,int), which moves state[0] between
 * BUFFERING and PLAYING and reports each change to the Observer; callers must call open or
 * openLooped before play.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Observer;

import sun.audio.AudioPlayer;

public final class hm20gsmtask extends InputStream implements Runnable
   {
   /**
    * Passed as the observer argument when the reader or decoder thread catches an exception and
    * resets every state machine to IDLE.
    */
   public static final int errorEvent[] = {-23};

   /**
    * Sent at most once per open, guarded by endNotified, when the reader has read totalBytes or
    * the decoder reaches FLUSH.
    */
   public static final int endEvent[] = {-22};

   /**
    * Sent by the check thread when its 100 ms countdown runs out before minBuffered read calls
    * arrive.
    */
   public static final int timeoutEvent[] = {-7};

   /**
    * Indexed by the 2-bit gain code (0..3) and multiplied into the delayed excitation.
    */
   public static final float gainFactors[] = {.1F, .35F, .65F, 1.0F};

   /**
    * Sample boundaries of the four interpolated coefficient sets: 0-12, 13-26, 27-39, then 40-159,
    * so the last set covers 120 of the 160 samples.
    */
   public static final int subframeStarts[] = {0, 13, 27, 40, 160};

   /**
    * Rows are [previous frame, current frame] weights for each coefficient set; the last row uses
    * only the current frame's values.
    */
   public static final float interpolationWeights[][] = new float[][]{{.75F, .25F}, {.5F, .5F}, {.25F, .75F}, {0.0F, 1.0F}};

   /**
    * Indexed by the 6-bit max-amplitude code; filled in the static block below with values between
    * 0 and 1.
    */
   public static float excitationTable[];

   public static float codebook[][];

   static
      {
      // Per-coefficient dequantization parameters; -levels[j] is half the table size, giving 64,
      // 64, 32, 32, 16, 16, 8 and 8 entries, which match the 6, 6, 5, 5, 4, 4, 3 and 3-bit codes
      // read by unpackFrame.
      short offsets[] = {0, 0, 2048, -2560, 94, -1792, -341, -1144};
      short levels[] = {-32, -32, -16, -16, -8, -8, -4, -4};
      short factors[] = {13107, 13107, 13107, 13107, 19223, 17476, 31454, 29708};
      excitationTable = new float[64];

      for(int i = 0; i < 64; i++)
         {
         int energy = 0;

         if(i < 16)
            {
            // The first 16 codes rise in steps of 32: i = 0 gives 31 and i = 15 gives 511.
            energy = 31 + (i << 5);
            }
         else
            {
            // From code 16 on, each group of 8 codes forms an octave whose step doubles: i = 16
            // gives 575, i = 24 gives 1151, and i = 63 (octave 5) gives 7 * 2048 + 18431 = 32767.
            int octave = (i - 16) >> 3;
            energy = (((i - 16) - (8 * octave)) * (64 << octave)) + ((576 << octave) - 1);
            }

         // Dividing by 32768 maps the largest entry, 32767, to just under 1.0.
         excitationTable[i] = (float)energy / 32768F;
         }

      // Dequantization tables for the eight reflection coefficients.
      codebook = new float[8][];

      for(int codebookIndex = 0; codebookIndex < 8; codebookIndex++)
         {
         codebook[codebookIndex] = new float[2 * (-levels[codebookIndex])];

         for(int k = 0; k < 2 * (-levels[codebookIndex]); k++)
            {
            // The cast to short keeps 16-bit wraparound; for codebook 0 and k = 32, diff is (0 <<
            // 10) - 0 = 0, so the middle code maps to zero.
            short diff = (short)(((k + levels[codebookIndex]) << 10) - (2 * offsets[codebookIndex]));
            // Fixed-point multiply by a 15-bit factor, adding 16384 (half of 2^15) before the
            // shift so that the result is rounded.
            short result = (short)((diff * factors[codebookIndex] + 16384L) >> 15);
            // Scales the result so that 8192 maps to 1.0.
            codebook[codebookIndex][k] = (float)(2 * result) / 16384F;
            }
         }
      }

   /**
    * Declared before samplesPerFrame because field initializers run in textual order, and
    * samplesPerFrame is initialized through self.
    */
   public hm20gsmtask self = this;

   private static final int NOT_INSTALLED = -7;

   private static final int OPEN = -11;

   private static final int UNREALIZED = -12;

   private static final int STOPPED = -15;

   private static final int PLAYING = -13;

   private static final int BUFFERING = -14;

   private static final int CLOSED = -17;

   /**
    * Held in a one-element array so that the same object passed to observer.update always shows
    * the current state: OPEN after construction, an error or dispose; UNREALIZED after open;
    * BUFFERING or PLAYING in play; STOPPED after stop; CLOSED after the decoder handles a LOOP
    * request.
    */
   public int state[] = new int[1];

   /**
    * Drives the check thread: play() sets START, the check thread starts the player and moves to
    * SYNCING, then back to IDLE.
    */
   public int startState;

   /**
    * Set to START only by a looped open; the reader thread returns it to IDLE once totalBytes have
    * been read.
    */
   public int readerState;

   /**
    * START means decode, FLUSH means the input is finished, LOOP is a reset requested by drain or
    * by read at loopEnd, and IDLE means wait.
    */
   public int decoderState;

   private static final int START = 0;

   private static final int LOOP = 1;

   private static final int FLUSH = 2;

   private static final int IDLE = 3;

   private static final int SYNCING = 4;

   /**
    * Both timeouts are counted down in 100 ms polling steps, so 2000 gives about 20 polls.
    */
   public int startTimeoutMs = 2000;

   public int playTimeoutMs = 2000;

   private static final int NO_ERROR = -3;

   private static final int UNSUPPORTED = -6;

   private static final int INVALID_OPERATION = -4;

   private static final int BUFFER_SIZE = 80000;

   /**
    * Until this many decoded bytes are queued, play() and read() stay in BUFFERING and hand out
    * single silence bytes, unless everything up to loopEnd is already queued.
    */
   private static final int CRITICAL_FILL = 24000;

   /**
    * Number of read calls the check thread waits for before it treats playback as started;
    * readCalls stops counting at this value.
    */
   public int minBuffered = 2;

   public boolean buffering;

   public Observer observer;

   /**
    * Each 33-byte frame decodes to 160 u-law bytes, so the output is about 4.85 times the input
    * size.
    */
   public int frameBytes;

   public int samplesPerFrame = self.getSamplesPerFrame();

   public boolean checkRunning;

   public boolean readerRunning;

   public boolean decoderRunning;

   /**
    * Input length rounded down to whole frames.
    */
   public int totalBytes;

   /**
    * Output bytes for one pass through the input: the number of frames times 160.
    */
   public int loopBytes;

   public boolean loopEnabled;

   /**
    * Output byte count at which read() ends the stream; -1 means endless, because bytesPlayed can
    * never fall below it while loopCount is 0.
    */
   public int loopEnd;

   /**
    * Fade-in counter: while it is above 0, each sample is multiplied by (14 - scaleShift) / 14, so
    * the first frame after a reset plays at 1/14, the 13th frame at 13/14, and later frames
    * unscaled.
    */
   public int scaleShift = 13;

   /**
    * Last valid lag; a lag code outside 40..120 reuses it, across subframes and across frames.
    */
   public int pitchLag;

   /**
    * Entries 1..8 are used; entry 0 is left untouched.
    */
   public float reflectionCoeffs[] = new float[9];

   /**
    * Input byte offset of the next frame to decode.
    */
   public int decodePos;

   /**
    * 8 LAR codes plus 17 values for each of 4 subframes gives 76.
    */
   public int[] frameParams=new int[76];

   public float[] lpcCoeffs=new float[9];

   /**
    * State of the lattice synthesis filter, indexed 0..8.
    */
   public float[] filterState=new float[9];

   /**
    * Memory of the one-pole de-emphasis filter applied in decodeFrame.
    */
   public float synthState;

   /**
    * 120 samples of past excitation followed by the 160 of the current frame; with lags of at most
    * 120, a lookback from index 120 never goes below index 0.
    */
   public float history[] = new float[280];

   public int pcmSamples[] = new int[160];

   public byte frameData[] = new byte[33];

   /**
    * Previous frame's dequantized reflection values, blended with the current ones by
    * interpolationWeights.
    */
   public float prevOutput[] = new float[9];

   /**
    * Written by the decoder thread through writeRing and drained by the player thread through
    * read; bufferedBytes counts the unread bytes.
    */
   public byte[] ringBuffer = new byte[BUFFER_SIZE];

   public int readPos;

   public int writePos;

   public int bufferedBytes;

   /**
    * For looped opens it holds the whole input (totalBytes) so that later passes need no
    * re-reading; otherwise it holds one frame.
    */
   public byte[] frameBuffer;

   public DataInputStream input;

   public boolean looping;

   /**
    * Passes still to decode; a value of 0 or below makes the decoder rewind forever.
    */
   public int loopsRemaining;

   public int loopCount;

   /**
    * Input bytes consumed; in looped mode the decoder waits while decodePos has caught up with it.
    */
   public int bytesRead;

   public int bytesPlayed;

   public int readCalls;

   public boolean endNotified;

   /**
    * True while the AudioPlayer is pulling from this stream; clearing it makes the next read
    * return -1.
    */
   public boolean playing;

   public Thread readerThread;

   public Thread decoderThread;

   public Thread checkThread;

   /**
    * Reads the frame geometry through self before starting threads, because the reader and decoder
    * need frameBytes and decoder state to be ready. All three threads run this object's run(),
    * which tells them apart by comparing itself with these fields, so each field is assigned
    * before its thread starts. Exceptions from thread creation are ignored.
    */
   public hm20gsmtask(
      Observer observer
      )
      {
      self.getPrefetchFrames();
      frameBytes = self.getFrameBytes();
      self.initDecoder();

      this.observer = observer;
      startState = IDLE;
      readerState = IDLE;
      decoderState = IDLE;

      try
         {
         readerThread = new Thread(this, "network thread");
         readerThread.start();
         decoderThread = new Thread(this, "decoder thread");
         decoderThread.start();
         checkThread = new Thread(this, "check thread");
         checkThread.start();
         }

      catch(Exception ex)
         {
         }

      // Set last, so OPEN is seen only once the threads exist; a caller must then call open or
      // openLooped.
      state[0] = OPEN;
      }

   private void unpackFrame(
      byte[] frame,
      int[] p
      )
      {
      // Unpacks the 76 parameters of a 33-byte frame. Entries 0..7 are the eight LAR codes, and
      // each of the four subframes then adds 17 values: lag, gain, grid position, max-amplitude
      // index and 13 pulses. Bit order follows the byte layout, and frame[0]'s low nibble
      // supplies the top bits of LAR1.
      p[0] = ((frame[0] & 0x0F) << 2) | ((frame[1] >> 6) & 0x03); // LAR1
      p[1] = (frame[1] & 0x3F); // LAR2
      p[2] = ((frame[2] >> 3) & 0x1F); // LAR3
      p[3] = ((frame[2] & 0x07) << 2) | ((frame[3] >> 6) & 0x03); // LAR4
      p[4] = ((frame[3] >> 2) & 0x0F); // LAR5
      p[5] = ((frame[3] & 0x03) << 2) | ((frame[4] >> 6) & 0x03); // LAR6
      p[6] = ((frame[4] >> 3) & 0x07); // LAR7
      p[7] = (frame[4] & 0x07); // LAR8

      // Subframe data begins at byte 5, after the 4 leading bits and the 36 LAR bits.
      int i = 5;
      int j = 8;

      int k;

      for(k = 0; k < 4; k++)
         {
         // Each subframe holds a 7-bit lag, a 2-bit gain, a 2-bit grid position, a 6-bit max code
         // and thirteen 3-bit pulses, which is 56 bits or 7 bytes; i is pre-incremented wherever a
         // field crosses a byte boundary, and 5 + 4 * 7 = 33.
         p[j++] = ((frame[i] >> 1) & 0x7F);
         p[j++] = ((frame[i] & 0x01) << 1) | ((frame[++i] >> 7) & 0x01);
         p[j++] = ((frame[i] >> 5) & 0x03);
         p[j++] = ((frame[i] & 0x1F) << 1) | ((frame[++i] >> 7) & 0x01);
         p[j++] = ((frame[i] >> 4) & 0x07);
         p[j++] = ((frame[i] >> 1) & 0x07);
         p[j++] = ((frame[i] & 0x01) << 2) | ((frame[++i] >> 6) & 0x03);
         p[j++] = ((frame[i] >> 3) & 0x07);
         p[j++] = (frame[i] & 0x07);
         p[j++] = (frame[++i] >> 5) & 0x07;
         p[j++] = (frame[i] >> 2) & 0x07;
         p[j++] = (frame[i] & 0x03) << 1 | ((frame[++i] >> 7) & 0x01);
         p[j++] = (frame[i] >> 4) & 0x07;
         p[j++] = (frame[i] >> 1) & 0x07;
         p[j++] = ((frame[i] & 0x01) << 2) | ((frame[++i] >> 6) & 0x03);
         p[j++] = (frame[i] >> 3) & 0x07;
         p[j++] = (frame[i] & 0x07);
         i++;
         }
      }

   /**
    * Runs on the decoder thread and blocks while the ring lacks room for length bytes, but only
    * while decoderState stays START, so drain and dispose (which change state and notify) can
    * release it. A write that would cross the end is split into two recursive calls: with writePos
    * 79920 and length 160, 80 bytes go at the end and 80 at index 0. Returns false only if an
    * exception is caught.
    */
   private synchronized boolean writeRing(
      byte[] source,
      int offset,
      int length
      )
      {
      try
         {
         while((BUFFER_SIZE - bufferedBytes) < length && decoderState == START)
            {
            wait();
            }
         }

      catch(Exception ex)
         {
         return false;
         }

      try
         {
         if(writePos <= (BUFFER_SIZE - length))
            {
            System.arraycopy(source, offset, ringBuffer, writePos, length);
            bufferedBytes += length;
            writePos += length;

            // A write that ends exactly at BUFFER_SIZE wraps writePos to 0.
            if(writePos >= BUFFER_SIZE)
               {
               writePos -= BUFFER_SIZE;
               }
            }
         else
            {
            int toEnd = BUFFER_SIZE - writePos;

            if(!writeRing(source, offset, toEnd))
               {
               return false;
               }

            if(!writeRing(source, offset + toEnd, length - toEnd))
               {
               return false;
               }
            }

         return true;
         }

      catch(Exception ex)
         {
         }

      return false;
      }

   /**
    * notifyAll needs this object's monitor, hence synchronized; it wakes a decoder thread blocked
    * in writeRing.
    */
   private synchronized void wakeWaiters()
      {
      try
         {
         notifyAll();
         }

      catch(Exception ex)
         {
         }
      }

   public int getPrefetchFrames()
      {
      return 20;
      }

   public int getSamplesPerFrame()
      {
      return 160;
      }

   public int getFrameBytes()
      {
      return 33;
      }

   public void initDecoder()
      {
      resetDecoder();
      }

   /**
    * Decodes the 33 bytes at source[srcOffset] into 160 u-law bytes at dest[destOffset]. It
    * unpacks the parameters, builds the excitation in history, dequantizes and interpolates the
    * reflection values, runs the lattice filter with de-emphasis, then applies the fade-in and
    * encodes to u-law. State carries across calls in history, filterState, prevOutput, synthState,
    * pitchLag and scaleShift, so frames must arrive in order, and resetDecoder starts a fresh
    * sequence. Always returns true.
    */
   public boolean decodeFrame(
      byte[] source,
      int srcOffset,
      byte[] dest,
      int destOffset
      )
      {
      int[] p = frameParams;
      float[] A = reflectionCoeffs;
      float[] C = lpcCoeffs;
      float[] cp = filterState;
      float[] u = history;
      float[] prev = prevOutput;

      for(int i = 0; i < 33; i++)
         {
         frameData[i] = source[srcOffset + i];
         }

      // Moves the last 120 excitation samples (indices 160..279) to 0..119 so that they serve as
      // pitch history for this frame.
      System.arraycopy(u, 160, u, 0, 120);
      unpackFrame(frameData, p);
      float pv = synthState;
      int sb;
      int ls;;

      for(sb = 0; sb < 4; sb++)
         {
         ls = 8 + (sb * 17);

         if(p[ls] >= 40 && p[ls] <= 120)
            {
            pitchLag = p[ls];
            }

         // Decode and add the long-term predictor.
         float bc = gainFactors[p[ls + 1]];
         int mc = p[ls + 2];
         float xmaxc = excitationTable[p[ls + 3]];
         // First slot of the subframe in history: 120, 160, 200 or 240.
         int dp = 120 + (sb * 40);

         for(int k = 0; k < 40; k++)
            {
            // Because the lag is at least 40, the subframe length, dp + k - pitchLag is always
            // below dp, so only finished samples are read.
            u[dp + k] = bc * u[dp + k - pitchLag];
            }

         // Decode the RPE, scale it, and add it to the long-term excitation.
         for(int k = 0; k < 13; k++)
            {
            // Pulses go on every third sample starting at grid offset mc (0..3), so the last one
            // lands at most at mc + 36 = 39; pulse codes 0..7 map to -0.875..+0.875 in steps of
            // 0.25, scaled by xmaxc.
            u[dp + mc + (3 * k)] += ((p[ls + 4 + k] * 0.25) - 0.875) * xmaxc;
            }
         }

      for(int j = 0; j < 8; j++)
         {
         A[j + 1] = codebook[j][p[j]];
         }

      for(sb = 0; sb < 4; sb++)
         {
         // For subframe 0 this is 0.75 * previous + 0.25 * current.
         float r = interpolationWeights[sb][0] * prev[1] + interpolationWeights[sb][1] * A[1];
         float s = interpolationWeights[sb][0] * prev[2] + interpolationWeights[sb][1] * A[2];
         float t = interpolationWeights[sb][0] * prev[3] + interpolationWeights[sb][1] * A[3];
         float q = interpolationWeights[sb][0] * prev[4] + interpolationWeights[sb][1] * A[4];
         float v = interpolationWeights[sb][0] * prev[5] + interpolationWeights[sb][1] * A[5];
         float w = interpolationWeights[sb][0] * prev[6] + interpolationWeights[sb][1] * A[6];
         float x = interpolationWeights[sb][0] * prev[7] + interpolationWeights[sb][1] * A[7];
         float y = interpolationWeights[sb][0] * prev[8] + interpolationWeights[sb][1] * A[8];
         float z;

         // Piecewise mapping to a reflection coefficient: identity below 0.675, slope 0.5 up to
         // 1.225, slope 0.125 above; the pieces join at 0.675 and at 0.95, since 0.5 * 1.225 +
         // 0.3375 = 0.125 * 1.225 + 0.796875 = 0.95.
         if((z = Math.abs(r)) < 0.675)
            {
            C[1] = r;
            }
         else if(z < 1.225)
            {
            C[1] = ((r > 0) ? 1 : -1) * (0.5F * z + 0.3375F);
            }
         else
            {
            C[1] = ((r > 0) ? 1 : -1) * (0.125F * z + 0.796875F);
            }

         if((z = Math.abs(s)) < 0.675)
            {
            C[2] = s;
            }
         else if(z < 1.225)
            {
            C[2] = ((s > 0) ? 1 : -1) * (0.5F * z + 0.3375F);
            }
         else
            {
            C[2] = ((s > 0) ? 1 : -1) * (0.125F * z + 0.796875F);
            }

         if((z = Math.abs(t)) < 0.675)
            {
            C[3] = t;
            }
         else if(z < 1.225)
            {
            C[3] = ((t > 0) ? 1 : -1) * (0.5F * z + 0.3375F);
            }
         else
            {
            C[3] = ((t > 0) ? 1 : -1) * (0.125F * z + 0.796875F);
            }

         if((z = Math.abs(q)) < 0.675)
            {
            C[4] = q;
            }
         else if(z < 1.225)
            {
            C[4] = ((q > 0) ? 1 : -1) * (0.5F * z + 0.3375F);
            }
         else
            {
            C[4] = ((q > 0) ? 1 : -1) * (0.125F * z + 0.796875F);
            }

         if((z = Math.abs(v)) < 0.675)
            {
            C[5] = v;
            }
         else if(z < 1.225)
            {
            C[5] = ((v > 0) ? 1 : -1) * (0.5F * z + 0.3375F);
            }
         else
            {
            C[5] = ((v > 0) ? 1 : -1) * (0.125F * z + 0.796875F);
            }

         if((z = Math.abs(w)) < 0.675)
            {
            C[6] = w;
            }
         else if(z < 1.225)
            {
            C[6] = ((w > 0) ? 1 : -1) * (0.5F * z + 0.3375F);
            }
         else
            {
            C[6] = ((w > 0) ? 1 : -1) * (0.125F * z + 0.796875F);
            }

         if((z = Math.abs(x)) < 0.675)
            {
            C[7] = x;
            }
         else if(z < 1.225)
            {
            C[7] = ((x > 0) ? 1 : -1) * (0.5F * z + 0.3375F);
            }
         else
            {
            C[7] = ((x > 0) ? 1 : -1) * (0.125F * z + 0.796875F);
            }

         if((z = Math.abs(y)) < 0.675)
            {
            C[8] = y;
            }
         else if(z < 1.225)
            {
            C[8] = ((y > 0) ? 1 : -1) * (0.5F * z + 0.3375F);
            }
         else
            {
            C[8] = ((y > 0) ? 1 : -1) * (0.125F * z + 0.796875F);
            }

         // Short-term synthesis filtering.
         for(int i = subframeStarts[sb]; i < subframeStarts[sb + 1]; i++)
            {
            // Lattice filter run from order 8 down to 1: each step removes one coefficient's term
            // from sri and updates the next state; cp[0] keeps this sample's output for the next
            // sample.
            float sri = u[120 + i] - (C[8] * cp[7]);
            cp[8] = cp[7] + (C[8] * sri);
            sri -= C[7] * cp[6];
            cp[7] = cp[6] + (C[7] * sri);
            sri -= C[6] * cp[5];
            cp[6] = cp[5] + (C[6] * sri);
            sri -= C[5] * cp[4];
            cp[5] = cp[4] + (C[5] * sri);
            sri -= C[4] * cp[3];
            cp[4] = cp[3] + (C[4] * sri);
            sri -= C[3] * cp[2];
            cp[3] = cp[2] + (C[3] * sri);
            sri -= C[2] * cp[1];
            cp[2] = cp[1] + (C[2] * sri);
            sri -= C[1] * cp[0];
            cp[1] = cp[0] + (C[1] * sri);
            // One-pole de-emphasis: each output adds about 0.86 of the previous one.
            pv = (pv * 0.85998535F) + sri;
            cp[0] = sri;
            // Scales to 16-bit range and clips to ±32766.
            sri = pv * (32766 * 2);

            if(sri > 32766)
               {
               sri = 32766;
               }

            if(sri < -32766)
               {
               sri = -32766;
               }

            pcmSamples[i] = (int)sri;
            }
         }

      // Saved after all four subframes, so the next frame interpolates from this frame's values.
      for(int i = 1; i <= 8; i++)
         {
         prev[i] = A[i];
         }

      synthState = pv;
      int r = 14 - scaleShift;

      // Scaling
      for(int i = 0; i < 160; i++)
         {
         int sample = pcmSamples[i];

         if(scaleShift > 0)
            {
            // Integer math truncates toward zero; with r = 1, a sample of 1000 becomes 71.
            sample = sample * r / 14;
            }

         // Convert the sample to a u-law byte.
         int magnitude;
         int uval;

         /* Get the sign and the magnitude of the value. */
         if(sample >= 0)
            {
            // Adds a bias of 132 and divides by 8; non-negative samples get the sign bit. A sample
            // of 0 gives magnitude 16 and the byte 0xFF, and -1 gives 133 >> 3 = 16 and 0x7F.
            magnitude = (132 + sample) >> 3;
            uval = 0x80;
            }
         else
            {
            magnitude = (132 - sample) >> 3;
            uval = 0;
            }

         /* Add the segment and the inverted mantissa. */
         if(magnitude < 0x20)
            {
            // The segment bits come from the magnitude range, and the low 5 bits hold 31 minus the
            // magnitude shifted into range; for example, magnitude 141 falls in the 0x100 range
            // and gives 0x80 | 0x40 | (31 - 17) = 0xCE.
            uval = uval | 0x70 | (31 - magnitude);
            }
         else if(magnitude < 0x40)
            {
            uval = uval | 0x60 | (31 - (magnitude >> 1));
            }
         else if(magnitude < 0x80)
            {
            uval = uval | 0x50 | (31 - (magnitude >> 2));
            }
         else if(magnitude < 0x100)
            {
            uval = uval | 0x40 | (31 - (magnitude >> 3));
            }
         else if(magnitude < 0x200)
            {
            uval = uval | 0x30 | (31 - (magnitude >> 4));
            }
         else if(magnitude < 0x400)
            {
            uval = uval | 0x20 | (31 - (magnitude >> 5));
            }
         else if(magnitude < 0x800)
            {
            uval = uval | 0x10 | (31 - (magnitude >> 6));
            }
         else if(magnitude < 0x1000)
            {
            uval = uval | (31 - (magnitude >> 7));
            }

         dest[destOffset+i] = (byte)uval;
         }

      // Applied after the whole frame, so each frame uses a single fade step.
      if(scaleShift > 0)
         {
         scaleShift--;
         }

      return true;
      }

   /**
    * Restores the state decodeFrame carries between frames, so the next frame decodes as if it
    * were the first: the lag returns to 40, the smallest accepted value, and the 13-step fade-in
    * restarts. reflectionCoeffs needs no reset because decodeFrame fully rewrites entries 1..8
    * before it reads them.
    */
   public void resetDecoder()
      {
      // Initialize to zero.
      this.pitchLag = 40;
      this.synthState = 0;

      for(int i = 0; i < 9; i++)
         {
         this.prevOutput[i] = 0;
         this.lpcCoeffs[i] = 0;
         this.filterState[i] = 0;
         }

      for(int i = 0; i < this.history.length; i++)
         {
         this.history[i] = 0;
         }

      scaleShift = 13;
      }

   /**
    * Reports 0 while OPEN, because bytesRead keeps its last value after an error or dispose.
    */
   public int getBytesRead()
      {
      if(state[0] == OPEN)
         {
         return 0;
         }

      return bytesRead;
      }

   public int getState()
      {
      return state[0];
      }

   /**
    * Returns NO_ERROR at once if output is already halted or not yet started, and rejects every
    * other non-playing state. Clearing playing before stopping the player makes any concurrent
    * read return -1.
    */
   public synchronized int stop()
      {
      if((state[0] == STOPPED) || (state[0] == UNREALIZED) || (state[0] == CLOSED))
         {
         return NO_ERROR;
         }

      if(!((state[0] == PLAYING) || (state[0] == BUFFERING)))
         {
         return INVALID_OPERATION;
         }

      if(playing)
         {
         playing = false;
         AudioPlayer.player.stop(this);
         }

      state[0] = STOPPED;

      if(observer != null)
         {
         observer.update(null, state);
         }

      return NO_ERROR;
      }

   /**
    * Halts output and sets decoderState to LOOP; the decoder thread then rewinds, clears the ring
    * and moves the state to CLOSED. The wakeup releases a decoder blocked in writeRing, which
    * waits only while the state is START.
    */
   public synchronized int drain()
      {
      if(state[0] == OPEN)
         {
         return INVALID_OPERATION;
         }

      if(state[0] == CLOSED)
         {
         return NO_ERROR;
         }

      if(playing)
         {
         playing = false;
         AudioPlayer.player.stop(this);
         }

      decoderState = LOOP;
      wakeWaiters();
      return NO_ERROR;
      }

   /**
    * Clears the run flags so each thread leaves its loop after its current sleep, and wakes any
    * blocked writer. The threads are not started again anywhere in this class.
    */
   public synchronized void dispose()
      {
      if(playing)
         {
         playing = false;
         AudioPlayer.player.stop(this);
         }

      checkRunning = false;
      readerRunning = false;
      decoderRunning = false;
      wakeWaiters();
      checkThread = null;
      readerThread = null;
      decoderThread = null;
      state[0] = OPEN;
      System.gc();
      }

   public synchronized int play()
      {
      if((state[0] == PLAYING) || (state[0] == BUFFERING))
         {
         return NO_ERROR;
         }

      // Because && binds tighter than ||, OPEN is always rejected and CLOSED only when not
      // looping, so looped content can be replayed after a drain.
      if((state[0] == OPEN) || (state[0] == CLOSED) && !looping)
         {
         return INVALID_OPERATION;
         }

      try
         {
         // Returns NOT_INSTALLED when the sun.audio player class cannot be loaded.
         Class.forName("sun.audio.AudioPlayer");
         }

      catch(Exception ex)
         {
         return NOT_INSTALLED;
         }

      buffering = false;

      // Starts in BUFFERING when less than CRITICAL_FILL is queued; read() switches to PLAYING
      // once enough has arrived.
      if(bufferedBytes < CRITICAL_FILL)
         {
         buffering = true;
         state[0] = BUFFERING;
         }
      else
         {
         state[0] = PLAYING;
         }

      // Lets a decoder that was idled by drain, end of input or an error resume filling the ring.
      decoderState = START;

      if(!playing)
         {
         // The check thread sees START, calls AudioPlayer.player.start and moves to SYNCING, so
         // this loop exits on the first poll after that.
         startState = START;
         // Wait for playback to start, or time out.
         // Polls every 100 ms until the check thread leaves START. Because of the pre-decrement, n
         // reaches 0 only after about playTimeoutMs has passed with no start.
         int n = playTimeoutMs / 100;

         try
            {
            while(--n > 0 && startState == START)
               {
               Thread.sleep(100);
               }
            }

         catch(Exception ex)
            {
            }

         if(n == 0)
            {
            return NOT_INSTALLED;
            }
         }

      if(observer != null)
         {
         observer.update(null, state);
         }

      return NO_ERROR;
      }

   /**
    * Normalizes the loop settings: a non-looped open makes one pass, and a negative count becomes
    * 0, meaning endless with loopEnd -1. For example, 10 frames with loopCount 3 give loopBytes
    * 1600 and loopEnd 4800.
    */
   private int setupPlayback(
      boolean looping,
      int loopCount,
      boolean loopEnabled
      )
      {
      if(!looping)
         {
         loopCount = 1;
         }
      else if(loopCount < 0)
         {
         loopCount = 0;
         }

      loopEnd = (loopCount > 0) ? loopBytes * loopCount : -1;

      this.looping = looping;
      this.loopCount = loopCount;
      this.loopsRemaining = loopCount;
      this.loopEnabled = loopEnabled;
      // A looped open keeps the whole rounded input so that the reader thread can fill it once.
      frameBuffer = new byte[(looping ? totalBytes : frameBytes)];
      return NO_ERROR;
      }

   /**
    * Requires state OPEN or CLOSED and both worker threads IDLE, and returns UNSUPPORTED for a
    * null stream or fewer bytes than one frame. With byteCount 100, totalBytes is 99 (3 frames)
    * and loopBytes is 480. Decoding begins right away, before play, so the ring can fill ahead of
    * output.
    */
   private int openStream(
      boolean looping,
      DataInputStream stream,
      int byteCount,
      int loopCount,
      boolean loopEnabled
      )
      {
      if(state[0] != OPEN && state[0] != CLOSED)
         {
         return INVALID_OPERATION;
         }

      int retCode;

      if(decoderState != IDLE)
         {
         return INVALID_OPERATION;
         }

      if(readerState != IDLE)
         {
         return INVALID_OPERATION;
         }

      if(stream == null || byteCount < frameBytes)
         {
         retCode = UNSUPPORTED;
         }
      else
         {
         retCode = NO_ERROR;
         // Roundoff excess at end.
         this.input = stream;
         this.totalBytes = (byteCount / this.frameBytes) * this.frameBytes;
         this.loopBytes = (byteCount / this.frameBytes) * this.samplesPerFrame;
         this.decodePos = 0;
         bytesRead = 0;
         }

      if(retCode != NO_ERROR)
         {
         return retCode;
         }

      if((retCode = setupPlayback(looping, loopCount, loopEnabled)) != NO_ERROR)
         {
         return retCode;
         }

      // Reset the decoder.
      self.resetDecoder();

      // Clear the ringBuffer.
      readPos = writePos = bufferedBytes = bytesPlayed = 0;

      endNotified = false;
      // Fill the ringBuffer.
      decoderState = START;

      // Only looped opens use the reader thread; a non-looped decoder reads frames straight from
      // input.
      if(looping)
         {
         readerState = START;
         }

      state[0] = UNREALIZED;

      if(observer != null)
         {
         observer.update(null, state);
         }

      return NO_ERROR;
      }

   public synchronized int open(
      DataInputStream stream,
      int byteCount
      )
      {
      return openStream(false, stream, byteCount, 0, false);
      }

   public synchronized int openLooped(
      DataInputStream stream,
      int byteCount,
      int loopCount,
      boolean loopEnabled
      )
      {
      return openStream(true, stream, byteCount, loopCount, loopEnabled);
      }

   /**
    * Unsynchronized helper, also called from the synchronized read below for copies that cross the
    * ring's end. It returns 0x7F (near silence) when the ring is empty instead of -1, so the
    * player never sees end of stream from it.
    */
   public int read(
      )
      {
      if(bufferedBytes >= 1)
         {
         bufferedBytes--;
         bytesPlayed++;

         if(readPos >= BUFFER_SIZE)
            {
            readPos -= BUFFER_SIZE;
            }

         return (ringBuffer[readPos++]) & 0xFF;
         }

      return 0x7F;
      }

   /**
    * Called by the player thread. It returns -1 to end playback when playing is off, when a finite
    * loopEnd is reached (which also requests a decoder LOOP reset) or when stopped. While
    * buffering it returns one silence byte per call. Otherwise it copies exactly len bytes and
    * wakes the decoder, since room was freed.
    */
   public synchronized int read(
      byte[] b,
      int off,
      int len
      )
      {
      try
         {
         if(readCalls < minBuffered)
            {
            readCalls++;
            }

         if(!playing)
            {
            wakeWaiters();
            return -1;
            }

         if(bytesPlayed >= loopEnd && loopCount > 0)
            {
            decoderState = LOOP;
            wakeWaiters();
            playing = false;
            return -1;
            }

         if(state[0] == STOPPED)
            {
            playing = false;
            return -1;
            }

         // Keeps feeding silence while short of CRITICAL_FILL, unless more output is still to come
         // only up to loopEnd and it is all queued, so the tail of a finite stream still plays.
         if(buffering && bufferedBytes < CRITICAL_FILL && (bufferedBytes + bytesPlayed < loopEnd || loopCount == 0))
            {
            b[off] = (byte)0x7F;
            return 1;
            }

         buffering = false;

         if(state[0] == BUFFERING)
            {
            state[0] = PLAYING;

            if(observer != null)
               {
               observer.update(null, state);
               }
            }

         // An underrun while PLAYING switches back to BUFFERING instead of returning fewer bytes.
         if(state[0] == PLAYING && bufferedBytes < len && (bufferedBytes + bytesPlayed < loopEnd || loopCount == 0))
            {
            buffering = true;
            state[0] = BUFFERING;

            if(observer != null)
               {
               observer.update(null, state);
               }

            b[off] = (byte)0x7F;
            return 1;
            }

         // Fast path when len bytes are queued and contiguous; otherwise the byte-by-byte read()
         // wraps readPos as it goes.
         if((bufferedBytes >= len) & (readPos <= BUFFER_SIZE - len))
            {
            System.arraycopy(ringBuffer, readPos, b, off, len);
            bufferedBytes -= len;
            readPos += len;
            bytesPlayed += len;

            if(readPos >= BUFFER_SIZE)
               {
               readPos -= BUFFER_SIZE;
               }
            }
         else
            {
            for(int i = 0; i < len; i++)
               {
               b[off++] = (byte)read();
               }
            }

         wakeWaiters();
         return len;
         }

      catch(Exception ex)
         {
         }

      return -1;
      }

   /**
    * Each thread picks its branch by comparing itself with the three thread fields. The reader and
    * decoder catch any exception, such as an EOFException from readFully, by resetting all three
    * state machines to IDLE, clearing playing, sending errorEvent and returning state[0] to OPEN.
    * They keep looping until dispose clears their flag.
    */
   public void run(
      )
      {
      Thread me = Thread.currentThread();

      if(readerThread == me)
         {
         readerRunning = true;

         while(readerRunning)
            {
            try
               {
               // Reads one frame at a time into frameBuffer at offset bytesRead, so the looping
               // decoder can follow behind as soon as each frame lands.
               while(readerState == START && readerRunning)
                  {
                  if(bytesRead == totalBytes)
                     {
                     if(!endNotified)
                        {
                        if(observer != null)
                           {
                           observer.update(null, endEvent);
                           }

                        endNotified = true;
                        }

                     // Setting IDLE ends the inner loop at its next check.
                     readerState = IDLE;
                     continue;
                     }

                  input.readFully(frameBuffer, bytesRead, frameBytes);
                  bytesRead += frameBytes;
                  }

               while(readerState == IDLE && readerRunning)
                  {
                  Thread.sleep(100);
                  }
               }

            catch(Exception ex)
               {
               startState = IDLE;
               decoderState = IDLE;
               readerState = IDLE;
               playing = false;

               if(observer != null)
                  {
                  observer.update(null, errorEvent);
                  }

               state[0] = OPEN;
               }
            }

         readerRunning = false;
         }

      else if(decoderThread == me)
         {
         byte[] buffer = new byte[240];
         decoderRunning = true;

         while(decoderRunning)
            {
            try
               {
               // Non-looped path: reads each frame directly from input and decodes it; writeRing
               // blocks when the ring is full.
               while(decoderState == START && decoderRunning && !looping)
                  {
                  if(decodePos == totalBytes)
                     {
                     decoderState = FLUSH;
                     continue;
                     }

                  input.readFully(frameBuffer, 0, frameBytes);

                  if(!self.decodeFrame(frameBuffer, 0, buffer, 0))
                     {
                     throw new Exception();
                     }

                  if(!writeRing(buffer, 0, samplesPerFrame))
                     {
                     throw new Exception();
                     }

                  bytesRead += frameBytes;
                  decodePos += frameBytes;
                  }

               while(decoderState == START && decoderRunning && looping)
                  {
                  // Last pass finished, so the decoder flushes. With loopCount 3, loopsRemaining
                  // goes 3, 2, 1 and the third pass ends here.
                  if(decodePos == totalBytes && loopsRemaining == 1)
                     {
                     decoderState = FLUSH;
                     continue;
                     }

                  // More passes remain, or the loop is endless: rewind and reset the decoder state
                  // so that each pass starts clean.
                  if(decodePos == totalBytes && (loopsRemaining > 1 || loopsRemaining <= 0))
                     {
                     decodePos = 0;
                     self.resetDecoder();

                     if(loopsRemaining > 0)
                        {
                        loopsRemaining--;
                        }

                     continue;
                     }

                  if(decodePos >= bytesRead)
                     {
                     // The decoder has caught up with the reader; it polls every 250 ms until more
                     // input arrives or the state changes.
                     while(decodePos >= bytesRead && decoderState == START && decoderRunning)
                        {
                        Thread.sleep(250);
                        }

                     continue;
                     }

                  if(!self.decodeFrame(frameBuffer, decodePos, buffer, 0))
                     {
                     throw new Exception();
                     }

                  if(!writeRing(buffer, 0, samplesPerFrame))
                     {
                     throw new Exception();
                     }

                  decodePos += frameBytes;
                  }

               // At FLUSH, already queued bytes still play out through read(); only the decoder
               // goes idle.
               if(decoderState == FLUSH && decoderRunning)
                  {
                  if(!endNotified)
                     {
                     if(observer != null)
                        {
                        observer.update(null, endEvent);
                        }

                     endNotified = true;
                     }

                  decoderState = IDLE;
                  }

               // bytesRead and frameBuffer are left as they are, so a looped replay decodes from
               // memory without reading input again. CLOSED lets play() accept a looped replay.
               if(decoderState == LOOP && decoderRunning)
                  {
                  // Handle an instantaneous loop.
                  decodePos = 0;
                  self.resetDecoder();
                  // Clear the ringBuffer.
                  readPos = writePos = bufferedBytes = bytesPlayed = 0;

                  if(state[0] != CLOSED)
                     {
                     state[0] = CLOSED;

                     if(observer != null)
                        {
                        observer.update(null, state);
                        }
                     }

                  // With loopEnabled, later plays run a single pass of loopBytes; otherwise the
                  // original count is restored.
                  if(loopEnabled)
                     {
                     loopEnd = loopBytes;
                     loopsRemaining = 1;
                     loopCount = 1;
                     }
                  else
                     {
                     loopsRemaining = loopCount;
                     }

                  decoderState = IDLE;
                  }

               while(decoderState == IDLE && decoderRunning)
                  {
                  Thread.sleep(100);
                  }
               }

            catch(Exception ex)
               {
               startState = IDLE;
               decoderState = IDLE;
               readerState = IDLE;
               playing = false;

               if(observer != null)
                  {
                  observer.update(null, errorEvent);
                  }

               state[0] = OPEN;
               }
            }

         decoderRunning = false;
         }
      else if(checkThread == me)
         {
         checkRunning = true;

         while(checkRunning)
            {
            try
               {
               // Waits for play() to set START.
               while(startState == IDLE && checkRunning)
                  {
                  Thread.sleep(100);
                  }

               if(startState == START && checkRunning)
                  {
                  // Reset before the player starts, so the SYNCING phase counts only the reads
                  // that follow.
                  readCalls = 0;
                  playing = true;
                  AudioPlayer.player.start(this);
                  startState = SYNCING;
                  }

               if(startState == SYNCING && checkRunning)
                  {
                  // Waits up to startTimeoutMs in 100 ms steps for minBuffered reads, leaving
                  // early if output stops or the thread is told to quit.
                  int checkMax = startTimeoutMs / 100;

                  while(state[0] == BUFFERING || state[0] == PLAYING)
                     {
                     if(--checkMax <= 0 || readCalls >= minBuffered || !checkRunning)
                        {
                        break;
                        }

                     Thread.sleep(100);
                     }

                  if(checkMax == 0 && observer != null)
                     {
                     observer.update(null, timeoutEvent);
                     }

                  // Returning to IDLE also ends play()'s own polling loop if it is still waiting.
                  startState = IDLE;
                  }
               }

            catch(Exception ex)
               {
               }
            }

         checkRunning = false;
         }
      }
   }
