/*
 * Stand-in for the onboarder library's activity: shows the pages one at a time (image, title,
 * description and page colour) over a row of indicator dots, with skip, next and finish buttons.
 * Its views are built in code.
 */
package com.chyrta.onboarder;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class OnboarderActivity extends Activity {

    private List<OnboarderPage> pages = new ArrayList<>();
    private int current;
    private int activeIndicatorColor = android.R.color.white;
    private int inactiveIndicatorColor = android.R.color.darker_gray;
    private boolean darkenButtonsLayout = true;

    private LinearLayout root, indicators, buttons;
    private ImageView image;
    private TextView title, description;
    private View divider;
    private Button skip, next, finish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        image = new ImageView(this);
        root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1));
        title = text(24);
        description = text(16);
        indicators = new LinearLayout(this);
        indicators.setGravity(Gravity.CENTER);
        root.addView(indicators);
        divider = new View(this);
        divider.setBackgroundColor(Color.WHITE);
        root.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
        buttons = new LinearLayout(this);
        skip = button(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipButtonPressed();
            }
        });
        skip.setText("Skip");
        next = button(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(current + 1);
            }
        });
        next.setText("Next");
        finish = button(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinishButtonPressed();
            }
        });
        finish.setText("Finish");
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private TextView text(int size) {
        TextView view = new TextView(this);
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setPadding(32, 16, 32, 16);
        root.addView(view);
        return view;
    }

    private Button button(View.OnClickListener listener) {
        Button button = new Button(this);
        button.setOnClickListener(listener);
        buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    private void show(int index) {
        if (index < 0 || index >= pages.size()) {
            return;
        }
        current = index;
        OnboarderPage page = pages.get(index);
        image.setImageResource(page.imageResId);
        title.setText(page.title);
        description.setText(page.description);
        root.setBackgroundColor(getResources().getColor(page.backgroundColor, getTheme()));
        buttons.setBackgroundColor(darkenButtonsLayout ? 0x33000000 : Color.TRANSPARENT);
        indicators.removeAllViews();
        for (int i = 0; i < pages.size(); i++) {
            View dot = new View(this);
            dot.setBackgroundColor(getResources().getColor(i == index ? activeIndicatorColor : inactiveIndicatorColor, getTheme()));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(16, 16);
            params.setMargins(6, 12, 6, 12);
            indicators.addView(dot, params);
        }
        boolean last = index == pages.size() - 1;
        next.setVisibility(last ? View.GONE : View.VISIBLE);
        finish.setVisibility(last ? View.VISIBLE : View.GONE);
    }

    public void setOnboardPagesReady(List<OnboarderPage> pages) {
        this.pages = pages;
        show(0);
    }

    /** Takes a colour resource id. */
    public void setActiveIndicatorColor(int color) {
        activeIndicatorColor = color;
    }

    /** Takes a colour resource id. */
    public void setInactiveIndicatorColor(int color) {
        inactiveIndicatorColor = color;
    }

    public void shouldDarkenButtonsLayout(boolean darken) {
        darkenButtonsLayout = darken;
    }

    public void setDividerVisibility(int visibility) {
        divider.setVisibility(visibility);
    }

    /** Only text buttons are drawn here, so there is no floating action button to switch to. */
    public void shouldUseFloatingActionButton(boolean use) {
    }

    public void setSkipButtonTitle(CharSequence text) {
        skip.setText(text);
    }

    public void setFinishButtonTitle(CharSequence text) {
        finish.setText(text);
    }

    public void setSkipButtonHidden() {
        skip.setVisibility(View.GONE);
    }

    /** Goes to the last page. */
    public void onSkipButtonPressed() {
        show(pages.size() - 1);
    }

    public abstract void onFinishButtonPressed();
}
