/*
 * Stores a few flags, usage counters and a colour mode in a private SharedPreferences file, and
 * gives typed, keyed access to them. Reads go through the field methods on Prefs_, each of which
 * returns its default while the key is absent. Writes go through edit(), whose PrefsEditor_ is
 * built on the same SharedPreferences and returns chainable editor fields. Each value is reached
 * by the same string key in both classes, so a key renamed in one must be renamed in the other.
 */
package com.joanzapata.android.memorymap;

import android.content.Context;
import android.content.SharedPreferences;

import com.googlecode.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.BooleanPrefField;
import com.googlecode.androidannotations.api.sharedpreferences.EditorHelper;
import com.googlecode.androidannotations.api.sharedpreferences.IntPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.IntPrefField;
import com.googlecode.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import com.googlecode.androidannotations.api.sharedpreferences.StringPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.StringPrefField;

public final class Prefs_
    extends SharedPreferencesHelper
{


    public Prefs_(Context context) {
        // The file name depends on the Context's concrete class, so two Context classes open two
        // separate files. Example: package "com.a" and class "com.a.Main" give "Main_Prefs".
        super(context.getSharedPreferences(getLocalClassName(context)+"_Prefs", Context.MODE_PRIVATE));
    }

    private static String getLocalClassName(Context context) {
        String packageName = context.getPackageName();
        String className = context.getClass().getName();
        int packageLen = packageName.length();
        // Falls back to the full class name unless the class sits directly under the package name.
        // Example: package "com.a" and class "com.ab.X" pass startsWith, but charAt(5) is 'b', not
        // '.', so "com.ab.X" is kept whole.
        if ((!className.startsWith(packageName))||(className.length() <= packageLen)||(className.charAt(packageLen) != '.')) {
            return className;
        }
        return className.substring((packageLen + 1));
    }

    public PrefsEditor_ edit() {
        // Each call creates a new editor over the same preferences, so its writes land where the
        // read fields look.
        return new PrefsEditor_(getSharedPreferences());
    }

    public BooleanPrefField hasSeenSpreadToZoom() {
        return booleanField("hasSeenSpreadToZoom", false);
    }

    public BooleanPrefField hasSeenNavigationTutorial() {
        return booleanField("hasSeenNavigationTutorial", false);
    }

    public IntPrefField nbDeleteFileUsage() {
        return intField("nbDeleteFileUsage", 0);
    }

    public IntPrefField nbOpenFileExternallyUsage() {
        return intField("nbOpenFileExternallyUsage", 0);
    }

    public IntPrefField nbSearchUsage() {
        return intField("nbSearchUsage", 0);
    }

    public IntPrefField nbAppStart() {
        return intField("nbAppStart", 0);
    }

    public StringPrefField colorMode() {
        // A stored colour mode is read as a plain string, with "TYPE" returned when the key has
        // never been written.
        return stringField("colorMode", "TYPE");
    }

    /**
     * The self-typed generic parameter lets each editor field return this editor, so several
     * writes can be chained before they are applied.
     */
    public final static class PrefsEditor_
        extends EditorHelper<PrefsEditor_>
    {


        /**
         * Package-private, so outside code obtains editors only through edit().
         */
        PrefsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public BooleanPrefEditorField<PrefsEditor_> hasSeenSpreadToZoom() {
            return booleanField("hasSeenSpreadToZoom");
        }

        public BooleanPrefEditorField<PrefsEditor_> hasSeenNavigationTutorial() {
            return booleanField("hasSeenNavigationTutorial");
        }

        public IntPrefEditorField<PrefsEditor_> nbDeleteFileUsage() {
            return intField("nbDeleteFileUsage");
        }

        public IntPrefEditorField<PrefsEditor_> nbOpenFileExternallyUsage() {
            return intField("nbOpenFileExternallyUsage");
        }

        public IntPrefEditorField<PrefsEditor_> nbSearchUsage() {
            return intField("nbSearchUsage");
        }

        public IntPrefEditorField<PrefsEditor_> nbAppStart() {
            return intField("nbAppStart");
        }

        public StringPrefEditorField<PrefsEditor_> colorMode() {
            return stringField("colorMode");
        }

    }

}
