/*
 * Shows the app's about screen: once the annotation framework has bound the views, init sets fonts
 * and fills in the version. Each click handler opens an outside target (the store, a web page or a
 * mail popup) and then logs an analytics event under the about category, passing an action value
 * that tells the entries apart where they share a label. onResume logs a screen view, and both the
 * up arrow and the back key close the screen.
 */
package com.joanzapata.android.memorymap;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.ViewById;
import com.joanzapata.android.memorymap.utils.AnalyticsConstants;
import com.joanzapata.android.treemap.Utils;
import com.jzap.memorymap.R;

@EActivity(R.layout.activity_about)
public class AboutActivity extends SherlockActivity {

    /**
     * The bound views are null until binding is done, so they may only be used from init onwards.
     */
    @ViewById protected TextView likeIt;
    @ViewById protected TextView rateIt;
    @ViewById protected TextView detail_developedBy_label;
    @ViewById protected TextView detail_developedBy;
    @ViewById protected TextView detail_featured_label;
    @ViewById protected TextView detail_featured_appxoid;
    @ViewById protected TextView detail_featured_tuttoandroid;
    @ViewById protected TextView detail_featured_appium;
    @ViewById protected TextView detail_featured_appllio;
    @ViewById protected TextView detail_italian_label;
    @ViewById protected TextView detail_italian;
    @ViewById protected TextView detail_french_label;
    @ViewById protected TextView detail_french;
    @ViewById protected TextView detail_version_label;
    @ViewById protected TextView detail_version;
    @ViewById protected TextView detail_russian_label;
    @ViewById protected TextView detail_russian;
    @ViewById protected TextView detail_polish_label;
    @ViewById protected TextView detail_polish;
    @ViewById protected TextView detailTitle;
    @ViewById protected TextView detailDescription;

    @AfterViews
    public void init() {
        // The up arrow is delivered as android.R.id.home, which onBackPressed below handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // One condensed typeface is loaded once and shared by every text view except the title,
        // which gets the slab typeface instead.
        Typeface t = Utils.getCondensedRegularTypeface(this);

        detailTitle.setTypeface(Utils.getSlabTypeface(this));
        detailDescription.setTypeface(t);
        likeIt.setTypeface(t);
        rateIt.setTypeface(t);
        detail_developedBy_label.setTypeface(t);
        detail_developedBy.setTypeface(t);
        detail_featured_label.setTypeface(t);
        detail_featured_appxoid.setTypeface(t);
        detail_featured_tuttoandroid.setTypeface(t);
        detail_featured_appium.setTypeface(t);
        detail_featured_appllio.setTypeface(t);
        detail_italian_label.setTypeface(t);
        detail_italian.setTypeface(t);
        detail_french_label.setTypeface(t);
        detail_french.setTypeface(t);
        detail_version_label.setTypeface(t);
        detail_version.setTypeface(t);
        detail_russian_label.setTypeface(t);
        detail_russian.setTypeface(t);
        detail_polish_label.setTypeface(t);
        detail_polish.setTypeface(t);
        // The fully qualified name is needed because the imported Utils is the treemap one, which
        // has the typeface helpers but not getVersionName.
        detail_version.setText(com.joanzapata.android.memorymap.utils.Utils.getVersionName(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so coming back from the store or the browser logs the screen
        // again.
        MemoryMapApplication.TRACKER.sendView("/about");
    }

    /**
     * Both views share one handler and log the same event, so the two clicks can't be told apart
     * in analytics.
     */
    @Click({R.id.rateIt, R.id.likeIt})
    public void onRateItClicked() {
        com.joanzapata.android.memorymap.utils.Utils.sendRateIntent(this);
        MemoryMapApplication.TRACKER.sendEvent(AnalyticsConstants.CATEGORY_ABOUT,
                AnalyticsConstants.LABEL_GO_RATING, null, null);
    }

    @Click(R.id.detail_featured_appxoid)
    public void onAppxoidClicked() {
        // sendAppIntent gets a package name rather than a web address; the action value on the
        // next call identifies which featured entry was tapped.
        com.joanzapata.android.memorymap.utils.Utils.sendAppIntent(this, "frandroid.mtl.appxoid");
        MemoryMapApplication.TRACKER.sendEvent(AnalyticsConstants.CATEGORY_ABOUT,
                AnalyticsConstants.LABEL_GO_SPONSOR, "appxoid", null);
    }

    @Click(R.id.detail_featured_appium)
    public void onAppiumClicked() {
        com.joanzapata.android.memorymap.utils.Utils.sendAppIntent(this, "me.appium");
        MemoryMapApplication.TRACKER.sendEvent(AnalyticsConstants.CATEGORY_ABOUT,
                AnalyticsConstants.LABEL_GO_SPONSOR, "appium", null);
    }

    @Click(R.id.detail_featured_tuttoandroid)
    public void onTuttoAndroidClicked() {
        // A plain ACTION_VIEW on an http address lets the system choose the browser.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.tuttoandroid.net/applicazioni/memory-map-disk-cleaner-android-171238/"));
        startActivity(browserIntent);
        MemoryMapApplication.TRACKER.sendEvent(AnalyticsConstants.CATEGORY_ABOUT,
                AnalyticsConstants.LABEL_GO_SPONSOR, "tuttoandroid", null);
    }

    @Click(R.id.detail_featured_appllio)
    public void onAppllioClicked() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://appllio.com/20140125-4791-app-file-manager-memory-map"));
        startActivity(browserIntent);
        MemoryMapApplication.TRACKER.sendEvent(AnalyticsConstants.CATEGORY_ABOUT,
                AnalyticsConstants.LABEL_GO_SPONSOR, "appllio", null);
    }

    /**
     * The label and the value both respond, which makes the whole row a tap target.
     */
    @Click({R.id.detail_developedBy_label, R.id.detail_developedBy})
    public void onTwitterClicked() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://twitter.com/ExampleDeveloper"));
        startActivity(browserIntent);
        MemoryMapApplication.TRACKER.sendEvent(AnalyticsConstants.CATEGORY_ABOUT, AnalyticsConstants.LABEL_GO_TWITTER, null, null);
    }

