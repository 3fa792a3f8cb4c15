package com.weltabex.atividades.miniatlas;

import com.obvetra.miniatlas.modeldata.SearchSuggestionProvider;

/**
 * The search suggestion provider registered in the manifest under this class name as authority.
 */
public class SuggestionProvider extends SearchSuggestionProvider {
}
