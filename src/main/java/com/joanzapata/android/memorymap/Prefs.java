/*
 * Declares the app's persisted settings with their defaults: a color mode name, usage counters
 * that start at zero and tutorial flags that start false; PaidOps, for example, adds one to
 * nbDeleteFileUsage after each confirmed deletion.
 */
package com.joanzapata.android.memorymap;

import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultInt;
import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultString;
import com.googlecode.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref
public interface Prefs {

    @DefaultString("TYPE")
    String colorMode();

    @DefaultInt(0)
    int nbAppStart();

    @DefaultInt(0)
    int nbDeleteFileUsage();

    @DefaultInt(0)
    int nbOpenFileExternallyUsage();

    @DefaultInt(0)
    int nbSearchUsage();

    @DefaultBoolean(false)
    boolean hasSeenSpreadToZoom();

    @DefaultBoolean(false)
    boolean hasSeenNavigationTutorial();

}