    /**
     * Same pattern as the developer row, with the language as the action value.
     */
    @Click({R.id.detail_russian_label, R.id.detail_russian})
    public void onRussianTranslatorClicked() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://plus.google.com/+ExampleTranslator"));
        startActivity(browserIntent);
        MemoryMapApplication.TRACKER.sendEvent(AnalyticsConstants.CATEGORY_ABOUT,
                AnalyticsConstants.LABEL_GO_CONTACT_TRANSLATOR, "russian", null);
    }

    @Click({R.id.detail_polish_label, R.id.detail_polish})
    public void onPolishTranslatorClicked() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://plus.google.com/u/0/100000000000000000000/posts"));
        startActivity(browserIntent);
        MemoryMapApplication.TRACKER.sendEvent(AnalyticsConstants.CATEGORY_ABOUT,
                AnalyticsConstants.LABEL_GO_CONTACT_TRANSLATOR, "polish", null);
    }

    @Click({R.id.detail_italian_label, R.id.detail_italian})
    public void onItalianClicked() {
        // The subject carries the running version: with version "2.1" it reads "Memory Map v2.1
        // Italian Traduction Feedback".
        com.joanzapata.android.memorymap.utils.Utils.openSendMailPopup(this, "translator@mail.example", "Memory Map "
                + "v" + com.joanzapata.android.memorymap.utils.Utils.getVersionName(this)
                + " Italian Traduction Feedback");
        MemoryMapApplication.TRACKER.sendEvent(AnalyticsConstants.CATEGORY_ABOUT,
                AnalyticsConstants.LABEL_GO_CONTACT_TRANSLATOR, "italian", null);
    }

    /**
     * The up arrow and the hardware back key both finish without calling super.
     */
    @OptionsItem(android.R.id.home)
    @Override
    public void onBackPressed() {
        finish();
    }
}
