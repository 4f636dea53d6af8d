/*
 * Lets the user preview and save an app theme. A radio change does not restyle the current screen.
 * It restarts this activity with the chosen theme in the THEME_TMP extra, and onCreate applies
 * that theme before inflating the layout. Without the extra, the screen shows the theme saved in
 * Client. Submit passes the previewed theme to ChangeTheme.changeToTheme, and back closes the
 * screen without doing so.
 */
package ru.elbedex.www.elbedex;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.utils.ChangeTheme;

public class SettingsThemeActivity extends AppActivity {
    /**
     * -1 means no theme has been previewed yet. After a restart, the value comes from the
     * THEME_TMP extra.
     */
    int mThemeTmp = -1;

    /**
     * Extra key that carries the previewed theme into the restarted activity.
     */
    static String THEME_TMP = "theme_tmp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int cTheme;
        Client client = Client.getInstance(getApplicationContext());
        cTheme = client.getTheme(); //читаем постоянную

        int theme_tmp = getIntent().getIntExtra(THEME_TMP, -1);
        mThemeTmp = theme_tmp;
        // The theme has to be set before setContentView, because views take their styling when
        // they are inflated.
        if(theme_tmp >= 0) {
            ChangeTheme.setTheme(this, theme_tmp);
            cTheme = theme_tmp;
        }

        setContentView(R.layout.activity_settings_theme);
        setTitle(getString(R.string.title_theme));

        RadioGroup radioGroup = findViewById(R.id.radioGroupSetectSound);

        // The listener is registered only after this check, so the initial selection does not
        // trigger a restart. A theme value not listed here leaves every button unchecked.
        switch(cTheme) {
            case ChangeTheme.THEME_DEFAULT: radioGroup.check(R.id.theme_default); break;
            case ChangeTheme.THEME_PINK: radioGroup.check(R.id.theme_pink); break;
            case ChangeTheme.THEME_TEAL: radioGroup.check(R.id.theme_teal); break;
            case ChangeTheme.THEME_BLUEGRAY: radioGroup.check(R.id.theme_bluegray); break;
            case ChangeTheme.THEME_DEEPPURPLE: radioGroup.check(R.id.theme_deeppurple); break;
            case ChangeTheme.THEME_ORANGE: radioGroup.check(R.id.theme_orange); break;
            case ChangeTheme.THEME_INDIGO: radioGroup.check(R.id.theme_indigo); break;
            case ChangeTheme.THEME_RED: radioGroup.check(R.id.theme_red); break;
        }

        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Maps the checked button back to its theme constant. An id not listed here keeps the
            // previous mThemeTmp.
            switch (checkedId) {
                case R.id.theme_default: mThemeTmp = ChangeTheme.THEME_DEFAULT; break;
                case R.id.theme_teal: mThemeTmp = ChangeTheme.THEME_TEAL; break;
                case R.id.theme_bluegray: mThemeTmp = ChangeTheme.THEME_BLUEGRAY; break;
                case R.id.theme_deeppurple: mThemeTmp = ChangeTheme.THEME_DEEPPURPLE; break;
                case R.id.theme_orange: mThemeTmp = ChangeTheme.THEME_ORANGE; break;
                case R.id.theme_indigo: mThemeTmp = ChangeTheme.THEME_INDIGO; break;
                case R.id.theme_red: mThemeTmp = ChangeTheme.THEME_RED; break;
                case R.id.theme_pink: mThemeTmp = ChangeTheme.THEME_PINK; break;
            }
            // For example, picking red finishes this instance and starts a new one with theme_tmp
            // set to THEME_RED. The new instance applies red and checks the red button.
            Intent intent = new Intent(this, this.getClass());
            intent.putExtra(THEME_TMP, mThemeTmp);
            finish();
            startActivity(intent);
        });

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Button back = findViewById(R.id.btn_back);
        // Leaving by this button does not pass the preview to ChangeTheme.
        back.setOnClickListener(view -> finish());

        Button submit = findViewById(R.id.btn_submit);
        submit.setOnClickListener(view -> {
            // When no theme was previewed, submit only shows the saved message and closes.
            if(mThemeTmp >= 0) {
                ChangeTheme.changeToTheme(this, mThemeTmp);
            }
            String msg = getString(R.string.msg_saved);
            Toast message = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
            message.show();
            finish();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
