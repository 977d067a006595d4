/*
 * Receives the list of glossary languages once their fetch has completed.
 */
package com.melvivik.android.etext.webservice.callbacks;

import java.util.List;

import com.melvivik.android.etext.model.Language;

public abstract class LanguagesFetchCallback {
    public abstract void glossaryLanguagesFetchCompleted(List<Language> languages);
}
