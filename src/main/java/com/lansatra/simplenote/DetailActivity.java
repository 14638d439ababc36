package com.lansatra.simplenote;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.lansatra.simplenote.util.PreferenceUtility;

/**
 * Hosts DetailFragment with the intent's extras; Up and Back let the fragment record the result,
 * then close the screen.
 */
public class DetailActivity extends FragmentActivity {

    private DetailFragment detailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate so the views are inflated with it.
        if (PreferenceUtility.getInstance().getPreferenceBoolean(this, "light")){
            setTheme(R.style.AppTheme);
        } else {
            setTheme(R.style.AppTheme_night);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        detailFragment = new DetailFragment();
        // A screen started without extras gives the fragment null arguments.
        detailFragment.setArguments(getIntent().getExtras());
        // commit() is asynchronous, so the fragment's views exist only once the transaction has
        // run.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, detailFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fragment handles Up (android.R.id.home) and leaves closing to this screen.
        if (detailFragment.onOptionsItemSelected(item)) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The fragment records the result first, since finish() hands over whatever result is set
        // at that moment.
        detailFragment.onBackPress();
        finish();
    }
}
