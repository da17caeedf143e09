/*
 * Receives page loading start, finish, error and title events from a web view.
 */
package com.allalin.androidreader.webbrowser;

public interface TMCallbackWebView {

  void onStartLoading();

  void onFinishedLoading();

  void onError(String error);

  void onReceivedTitle(String title);

}
