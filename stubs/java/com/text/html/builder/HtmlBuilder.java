// Stand-in for the HtmlBuilder library (com.text.html.builder): builds the small HTML that
// Html.fromHtml renders, e.g. <font color="#FFFFFF">text</font>.
package com.text.html.builder;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class HtmlBuilder {

    private final StringBuilder html = new StringBuilder();
    private final List<Font> open = new ArrayList<>();

    public Font font() {
        Font font = new Font(this);
        open.add(font);
        return font;
    }

    public HtmlBuilder text(String text) {
        html.append(TextUtils.htmlEncode(text));
        return this;
    }

    /** Closes the last tag still open; does nothing when none is. */
    public HtmlBuilder close() {
        if (!open.isEmpty()) {
            open.get(open.size() - 1).close();
        }
        return this;
    }

    @Override
    public String toString() {
        return html.toString();
    }

    /** A {@code <font>} tag; its start tag is written once its attributes are set. */
    public static class Font {

        private final HtmlBuilder builder;
        private final StringBuilder attributes = new StringBuilder();
        private boolean started;

        Font(HtmlBuilder builder) {
            this.builder = builder;
        }

        public Font color(int color) {
            attributes.append(String.format(" color=\"#%06X\"", 0xFFFFFF & color));
            return this;
        }

        public Font text(String text) {
            start();
            builder.text(text);
            return this;
        }

        public HtmlBuilder close() {
            if (builder.open.remove(this)) {
                start();
                builder.html.append("</font>");
            }
            return builder;
        }

        private void start() {
            if (!started) {
                started = true;
                builder.html.append("<font").append(attributes).append('>');
            }
        }
    }
}
