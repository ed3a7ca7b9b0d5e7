/*
 * Stand-in for the SimpleTooltip library, which no registry here serves: only the members the app
 * calls. show() puts the content view, with the text in its label, in a popup window beside the
 * anchor view on the side the gravity names; it draws no arrow and no animation.
 */
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {

    private final Builder builder;
    private final PopupWindow popupWindow;

    private SimpleTooltip(Builder builder) {
        this.builder = builder;
        ((TextView) builder.contentView.findViewById(builder.textViewId)).setText(builder.text);
        popupWindow = new PopupWindow(builder.contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
    }

    public void show() {
        View anchor = builder.anchorView;
        View content = builder.contentView;
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // Any gravity other than TOP puts the tooltip below the anchor, whereas the library can
        // also place it at the start, end or centre. For TOP, an anchor height of 48, content
        // height of 30 and margin of 8 give an offset of -86, which lifts the popup from the
        // anchor's bottom edge to just above it.
        int yOffset = builder.gravity == Gravity.TOP
                ? -(anchor.getHeight() + content.getMeasuredHeight() + (int) builder.margin)
                : (int) builder.margin;
        popupWindow.showAsDropDown(anchor, 0, yOffset);
    }

    public static class Builder {

        private View anchorView;
        private int gravity = Gravity.BOTTOM;
        private CharSequence text = "";
        private View contentView;
        private int textViewId;
        private float margin;

        public Builder(Context context) {
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder animated(boolean animated) {
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder contentView(View contentView, int textViewId) {
            this.contentView = contentView;
            this.textViewId = textViewId;
            return this;
        }

        public Builder margin(float margin) {
            this.margin = margin;
            return this;
        }

        public Builder arrowColor(int arrowColor) {
            return this;
        }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
