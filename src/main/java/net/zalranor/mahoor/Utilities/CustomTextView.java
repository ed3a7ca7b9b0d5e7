/*
 * Shows text in the font loaded from the asset fonts/iransans.ttf and, in setText, turns each
 * ASCII digit into the character U+06F0 plus that digit's value before TextView stores it.
 * TextView's own constructor passes any XML text through the overridden setText, so that text is
 * converted too.
 */
package net.zalranor.mahoor.Utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(attrs);
    }

    public CustomTextView(Context context) {
        super(context);
    }

    private void setCustomFont(AttributeSet attrs) {
        Typeface tf = Typeface.createFromAsset(getContext()
                .getAssets(), "fonts/iransans.ttf");
        setTypeface(tf);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Setting the font here as well means a view made with the one-argument constructor, which
        // skips setCustomFont, still gets the font on its first setText.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/iransans.ttf");
        setTypeface(tf);

        // A null text is shown as empty, as TextView does.
        String persianText = text == null ? "" : text.toString();

        // PERSIAN NUMBERS
        persianText = persianText.replaceAll("[1]","\u06f1");
        persianText = persianText.replaceAll("[2]","\u06f2");
        persianText = persianText.replaceAll("[3]","\u06f3");
        persianText = persianText.replaceAll("[4]","\u06f4");
        persianText = persianText.replaceAll("[5]","\u06f5");
        persianText = persianText.replaceAll("[6]","\u06f6");
        persianText = persianText.replaceAll("[7]","\u06f7");
        persianText = persianText.replaceAll("[8]","\u06f8");
        persianText = persianText.replaceAll("[9]","\u06f9");
        persianText = persianText.replaceAll("[0]","\u06f0");

        super.setText(persianText, type);
    }
}
