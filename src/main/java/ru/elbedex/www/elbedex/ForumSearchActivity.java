/*
 * Shows forum search results. The search phrase comes from a deep-link URI query parameter, or
 * from an intent extra when the intent has no URI, and is handed to a ForumTopicListSearchFragment
 * placed in the frame container. Both the toolbar Up button and Back simply finish the activity.
 */
package ru.elbedex.www.elbedex;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

@SuppressWarnings("WeakerAccess")
public class ForumSearchActivity extends AppActivity {
    /**
     * Name of both the URI query parameter and the intent extra that carry the phrase; the
     * fragment argument key uses the same literal.
     */
    public static final String PHRASE = "phrase";
    private String mPhrase = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_cont);

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setTitle(getString(R.string.title_search));
        setSupportActionBar(toolbar);

        Uri data = getIntent().getData();

        if(data != null){
            String s = data.getQueryParameter(PHRASE);
            // A URI without the parameter keeps the empty default phrase.
            if(s != null) mPhrase = s;
        }
        else
        {
            // getStringExtra returns null when the extra is absent, so mPhrase can be null on this
            // path, unlike the URI path.
            mPhrase = getIntent().getStringExtra(PHRASE);
        }


        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.frame_container);
        // A fragment is added only when the container is empty; after recreation the restored
        // fragment is reused, so a second copy is not stacked on top.
        if(fragment == null){
            fragment = new ForumTopicListSearchFragment();

            Bundle args = new Bundle();
            args.putString("phrase", mPhrase);
            fragment.setArguments(args);

            fm.beginTransaction().add(R.id.frame_container, fragment).commit();
        }

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        finish();
    }
}
