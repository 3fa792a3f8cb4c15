/*
 * Package-private contract for supplying an Android Context; SearchSuggestionProvider meets it
 * through the getContext it inherits from ContentProvider.
 */
package com.obvetra.miniatlas.modeldata;

import android.content.Context;

interface ContextHandler {
    public Context getContext();
}
