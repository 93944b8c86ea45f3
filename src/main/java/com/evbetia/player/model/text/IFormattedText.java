/*
 * Extends formatted strings with appending, inserting and replacing, and exposes the
 * platform-supplied factory that creates text instances and converts HTML to text.
 */
package com.evbetia.player.model.text;

import com.evbetia.player.platform.Platform;

public interface IFormattedText extends IFormattedString, CharSequence, Appendable {

  public static interface TextFactory {

    IFormattedText create();

    IFormattedText create(CharSequence text);

    IFormattedString createString(CharSequence text);
    
    String htmlToText(String html);

  }

  /**
   * Resolved once, when the interface is initialized, from Platform.INSTANCE.
   */
  static final TextFactory FACTORY = Platform.INSTANCE.textFactory();


  Appendable append(char c);

  Appendable append(CharSequence cs);

  Appendable append(CharSequence chars, int offset, int len);

  IFormattedText insertAt(int offset, CharSequence text);

  IFormattedText replaceAt(int start, int end, CharSequence text);
  


}
