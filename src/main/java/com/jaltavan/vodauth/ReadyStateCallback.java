/*
 * Handles each readyState reading from ReadyStatePoller. Once 30 s have passed since the poller's
 * start, it asks the activity to retry the load. Otherwise three consecutive complete readings,
 * counted in the shared counter, trigger an outerHTML request answered by HtmlCallback. Fewer
 * readings repost the activity's pendingRunnable after 500 ms.
 */
package com.jaltavan.vodauth;

import android.webkit.ValueCallback;

class ReadyStateCallback implements ValueCallback<String> {
    final ReadyStatePoller poller;

    ReadyStateCallback(ReadyStatePoller poller) {
        this.poller = poller;
    }

    @Override
    public void onReceiveValue(String result) {
        String state;
        if (result == null) {
            return;
        }
        // evaluateJavascript returns JSON, so the string arrives wrapped in quotes, which are
        // stripped here.
        state = result.replace("\"", "");
        long curTime = System.currentTimeMillis();
        if (curTime - poller.startTime >= 30000) {
            poller.activity.retryLoad(
                    poller.url,
                    poller.category,
                    poller.token,
                    poller.ip
            );
            return;
        }
        if ("complete".equals(state)) {
            poller.counter[0] = poller.counter[0] + 1;
        } else {
            poller.counter[0] = 0;
        }
        if (poller.counter[0] >= 3) {
            if (poller.activity.webView != null) {
                poller.activity.webView.evaluateJavascript(
                        "(function() { return document.documentElement.outerHTML; })();",
                        new HtmlCallback(this)
                );
            }
        } else {
            poller.activity.uiHandler.postDelayed(poller.activity.pendingRunnable, 500);
        }
    }
}
