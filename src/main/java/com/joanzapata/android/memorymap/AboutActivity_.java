/*
 * Binds the about screen's text views once its layout is set, sends taps on its clickable texts to
 * the matching handler of the base activity, and makes the action bar's home item act as back.
 * onCreate sets the layout through the overridden setContentView, which runs afterSetContentView_.
 * That fills every view field and wires the listener before init is called, so init can rely on
 * all of them. IntentBuilder_ names this subclass in its explicit intent, so these hooks run
 * whenever the screen is started through it.
 */
package com.joanzapata.android.memorymap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jzap.memorymap.R;

/**
 * Launchable subclass of AboutActivity that binds views and wires the clickable texts. Start it
 * through intent(...).
 */
public final class AboutActivity_
    extends AboutActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs before the layout is set and any view is bound.
        super.onCreate(savedInstanceState);
        // This goes through the overridden setContentView below, which is what triggers view
        // binding and init.
        setContentView(R.layout.activity_about);
    }

    /**
     * init runs only after all view fields are assigned and the clicks are wired.
     */
    private void afterSetContentView_() {
        likeIt = ((TextView) findViewById(R.id.likeIt));
        rateIt = ((TextView) findViewById(R.id.rateIt));
        detail_developedBy_label = ((TextView) findViewById(R.id.detail_developedBy_label));
        detail_developedBy = ((TextView) findViewById(R.id.detail_developedBy));
        detail_featured_label = ((TextView) findViewById(R.id.detail_featured_label));
        detail_featured_appxoid = ((TextView) findViewById(R.id.detail_featured_appxoid));
        detail_featured_tuttoandroid = ((TextView) findViewById(R.id.detail_featured_tuttoandroid));
        detail_featured_appium = ((TextView) findViewById(R.id.detail_featured_appium));
        detail_featured_appllio = ((TextView) findViewById(R.id.detail_featured_appllio));
        detail_italian_label = ((TextView) findViewById(R.id.detail_italian_label));
        detail_italian = ((TextView) findViewById(R.id.detail_italian));
        detail_french_label = ((TextView) findViewById(R.id.detail_french_label));
        detail_french = ((TextView) findViewById(R.id.detail_french));
        detail_version_label = ((TextView) findViewById(R.id.detail_version_label));
        detail_version = ((TextView) findViewById(R.id.detail_version));
        detail_russian_label = ((TextView) findViewById(R.id.detail_russian_label));
        detail_russian = ((TextView) findViewById(R.id.detail_russian));
        detail_polish_label = ((TextView) findViewById(R.id.detail_polish_label));
        detail_polish = ((TextView) findViewById(R.id.detail_polish));
        detailTitle = ((TextView) findViewById(R.id.detailTitle));
        detailDescription = ((TextView) findViewById(R.id.detailDescription));
        // Only these ids get the listener. The version, French, featured-label and title texts
        // stay untappable.
        int[] clickableIds_ = {R.id.rateIt, R.id.likeIt, R.id.detail_featured_appxoid,
                R.id.detail_featured_appium, R.id.detail_featured_tuttoandroid,
                R.id.detail_featured_appllio, R.id.detail_developedBy_label, R.id.detail_developedBy,
                R.id.detail_russian_label, R.id.detail_russian, R.id.detail_polish_label,
                R.id.detail_polish, R.id.detail_italian_label, R.id.detail_italian};
        for (int id : clickableIds_) {
            // If an id is missing from the layout, findViewById returns null and this line throws.
            findViewById(id).setOnClickListener(onClick_);
        }
        init();
    }

    /**
     * One listener serves every wired id and dispatches on the tapped view's id.
     */
    private final View.OnClickListener onClick_ = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            // The rate and like texts lead to the same handler.
            if (id == R.id.rateIt || id == R.id.likeIt) {
                onRateItClicked();
            } else if (id == R.id.detail_featured_appxoid) {
                onAppxoidClicked();
            } else if (id == R.id.detail_featured_appium) {
                onAppiumClicked();
            } else if (id == R.id.detail_featured_tuttoandroid) {
                onTuttoAndroidClicked();
            } else if (id == R.id.detail_featured_appllio) {
                onAppllioClicked();
            } else if (id == R.id.detail_developedBy_label || id == R.id.detail_developedBy) {
                onTwitterClicked();
            } else if (id == R.id.detail_russian_label || id == R.id.detail_russian) {
                onRussianTranslatorClicked();
            } else if (id == R.id.detail_polish_label || id == R.id.detail_polish) {
                onPolishTranslatorClicked();
            } else {
                onItalianClicked();
            }
        }

    };

    @Override
    public void setContentView(int layoutResID) {
        // The layout must be inflated first, because findViewById finds nothing before it.
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    public static AboutActivity_.IntentBuilder_ intent(Context context) {
        return new AboutActivity_.IntentBuilder_(context);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // The base gets first say, and home is handled here only if the base declines.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Returning false lets other menu handlers try the item.
        return false;
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            // The explicit intent names this subclass rather than the base, so the binding above
            // runs.
            intent_ = new Intent(context, AboutActivity_.class);
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}
