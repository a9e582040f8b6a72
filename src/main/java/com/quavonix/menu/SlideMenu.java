package com.quavonix.menu;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A left menu that slides out from under the activity's window content. setActivity moves the
 * window's content (action bar included) into this view; the content slides right to uncover the
 * menu. The activity hands every touch to dispatchTouchEvent: a horizontal drag opens or closes the
 * menu, a tap on the uncovered content closes it, and every other touch reaches the content.
 */
public class SlideMenu extends FrameLayout {

    /**
     * Set while the screen's own horizontal swipes must win: the menu then takes no drags.
     */
    public boolean swipeEnabled = false;

    private final FrameLayout menuContainer;
    private final FrameLayout contentContainer;
    private boolean menuOpen = false;

    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging = false;

    public SlideMenu(Activity activity) {
        super(activity);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();

        menuContainer = new FrameLayout(activity);
        menuContainer.setVisibility(View.INVISIBLE);
        addView(menuContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        contentContainer = new FrameLayout(activity);
        addView(contentContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setBackground(int drawableRes) {
        menuContainer.setBackgroundResource(drawableRes);
    }

    public void setActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        contentContainer.addView(content);
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setLeftMenu(View menu) {
        menuContainer.removeAllViews();
        menuContainer.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The width the content slides aside: four fifths of this view.
     */
    private int getMenuWidth() {
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return width * 4 / 5;
    }

    /**
     * Slides the content aside over the given number of milliseconds.
     */
    public void openMenu(int duration) {
        menuOpen = true;
        menuContainer.setVisibility(View.VISIBLE);
        menuContainer.getLayoutParams().width = getMenuWidth();
        menuContainer.requestLayout();
        contentContainer.animate().translationX(getMenuWidth()).setDuration(duration).start();
    }

    public void closeMenu() {
        menuOpen = false;
        contentContainer.animate().translationX(0).setDuration(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (!menuOpen) {
                    menuContainer.setVisibility(View.INVISIBLE);
                }
            }
        }).start();
    }

    public boolean isMenuOpen() {
        return menuOpen;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (!dragging && !swipeEnabled && Math.abs(dx) > touchSlop && Math.abs(dx) > 2 * Math.abs(dy)
                        && (menuOpen ? dx < 0 : dx > 0)) {
                    // The drag now belongs to the menu: the content's gesture is cancelled.
                    dragging = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    if (menuOpen) {
                        closeMenu();
                    } else {
                        openMenu(0);
                    }
                    return true;
                }
                if (menuOpen && ev.getX() > getMenuWidth()) {
                    closeMenu();
                    return true;
                }
                break;
        }

        if (dragging || (menuOpen && ev.getX() > getMenuWidth())) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
