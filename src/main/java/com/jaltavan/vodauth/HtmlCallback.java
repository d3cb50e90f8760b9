/*
 * Receives the page HTML, JSON-quoted as evaluateJavascript delivers it, and passes it with the
 * poller's category, URL, token and ip to MainActivity.fetchPage.
 */
package com.jaltavan.vodauth;

import android.webkit.ValueCallback;

class HtmlCallback implements ValueCallback<String> {
    final ReadyStateCallback callback;

    HtmlCallback(ReadyStateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceiveValue(String result) {
        callback.poller.activity.fetchPage(
                result,
                callback.poller.category,
                callback.poller.url,
                callback.poller.token,
                callback.poller.ip
        );
    }
}
