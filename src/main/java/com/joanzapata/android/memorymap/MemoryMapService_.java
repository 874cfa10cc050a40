package com.joanzapata.android.memorymap;

import android.content.Context;
import android.content.Intent;

/**
 * Launchable subclass of MemoryMapService. Start or bind it through intent(...) so this class,
 * not the base, is the one the intent names.
 */
public final class MemoryMapService_
    extends MemoryMapService
{

    public static MemoryMapService_.IntentBuilder_ intent(Context context) {
        return new MemoryMapService_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ {

        private final Intent intent_;

        public IntentBuilder_(Context context) {
            intent_ = new Intent(context, MemoryMapService_.class);
        }

        public Intent get() {
            return intent_;
        }

    }

}
