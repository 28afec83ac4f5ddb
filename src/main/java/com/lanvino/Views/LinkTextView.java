/*
 * Makes URL links respond to taps and long presses, while touches elsewhere fall through to the
 * parent. On each ACTION_DOWN, a shared LinkTouchMovementMethod finds the clickable span under the
 * finger, records a hit in linkTouched, selects the span and feeds the gesture to a detector bound
 * to it. The view's onTouchEvent returns that flag. setupLinkTextViewStyle switches between link
 * mode and a plain mode that uses the normal text colors.
 */
package com.lanvino.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Views.span.ClickableSpanCompat;

public class LinkTextView extends AppCompatTextView {

    /**
     * Written only by LinkTouchMovementMethod on ACTION_DOWN, and kept until the next down event.
     */
    private boolean linkTouched;
    /**
     * Captured at construction so link mode can restore them after plain mode replaced them with
     * the text colors.
     */
    private ColorStateList linkColors;

    public LinkTextView(Context context){
        super(context);
        initLinkColors(context);
    }

    public LinkTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        initLinkColors(context);
    }

    public LinkTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initLinkColors(context);
    }

    private void initLinkColors(Context context){
        linkColors = this.getLinkTextColors();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event){

        // super runs first so the movement method sees every event; the view claims the touch only
        // if the gesture began on a link.
        super.onTouchEvent(event);
        if(this.linkTouched){
            return true;
        }
        else return false;
    }

    public void setTextViewHTML(String html)
    {
        Spanned sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        setText(strBuilder);
    }

    @Override
    public boolean hasFocusable() {
        // Reports no focusable content to containers that ask.
        return false;
    }

    public void setupLinkTextViewStyle(boolean linkEnabled){
        if(linkEnabled){
            // The auto-link mask applies at the next setText, so text set before this call is not
            // linkified by it.
            this.setAutoLinkMask(Linkify.WEB_URLS);
            this.setMovementMethod(LinkTouchMovementMethod.getInstance());
            this.setLinkTextColor(linkColors);
        }
        else{
            this.setAutoLinkMask(0);
            this.setMovementMethod(null);
            this.setLinkTextColor(this.getTextColors());

            // Rebuilds the text from its plain characters, dropping existing spans, and covers it
            // with one click span that does nothing and draws no underline.
            SpannableString spannedText = new SpannableString(this.getText().toString());
            spannedText.setSpan(new ClickableSpan(){
                @Override
                public void updateDrawState(TextPaint ds){
                    ds.setUnderlineText(false);
                }
                @Override
                public void onClick(View view) { }
            }, 0, spannedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.setText(spannedText);
        }
    }

    //==================================================================================//
    // 						[CLASSES INTERNAS]
    //==================================================================================//

    static public class LinkTouchMovementMethod extends LinkMovementMethod {

        private static LinkTouchMovementMethod instance;
        private GestureDetector gestureDetector;

        /**
         * Lazily created single instance shared by every LinkTextView, so gestureDetector belongs
         * to whichever link was pressed last.
         */
        public static LinkTouchMovementMethod getInstance(){
            if(instance == null) {
                instance = new LinkTouchMovementMethod();
            }
            return instance;
        }

        private void setupGestureDetector(final View view, final ClickableSpan span){

            // A new detector per pressed link. A confirmed single tap, which waits out the
            // double-tap window, calls onClick. A long press calls onLongClick only for
            // ClickableSpanCompat spans.
            gestureDetector = new GestureDetector(OneTalkApplication.getInstance(), new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapConfirmed(MotionEvent motionEvent){
                    if(span != null) span.onClick(view);
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent motionEvent){
                    if(span != null && span instanceof ClickableSpanCompat) {
                        ClickableSpanCompat.class.cast(span).onLongClick(view);
                    }
                }
            });
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            boolean flag;

            if(!(widget instanceof  LinkTextView)) flag = Touch.onTouchEvent(widget, buffer, event);
            else {

                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        //extract link from position
                        int x = (int) event.getX();
                        int y = (int) event.getY();

                        // Maps view coordinates to layout coordinates: x 50 with 10 px total left
                        // padding and no scroll gives 40. That point is then turned into a line
                        // and a character offset.
                        x -= widget.getTotalPaddingLeft();
                        y -= widget.getTotalPaddingTop();

                        x += widget.getScrollX();
                        y += widget.getScrollY();

                        Layout layout = widget.getLayout();
                        int line = layout.getLineForVertical(y);
                        int off = layout.getOffsetForHorizontal(line, x);

                        ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
                        // No span at that offset: clear the flag and selection, let Touch scroll,
                        // and report the event unhandled.
                        if(links.length == 0) {
                            flag = false;
                            ((LinkTextView) widget).linkTouched = flag;
                            Selection.removeSelection(buffer);

                            Touch.onTouchEvent(widget, buffer, event);
                            return false;
                        }

                        else{
                            flag = true;
                            ((LinkTextView) widget).linkTouched = flag;

                            //if a link has been touched, set up gesture detector to respond to it
                            setupGestureDetector(widget, links[0]);

                            // Highlights the pressed link; only the first span at the offset is
                            // used.
                            Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                            break;
                        }
                    }
                }

                // After a link press, every event, including this down event, goes to the
                // detector, which needs the down to recognise taps.
                if(((LinkTextView) widget).linkTouched) {
                    gestureDetector.onTouchEvent(event);
                }
                flag = true;
            }

            return flag;
        }
    }
}
