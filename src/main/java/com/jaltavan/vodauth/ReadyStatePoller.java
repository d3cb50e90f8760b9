/*
 * One polling step: asks the activity's WebView for document.readyState and passes the answer to
 * ReadyStateCallback. It carries the load's start time, the request values and a one-element
 * counter array whose contents persist across steps and callbacks. It does nothing once webView is
 * null.
 */
package com.jaltavan.vodauth;

class ReadyStatePoller implements Runnable {
    final MainActivity activity;
    final long startTime;
    final String url;
    final String category;
    final String token;
    final String ip;
    final int[] counter;

    ReadyStatePoller(MainActivity activity, long startTime, String url, String category, String token, String ip, int[] counter) {
        this.activity = activity;
        this.startTime = startTime;
        this.url = url;
        this.category = category;
        this.token = token;
        this.ip = ip;
        this.counter = counter;
    }

    @Override
    public void run() {
        if (activity.webView == null) {
            return;
        }

        activity.webView.evaluateJavascript("document.readyState", new ReadyStateCallback(this));
    }
}
