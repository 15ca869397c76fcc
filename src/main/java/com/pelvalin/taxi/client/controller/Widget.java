/*
 * Draws a floating, draggable button with a text label in its own WindowManager window, placed
 * over other content. A static show builds the widget and adds its view; on the first layout the
 * full-screen window is measured, then shrunk to wrap its content and moved so it sits inside
 * those bounds. A touch listener moves the window during a drag and tells the Listener on release,
 * as a click if the position did not change or as a new Origin if it did. The remaining setters
 * change highlight, position, size and label on the view created by show.
 */
package com.pelvalin.taxi.client.controller;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelvalin.taxi.client.R;

public class Widget {

    private final Context context;
    private final WindowManager windowManager;
    /**
     * Starts full screen and not focusable; the window covers the screen only long enough to
     * measure it before show switches it to WRAP_CONTENT.
     */
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_TOAST,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

    private final Listener listener;
    private View view;
    private FrameLayout sizeView;
    private View button;
    private View highlightedButton;
    private TextView textView;

    private Widget(Context context, @Nullable Listener listener) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.listener = listener;
    }

    /**
     * The only way to build a Widget, so the view and its child views are always created and added
     * before any setter can run.
     */
    public static Widget show(Context context, @Nullable Origin origin, @Nullable Listener listener) {
        final Widget widget = new Widget(context, listener);
        widget.show(origin);
        return widget;
    }

    private void show(@Nullable final Origin origin) {
        // x and y are measured from the top-left corner, which the drag maths and the bottom-right
        // clamp below rely on.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        final int margin = context.getResources().getDimensionPixelSize(R.dimen.margin_small);
        final boolean shouldUpdateParams;
        // With no saved origin, the widget is placed in the bottom-right corner after measuring; a
        // given origin is clamped at zero, so -30 becomes 0.
        if (origin == null) {
            shouldUpdateParams = true;
        } else {
            shouldUpdateParams = false;
            params.x = Math.max(origin.x, 0);
            params.y = Math.max(origin.y, 0);
        }
        if (view == null) {
            view = LayoutInflater.from(new ContextThemeWrapper(context, R.style.AppTheme_Light)).inflate(R.layout.widget, null, false);
            sizeView = (FrameLayout) view.findViewById(R.id.widget_size);
            button = view.findViewById(R.id.widget_button);
            highlightedButton = view.findViewById(R.id.widget_button_highlighted);
            textView = (TextView) view.findViewById(R.id.widget_orders_count);
            // Raises the label above the button so it is drawn on top of it on API 21 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textView.setElevation(button.getElevation() + 20);
            }
            view.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Records both the window position and the raw touch point, so each
                            // move can be computed as an offset from the start of the gesture.
                            initialX = params.x;
                            initialY = params.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            return true;
                        case MotionEvent.ACTION_UP:
                            // A release with no change in position counts as a tap; any move of
                            // even one pixel reports a new origin instead.
                            if (initialX == params.x && initialY == params.y) {
                                if (Widget.this.listener != null) {
                                    Widget.this.listener.onWidgetButtonClicked();
                                }
                            } else {
                                if (Widget.this.listener != null) {
                                    Widget.this.listener.onWidgetOriginChanged(new Widget.Origin(params.x, params.y));
                                }
                            }
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // E.g. starting at x 100 with the finger at 500, a move to 540 puts
                            // the window at 140.
                            params.x = initialX + (int) (event.getRawX() - initialTouchX);
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);
                            windowManager.updateViewLayout(view, params);
                            return true;
                    }
                    return false;
                }
            });
            // Kept hidden while the window still covers the whole screen, and shown only after it
            // has been shrunk.
            view.setVisibility(View.INVISIBLE);
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // At this first layout the window is still MATCH_PARENT, so these are the
                    // available screen width and height.
                    final int windowWidth = view.getWidth();
                    final int windowHeight = view.getHeight();
                    view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            // After the shrink, a widget that would reach the screen edge, or one
                            // with no origin, is moved in by the margin: width 1080, view 200 and
                            // margin 16 give x 864.
                            if (params.x + view.getWidth() >= windowWidth || shouldUpdateParams) {
                                params.x = windowWidth - view.getWidth() - margin;
                            }
                            if (params.y + view.getHeight() >= windowHeight || shouldUpdateParams) {
                                params.y = windowHeight - view.getHeight() - margin;
                            }
                            windowManager.updateViewLayout(view, params);
                        }
                    });
                    // Switching to WRAP_CONTENT causes the second layout pass, where the nested
                    // listener above reads the widget's own size.
                    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    windowManager.updateViewLayout(view, params);
                    view.setVisibility(View.VISIBLE);
                }
            });
        }
        // Adds the window; the layout listeners above then run once the view is laid out.
        windowManager.addView(view, params);
    }

    /**
     * Removes the window but keeps the view, so the widget is hidden without being rebuilt.
     */
    public void hide() {
        if (view != null) {
            windowManager.removeView(view);
        }
    }

    /**
     * Swaps the two button views and turns the label to inverted text on the highlighted one so it
     * stays readable.
     */
    public void setIsHighlighted(boolean isHighlighted) {
        if (isHighlighted) {
            button.setVisibility(View.GONE);
            highlightedButton.setVisibility(View.VISIBLE);
            textView.setTextColor(context.getResources().getColor(R.color.primary_text_color_inverted));
        } else {
            button.setVisibility(View.VISIBLE);
            highlightedButton.setVisibility(View.GONE);
            textView.setTextColor(context.getResources().getColor(R.color.primary_text_color));
        }
    }

    /**
     * Moves the window at once; unlike show, the given coordinates are not clamped.
     */
    public void setOrigin(Origin origin) {
        params.x = origin.getX();
        params.y = origin.getY();
        windowManager.updateViewLayout(view, params);
    }

    /**
     * Gives the sizing frame equal width and height in pixels, so the widget stays square.
     */
    public void setSize(int size) {
        sizeView.setLayoutParams(new FrameLayout.LayoutParams(size, size));
    }

    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * Window position in pixels from the top-left; the copy constructor copies both coordinates.
     */
    public static class Origin {
        private int x;
        private int y;

        public Origin(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public Origin(Origin origin) {
            this.x = origin.x;
            this.y = origin.y;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }
    }

    /**
     * Receives touch results: a tap, or the position where a drag ended, which a caller can pass
     * back to show later.
     */
    public interface Listener {
        void onWidgetButtonClicked();
        void onWidgetOriginChanged(Origin origin);
    }

}
