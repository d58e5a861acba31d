/*
 * Stand-in for the side menu library com.special.ResideMenu (AndroidResideMenu), which is not
 * served to this build. It is a small working menu written from the app's callers, with only the
 * members they call: the activity's content is moved into this view, and opening the menu shrinks
 * the content to the right and shows the menu items on the left; closing puts the content back
 * and hides the items. No animation. setBackground takes a colour, as the callers pass one.
 */
package com.special.ResideMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Declares no DIRECTION_LEFT or DIRECTION_RIGHT constants, so callers pass the directions as plain
 * numbers.
 */
public class ResideMenu extends FrameLayout {

    /** Called when the menu opens and when it closes. */
    public interface OnMenuListener {
        void openMenu();

        void closeMenu();
    }

    private final ScrollView menuScroll;
    private final LinearLayout menuLayout;
    private final View shadowView;
    private View activityView;

    private OnMenuListener menuListener;
    private float scaleValue = 0.5f;
    private boolean opened = false;
    private boolean shadowVisible = true;

    // touch state of the current gesture
    private float downX;
    private float downY;
    private boolean swiping = false;
    private boolean downOnContent = false;

    public ResideMenu(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;

        menuScroll = new ScrollView(context);
        menuLayout = new LinearLayout(context);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        menuLayout.setGravity(Gravity.CENTER_VERTICAL);
        menuLayout.setPadding((int) (12 * density), (int) (48 * density), 0, (int) (48 * density));
        menuScroll.setFillViewport(true);
        menuScroll.addView(menuLayout, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        menuScroll.setVisibility(View.GONE);
        addView(menuScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        shadowView = new View(context);
        shadowView.setBackgroundColor(Color.argb(96, 0, 0, 0));
        shadowView.setVisibility(View.GONE);
        addView(shadowView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        setBackgroundColor(Color.DKGRAY);
    }

    /**
     * Moves the activity's window content into this view and puts this view in its place, so the
     * menu can be shown beside the content.
     */
    public void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        activityView = decor.getChildAt(0);
        decor.removeViewAt(0);
        addView(activityView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decor.addView(this, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenuListener(OnMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    /** The size of the content, as a fraction, while the menu is open. */
    public void setScaleValue(float scaleValue) {
        this.scaleValue = scaleValue;
    }

    /** Adds an item to the menu. Only the left side (direction 0) is used by the callers. */
    public void addMenuItem(ResideMenuItem menuItem, int direction) {
        // The direction is ignored and every item joins the one left-hand list, whereas the
        // library keeps a separate right-hand menu for DIRECTION_RIGHT.
        menuLayout.addView(menuItem, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Shows the menu items and moves the content aside. */
    public void openMenu(int direction) {
        // The direction is ignored here: the content always moves right to show the left list,
        // where the library can open a right-hand menu instead.
        opened = true;
        menuScroll.setVisibility(View.VISIBLE);
        if (activityView != null) {
            transform(activityView, scaleValue);
            transform(shadowView, scaleValue + 0.02f);
        }
        shadowView.setVisibility(shadowVisible ? View.VISIBLE : View.GONE);
        // The listener runs at once, inside this call; the library calls it from its opening
        // animation.
        if (menuListener != null) {
            menuListener.openMenu();
        }
    }

    /** Hides the menu items and gives the content its whole place back. */
    public void closeMenu() {
        opened = false;
        if (activityView != null) {
            transform(activityView, 1f);
        }
        transform(shadowView, 1f);
        shadowView.setVisibility(View.GONE);
        menuScroll.setVisibility(View.GONE);
        // This runs synchronously too, where the library waits for its closing animation to end.
        if (menuListener != null) {
            menuListener.closeMenu();
        }
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * The library keeps a list of views on which a swipe does not open the menu. No caller adds
     * such a view, so this stand-in keeps no list and there is nothing to clear.
     */
    public void clearIgnoredViewList() {
    }

    /** Whether a shadow is drawn behind the content while the menu is open. */
    public void setShadowVisible(boolean isVisible) {
        shadowVisible = isVisible;
        shadowView.setVisibility(isVisible && opened ? View.VISIBLE : View.GONE);
    }

    /** Paints the area behind the content (the menu's background) with a colour. */
    public void setBackground(int colour) {
        // This sets a plain colour, where the library's setBackground takes a drawable resource
        // id, shown as an image behind the menu.
        setBackgroundColor(colour);
    }

    /**
     * The activity hands every touch to this method. A horizontal swipe to the right opens the
     * menu and one to the left closes it; while the menu is open, a tap on the content closes it.
     * All other touches go on to the views, the activity's content included.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                downOnContent = opened && isOnContent(ev.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swiping) {
                    float dx = ev.getX() - downX;
                    float dy = ev.getY() - downY;
                    float minDistance = 60 * getResources().getDisplayMetrics().density;
                    if (Math.abs(dx) > minDistance && Math.abs(dx) > 2 * Math.abs(dy)
                            && (opened ? dx < 0 : dx > 0)) {
                        swiping = true;
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        if (opened) {
                            closeMenu();
                        } else {
                            openMenu(0);
                        }
                    }
                }
                break;
            default:
                break;
        }

        boolean ends = ev.getActionMasked() == MotionEvent.ACTION_UP
                || ev.getActionMasked() == MotionEvent.ACTION_CANCEL;
        if (swiping) {
            if (ends) {
                swiping = false;
            }
            return true;
        }
        if (downOnContent) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && opened) {
                closeMenu();
            }
            if (ends) {
                downOnContent = false;
            }
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** True when x lies on the shrunk content of an open menu. */
    private boolean isOnContent(float x) {
        return x >= getWidth() * 1.5f * (1f - scaleValue);
    }

    /** Scales a view towards a point right of this view, so its left part leaves room for the menu. */
    private void transform(View view, float scale) {
        view.setPivotX(getWidth() * 1.5f);
        view.setPivotY(getHeight() * 0.5f);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }
}
