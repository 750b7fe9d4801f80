package com.garnevo.skewer.util;

import android.util.Log;

/**
 * ライブラリ内ログ出力ユーティリティ
 */
public final class Liblog {

  private Liblog() {

  }

  /**
   * Minimum priority written; the default ERROR means only e() calls appear until setLevel lowers
   * it.
   */
  static int level = Log.ERROR;

  /**
   * ログ出力レベルを設定する。
   *
   * @param level レベル
   */
  public static void setLevel(int level) {
    Liblog.level = level;
  }

  static void log(int priority, String tag, String msg, Throwable e) {
    // Android priorities rise from VERBOSE (2) to ERROR (6); with level WARN, v, d and i return
    // here while w and e are written.
    if (priority < level) {
      return;
    }
    if (e != null) {
      // The stack trace goes on a new line so one println carries both message and trace.
      msg = msg + "\n" + Log.getStackTraceString(e);
    }
    Log.println(priority, tag, msg);
  }

  /**
   * 詳細レベルログを出力する。
   *
   * @param tag ログタグ
   * @param msg ログメッセージ
   * @param e スタックトレースをログ出力するエラー
   */
  public static void v(String tag, String msg, Throwable e) {
    log(Log.VERBOSE, tag, msg, e);
  }

  /**
   * 詳細レベルログを出力する。
   *
   * @param tag ログタグ
   * @param msg ログメッセージ
   */
  public static void v(String tag, String msg) {
    log(Log.VERBOSE, tag, msg, null);
  }

  /**
   * デバッグレベルログを出力する。
   *
   * @param tag ログタグ
   * @param msg ログメッセージ
   * @param e スタックトレースをログ出力するエラー
   */
  public static void d(String tag, String msg, Throwable e) {
    log(Log.DEBUG, tag, msg, e);
  }

  /**
   * デバッグレベルログを出力する。
   *
   * @param tag ログタグ
   * @param msg ログメッセージ
   */
  public static void d(String tag, String msg) {
    log(Log.DEBUG, tag, msg, null);
  }

  /**
   * 情報レベルログを出力する。
   *
   * @param tag ログタグ
   * @param msg ログメッセージ
   * @param e スタックトレースをログ出力するエラー
   */
  public static void i(String tag, String msg, Throwable e) {
    log(Log.INFO, tag, msg, e);
  }

  /**
   * 情報レベルログを出力する。
   *
   * @param tag ログタグ
   * @param msg ログメッセージ
   */
  public static void i(String tag, String msg) {
    log(Log.INFO, tag, msg, null);
  }

  /**
   * 警告レベルログを出力する。
   *
   * @param tag ログタグ
   * @param msg ログメッセージ
   * @param e スタックトレースをログ出力するエラー
   */
  public static void w(String tag, String msg, Throwable e) {
    log(Log.WARN, tag, msg, e);
  }

  /**
   * 警告レベルログを出力する。
   *
   * @param tag ログタグ
   * @param msg ログメッセージ
   */
  public static void w(String tag, String msg) {
    log(Log.WARN, tag, msg, null);
  }

  /**
   * エラーレベルログを出力する。
   *
   * @param tag ログタグ
   * @param msg ログメッセージ
   * @param e スタックトレースをログ出力するエラー
   */
  public static void e(String tag, String msg, Throwable e) {
    log(Log.ERROR, tag, msg, e);
  }

  /**
   * エラーレベルログを出力する。
   *
   * @param tag ログタグ
   * @param msg ログメッセージ
   */
  public static void e(String tag, String msg) {
    log(Log.ERROR, tag, msg, null);
  }
}
