// Stand-in for the AutoLinkTextView library: a TextView that colours, underlines and reports taps on the URLs in its text.
package com.luseen.autolinklibrary;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Only URL links, found with Android's Patterns.WEB_URL, are marked. The spans read urlColor and
 * the underline flag each time they draw, so a colour set after setAutoLinkText still shows.
 */
public class AutoLinkTextView extends TextView {
    private final List<AutoLinkMode> modes = new ArrayList<>();
    private boolean underLine;
    private int urlColor = Color.BLUE;
    private AutoLinkOnClickListener listener;

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addAutoLinkMode(AutoLinkMode... autoLinkModes) {
        modes.addAll(Arrays.asList(autoLinkModes));
    }

    public void enableUnderLine() {
        underLine = true;
    }

    public void setUrlModeColor(int color) {
        urlColor = color;
        invalidate();
    }

    public void setAutoLinkOnClickListener(AutoLinkOnClickListener listener) {
        this.listener = listener;
    }

    public void setAutoLinkText(String text) {
        SpannableString spannable = new SpannableString(text);
        if (modes.contains(AutoLinkMode.MODE_URL)) {
            Matcher matcher = Patterns.WEB_URL.matcher(text);
            while (matcher.find()) {
                final String matched = matcher.group();
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (listener != null) {
                            listener.onAutoLinkTextClick(AutoLinkMode.MODE_URL, matched);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint paint) {
                        paint.setColor(urlColor);
                        paint.setUnderlineText(underLine);
                    }
                }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(spannable);
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
