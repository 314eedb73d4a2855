/*
 * A horizontally scrolling row of tab buttons over an indicator bar, both taken from the inflated
 * tabs layout. The observable selectedTab holds the chosen index: button clicks set it, and its
 * subscriber dims the unselected buttons, moves the indicator under the chosen one and scrolls it
 * towards the centre. Button edges are only known after layout, so onLayout repeats that work
 * without animation.
 */
package au.org.lorlalor.birdata.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import au.org.lorlalor.birdata.R;

import com.renlevan.bind.Obs;
import com.renlevan.bind.Subscriber;

import java.util.ArrayList;
import java.util.List;

public class TabView extends HorizontalScrollView {

    List<Tab> tabs = new ArrayList<>();

    public Obs<Integer> selectedTab = new Obs<>(0);

    public TabView(Context context) {
        super(context);
        init();
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init() {
        inflate(getContext(), R.layout.tabs, this);
        setHorizontalScrollBarEnabled(false);

        selectedTab.subscribe(new Subscriber<Integer>() {
            @Override
            public void changed(Integer val) {
                // Ignores an index past the last tab, such as a selection made before that tab is
                // added.
                if(val < tabs.size()) {
                    updateTabs();
                    updateIndicator();
                    updateScrollPosition(true);
                }
            }
        });
    }

    LinearLayout itemsContainer() {
        return (LinearLayout) findViewById(R.id.tab_items_container);
    }

    TabIndicatorView indicator() {
        return (TabIndicatorView) findViewById(R.id.tab_indicator);
    }

    public void addTabs(String... titles) {
        for (String title : titles) {
            addTab(title);
        }
    }

    class Tab {
        Button button;
        String title;
    }

    public void addTab(String title) {
        Tab t = new Tab();
        t.title = title;
        t.button = new Button(getContext());
        t.button.setBackgroundResource(R.drawable.button);
        t.button.setText(title);
        t.button.setOnClickListener(clickListener);

        Styler.style(t.button)
                .textColor(android.R.color.white)
                .bold()
                .textSizeDp(14)
                .paddingDp(6, 12);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        t.button.setLayoutParams(params);

        tabs.add(t);
        itemsContainer().addView(t.button);

        // Dims the new button at once if it is not selected; requestLayout leads to onLayout,
        // where the indicator and scroll position are set from the measured edges.
        updateTabs();
        requestLayout();
    }

    OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only buttons created by addTab carry this listener, so the clicked view is found in
            // tabs.
            selectedTab.set(buttonIndex(v));
        }
    };

    void updateTabs() {
        int i = 0;
        for (Tab tab : tabs) {
            if(i == selectedTab.get()) {
                // The selected tab is fully opaque and every other tab is drawn at half alpha.
                tab.button.setAlpha(1);
            } else {
                tab.button.setAlpha(0.5f);
            }
            i += 1;
        }
    }

    void updateIndicator() {
        Tab selectedTab = tabs.get(this.selectedTab.get());
        indicator().setIndicatorPosition(selectedTab.button.getLeft(), selectedTab.button.getRight());
    }

    void updateScrollPosition(boolean animated) {
        Tab selectedTab = tabs.get(this.selectedTab.get());
        // centre the selected button in the visible area
        int scroll = (selectedTab.button.getLeft() + selectedTab.button.getRight() - getWidth()) / 2;

        if(animated)
            smoothScrollTo(scroll, 0);
        else
            scrollTo(scroll, 0);
    }


    int buttonIndex(View v) {
        for (int i = 0; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);
            if(tab.button == v) {
                return i;
            }
        }
        // -1 when the view is not one of the tab buttons.
        return -1;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateTabs();
        // With no tabs the lookups by selected index below would fail, so layout stops after the
        // dimming pass.
        if (tabs.isEmpty()) return;
        updateIndicator();
        updateScrollPosition(false);
    }
}
