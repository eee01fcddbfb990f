/* Stand-in for the APICloud engine's module base class: a module's views go into the window that holds its web view. */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context getContext() {
        return this.webView.getContext();
    }

    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
        ((ViewGroup) this.webView.getParent()).addView(view, params);
    }

    public void removeViewFromCurWindow(View view) {
        ((ViewGroup) this.webView.getParent()).removeView(view);
    }
}
