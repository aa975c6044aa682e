/*
 * Holds one opinion's title and body together so they travel as a single message object.
 */
package com.talbeza.android.sh_hanadan.preference;

/**
 * 意見のメッセージを格納しておく構造体
 * 本文、件名を入れる
 */
public class OpinionMessage {
  public String body;
  public String title;

  public OpinionMessage(String title, String body) {
    this.body = body;
    this.title = title;
  }
}
