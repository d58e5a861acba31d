/*
 * Builds a row of text tabs inside a horizontally scrolling container from the attached pager's
 * adapter, and draws the indicator, underline and dividers itself in onDraw. The inner
 * PageListener is registered on the pager. It updates the shared state currentPosition,
 * currentPositionOffset and selectedPosition, scrolls the strip, redraws it, and then forwards
 * each event to the optional delegate. The tabs are built once, from the adapter's count, when
 * setViewPager runs, so the pager must already have its adapter at that point. Colour and size
 * setters only redraw, while text and layout setters restyle every tab.
 */
package com.meldanex.playerss;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's tab strip for a ViewPager: one text tab per page (titles from the pager's adapter),
 * a tap on a tab shows its page, and an indicator under the current tab follows the paging. Below
 * the tabs runs an underline, between them dividers. Sizes given to the setters are pixels.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * The scroll view's only child. Child i is the tab for page i, and onDraw, scrollToChild and
     * updateTabStyles all depend on that order.
     */
    private final LinearLayout tabsContainer;
    private final PageListener pageListener = new PageListener();
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegatePageListener;

    /**
     * Stays 0 before setViewPager or when the pager has no adapter. Every drawing and scrolling
     * path returns early on 0, because there is no child to read.
     */
    private int tabCount;
    /**
     * currentPosition is the page at the left of the current scroll, as onPageScrolled reports it.
     * currentPositionOffset is the fraction from 0 to 1 towards the next page. Together they place
     * the indicator.
     */
    private int currentPosition;
    private float currentPositionOffset;
    /**
     * Only this tab gets setSelected(true), which makes it use the selected colour of
     * tabTextColor.
     */
    private int selectedPosition;
    /**
     * The last x passed to scrollTo, so repeated page-scroll events with the same target do not
     * scroll again.
     */
    private int lastScrollX;

    private final Paint rectPaint;
    private final Paint dividerPaint;

    /**
     * ARGB colours. The underline and divider defaults are black with alpha 0x1A, so they appear
     * as a faint grey line.
     */
    private int indicatorColor = 0xFF666666;
    private int underlineColor = 0x1A000000;
    private int dividerColor = 0x1A000000;
    private int indicatorHeight;
    private int underlineHeight;
    private int dividerWidth;
    private final int dividerPadding;
    private final int tabPadding;
    private final int scrollOffset;
    private final int tabTextSize;
    /**
     * When true, each tab gets zero width and weight 1, so all tabs share the strip width equally.
     * Otherwise each tab wraps its own text.
     */
    private boolean shouldExpand = false;
    private boolean textAllCaps = true;
    private ColorStateList tabTextColor = ColorStateList.valueOf(0xFF666666);

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the container to at least the view's width, which lets expanded tabs fill the
        // strip when their text is short.
        setFillViewport(true);
        // A ViewGroup skips onDraw by default. Without this call the indicator, underline and
        // dividers would never appear.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A HorizontalScrollView takes a single child, so every tab goes into this container.
        addView(tabsContainer);

        // Converted once here. For example, at density 2 the indicator is 16 px tall and
        // scrollOffset is 104 px.
        indicatorHeight = dp(8);
        underlineHeight = dp(2);
        dividerWidth = dp(1);
        dividerPadding = dp(12);
        tabPadding = dp(24);
        scrollOffset = dp(52);
        // Converted from 14sp to px once here, then applied as COMPLEX_UNIT_PX in updateTabStyles
        // so it is not scaled twice.
        tabTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics());

        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);
        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);
    }

    /**
     * Truncates to int. For example, 52dp at density 1.5 gives 78 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * Builds one tab per page of the pager's adapter (set the adapter first) and follows the
     * pager from now on.
     */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // The listener is registered before the tabs are built, so page events never arrive while
        // the strip is unattached.
        pager.addOnPageChangeListener(pageListener);
        buildTabs();
    }

    /**
     * Receives the pager's page events after the strip has handled them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    /**
     * Rebuilds from scratch, so calling it again replaces the old tabs. It starts the indicator on
     * the pager's current item with no offset.
     */
    private void buildTabs() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        tabCount = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < tabCount; i++) {
            addTab(i, adapter.getPageTitle(i));
        }
        currentPosition = pager.getCurrentItem();
        selectedPosition = currentPosition;
        currentPositionOffset = 0f;
        updateTabStyles();
    }

    /**
     * position is captured per tab. A tap only asks the pager to move; the restyling happens
     * later, when onPageSelected arrives.
     */
    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        // Keeps every tab on one line, so long titles do not change the strip's height.
        tab.setSingleLine();
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(position);
            }
        });
        tabsContainer.addView(tab);
    }

    /**
     * Replaces each tab's layout params on every call, so toggling shouldExpand takes effect.
     * requestLayout is needed because tab widths may change.
     */
    private void updateTabStyles() {
        for (int i = 0; i < tabCount; i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            LinearLayout.LayoutParams params = shouldExpand
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            tab.setLayoutParams(params);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
            tab.setTextColor(tabTextColor);
            tab.setAllCaps(textAllCaps);
            tab.setSelected(i == selectedPosition);
        }
        requestLayout();
        invalidate();
    }

    /**
     * The target is the tab's left edge plus the in-page offset, minus scrollOffset. For example,
     * with left 600, offset 40 and scrollOffset 104 the target is 536. Only page 0 at rest keeps
     * target 0, so the first tab stays flush with the edge.
     */
    private void scrollToChild(int position, int offset) {
        if (tabCount == 0) return;
        int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
        if (position > 0 || offset > 0) {
            newScrollX -= scrollOffset;
        }
        if (newScrollX != lastScrollX) {
            lastScrollX = newScrollX;
            scrollTo(newScrollX, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Returns early in the layout editor, and also with no tabs, because
        // getChildAt(currentPosition) would be null.
        if (isInEditMode() || tabCount == 0) return;
        final int height = getHeight();

        // indicator under the current tab, sliding towards the next one while paging
        View currentTab = tabsContainer.getChildAt(currentPosition);
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        // The bound check stops reading past the last tab. On the last page the indicator stays
        // under that tab.
        if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            // Linear interpolation between the two tabs' edges. For example, current 0..200, next
            // 200..350 and offset 0.25 give left 50 and right 237.5.
            lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
            lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
        }
        rectPaint.setColor(indicatorColor);
        // Drawn before the underline, so the underline paints over the indicator's lower part.
        canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);

        // underline across the whole strip
        rectPaint.setColor(underlineColor);
        // Spans the container's width rather than the view's, so the line covers every tab,
        // including tabs scrolled out of sight.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);

        // dividers between the tabs
        dividerPaint.setColor(dividerColor);
        dividerPaint.setStrokeWidth(dividerWidth);
        // Draws one divider fewer than the number of tabs, each at a tab's right edge and inset by
        // dividerPadding top and bottom.
        for (int i = 0; i < tabCount - 1; i++) {
            View tab = tabsContainer.getChildAt(i);
            canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentPositionOffset = positionOffset;
            if (tabCount > 0) {
                // Converts the fraction into pixels of the current tab's width. For example, 0.5
                // of a 180 px tab scrolls 90 px past its left edge.
                scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
            }
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // When the pager comes to rest, snaps to the pager's current item with no offset.
                // This corrects for the int truncation applied during the drag.
                scrollToChild(pager.getCurrentItem(), 0);
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            selectedPosition = position;
            // Restyles every tab so the selected state moves to the new page's tab.
            updateTabStyles();
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
        invalidate();
    }

    public void setIndicatorHeight(int indicatorLineHeightPx) {
        this.indicatorHeight = indicatorLineHeightPx;
        invalidate();
    }

    public void setUnderlineColor(int underlineColor) {
        this.underlineColor = underlineColor;
        invalidate();
    }

    public void setUnderlineHeight(int underlineHeightPx) {
        this.underlineHeight = underlineHeightPx;
        invalidate();
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
        invalidate();
    }

    public void setDividerWidth(int dividerWidthPx) {
        this.dividerWidth = dividerWidthPx;
        invalidate();
    }

    /**
     * Calls updateTabStyles rather than just invalidate, because tab widths and text change and
     * need a relayout.
     */
    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        updateTabStyles();
    }

    public void setAllCaps(boolean textAllCaps) {
        this.textAllCaps = textAllCaps;
        updateTabStyles();
    }

    public void setTextColor(int textColor) {
        // A single colour for every state, so the selected tab no longer looks different.
        this.tabTextColor = ColorStateList.valueOf(textColor);
        updateTabStyles();
    }

    /**
     * Takes a colour or a colour state list; the tab of the current page is drawn selected.
     */
    public void setTextColorResource(int resId) {
        // Resolves either a plain colour resource or a selector resource into a ColorStateList.
        this.tabTextColor = ContextCompat.getColorStateList(getContext(), resId);
        updateTabStyles();
    }
}
