package com.dalvifen.dictbox;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

/**
 * Manages the offline dictionaries. It opens on the installed list (DictListFragment), or with
 * the extra SHOW_AS=2 on the download catalogue of one language (DictsOfLangsFragment), which asks
 * for the language first (LanguagesFragment) when none is chosen. The extra hide_ads hides the ad
 * banner. Each fragment puts the menu it wants into menuResId and calls
 * supportInvalidateOptionsMenu.
 */
public class DictsManagerActivity extends BaseActivity implements
        LanguagesFragment.OnLanguageSelectedListener, DictsOfLangsFragment.OnEmptyLanguageListener {
    public int menuResId;
    private String selectedLangCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        adHidden = extras != null && extras.getBoolean("hide_ads", false);

        setContentView(R.layout.fragment_host);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState != null) {
            selectedLangCode = savedInstanceState.getString("selectedLangCode");
        } else if (extras != null && extras.getInt("SHOW_AS", 0) == 2) {
            showFragment(newCatalogue(), false);
        } else {
            showFragment(new DictListFragment(), false);
        }
    }

    private DictsOfLangsFragment newCatalogue() {
        DictsOfLangsFragment fragment = new DictsOfLangsFragment();
        fragment.setCallback(this);
        return fragment;
    }

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public String getSelectedLangCode() {
        return selectedLangCode;
    }

    /** The catalogue has no language yet: the language list goes on top of it. */
    @Override
    public void onEmptyLanguage() {
        showFragment(new LanguagesFragment(), true);
    }

    /** LanguagesFragment then pops itself, and the catalogue below reloads for this language. */
    @Override
    public void onLanguageSelected(String languageId) {
        selectedLangCode = languageId;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuResId != 0) {
            getMenuInflater().inflate(menuResId, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.action_select_dicts_lang) {
            // From the installed list this opens the catalogue; from the catalogue it asks for
            // another language.
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (current instanceof DictListFragment) {
                showFragment(newCatalogue(), true);
            } else if (current instanceof DictsOfLangsFragment) {
                showFragment(new LanguagesFragment(), true);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selectedLangCode", selectedLangCode);
    }
}
