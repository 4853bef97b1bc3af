/*
 * Pairs a codec entry with its configured priority; Gson fills arrays of it from JSON, which
 * prioritizedToEntry then orders.
 */
package com.oblezo.android.pico.codecs;

public class PrioritizedCodecs {

  private int priority;

  private CodecEntry codec;

  public int getPriority() {
    return priority;
  }

  public CodecEntry getCodecEntry() {
    return codec;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public void setCodec(CodecEntry codec) {
    this.codec = codec;
  }
}
