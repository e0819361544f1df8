/* Stand-in for the onboarder library's page: a title, a description, an image and a colour. */
package com.chyrta.onboarder;

public class OnboarderPage {

    final String title;
    final String description;
    final int imageResId;
    int backgroundColor = android.R.color.white;

    public OnboarderPage(String title, String description, int imageResId) {
        this.title = title;
        this.description = description;
        this.imageResId = imageResId;
    }

    /** Takes a colour resource id. */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
