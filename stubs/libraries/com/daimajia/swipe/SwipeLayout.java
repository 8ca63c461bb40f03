// Stand-in replacement for the daimajia AndroidSwipeLayout library (SwipeLayout), written for this
// project: a FrameLayout row whose last child (the surface) slides left, by drag or by open()/close(),
// to show its first child (the bottom view), which is kept against the right edge.
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub handles only a bottom view on the right, revealed by sliding the surface left. The
 * library also supports other drag edges and show modes, chosen by attributes or setters this stub
 * lacks.
 */
public class SwipeLayout extends FrameLayout {

    public enum Status {
        Middle, Open, Close
    }

    public interface SwipeListener {

        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        /** The surface moved; leftOffset/topOffset are its new left/top in this layout. */
        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        /** The user let go of a drag, with the velocity in pixels per second. */
        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private static final long ANIMATION_DURATION_MS = 200;

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private final int minFlingVelocity;

    /** Horizontal shift of the surface: 0 = closed, minus the bottom view's width = open. */
    private int offset;
    private ValueAnimator animator;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private int downOffset;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public Status getOpenStatus() {
        if (offset == 0) {
            return Status.Close;
        }
        return offset == -revealWidth() ? Status.Open : Status.Middle;
    }

    /** Slides the surface open. */
    public void open() {
        animateTo(-revealWidth());
    }

    /** Slides the surface shut. */
    public void close() {
        animateTo(0);
    }

    private View surfaceView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private View bottomView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private int revealWidth() {
        View bottom = bottomView();
        if (bottom == null) {
            return 0;
        }
        return bottom.getWidth() > 0 ? bottom.getWidth() : bottom.getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = bottomView();
        if (bottomView != null) {
            int end = getWidth() - getPaddingRight();
            bottomView.layout(end - bottomView.getMeasuredWidth(), bottomView.getTop(), end, bottomView.getBottom());
            int shown = offset == 0 ? INVISIBLE : VISIBLE;
            if (bottomView.getVisibility() != shown && bottomView.getVisibility() != GONE) {
                bottomView.setVisibility(shown);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.end();
        }
        super.onDetachedFromWindow();
    }

    private void animateTo(int target) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (target == offset) {
            return;
        }
        if (!isAttachedToWindow() || getWidth() == 0) {
            setOffset(target);
            return;
        }
        animator = ValueAnimator.ofInt(offset, target);
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.addUpdateListener(animation -> setOffset((Integer) animation.getAnimatedValue()));
        animator.start();
    }

    private void setOffset(int newOffset) {
        int reveal = revealWidth();
        newOffset = Math.max(-reveal, Math.min(0, newOffset));
        if (newOffset == offset) {
            return;
        }
        int oldOffset = offset;
        offset = newOffset;

        View surface = surfaceView();
        if (surface != null) {
            surface.setTranslationX(newOffset);
        }
        View bottom = bottomView();
        if (bottom != null && bottom.getVisibility() != GONE) {
            bottom.setVisibility(newOffset == 0 ? INVISIBLE : VISIBLE);
        }

        List<SwipeListener> current = new ArrayList<>(listeners);
        for (SwipeListener listener : current) {
            if (oldOffset == 0) {
                listener.onStartOpen(this);
            } else if (oldOffset == -reveal) {
                listener.onStartClose(this);
            }
        }
        int surfaceLeft = (surface != null ? surface.getLeft() : 0) + newOffset;
        int surfaceTop = surface != null ? surface.getTop() : 0;
        for (SwipeListener listener : current) {
            listener.onUpdate(this, surfaceLeft, surfaceTop);
        }
        for (SwipeListener listener : current) {
            if (newOffset == 0) {
                listener.onClose(this);
            } else if (newOffset == -reveal) {
                listener.onOpen(this);
            }
        }
    }

    // Touch: a horizontal move past the touch slop becomes a drag of the surface; anything else is
    // left to the children and to this view's own click handling.

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.clear();
        }
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (bottomView() == null) {
            return super.onInterceptTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    startDragIfHorizontal(event);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bottomView() == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                super.onTouchEvent(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && startDragIfHorizontal(event)) {
                    // The gesture is a drag now, not a click.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    setOffset(downOffset + (int) (event.getX() - downX));
                } else {
                    super.onTouchEvent(event);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    release();
                } else {
                    super.onTouchEvent(event);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void startGesture(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        downOffset = offset;
        dragging = false;
    }

    private boolean startDragIfHorizontal(MotionEvent event) {
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            downX = event.getX();
            downOffset = offset;
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }

    private void release() {
        dragging = false;
        float xvel = 0;
        float yvel = 0;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            xvel = velocityTracker.getXVelocity();
            yvel = velocityTracker.getYVelocity();
        }
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onHandRelease(this, xvel, yvel);
        }
        int reveal = revealWidth();
        boolean open;
        if (xvel <= -minFlingVelocity) {
            open = true;
        } else if (xvel >= minFlingVelocity) {
            open = false;
        } else {
            // Without a fling, this stub opens once the surface is past half the bottom view. The
            // library uses different thresholds depending on whether the row was open or closed
            // before the drag.
            open = offset < -reveal / 2;
        }
        animateTo(open ? -reveal : 0);
    }
}
