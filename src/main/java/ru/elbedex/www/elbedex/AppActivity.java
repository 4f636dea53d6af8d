package ru.elbedex.www.elbedex;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.elbedex.www.elbedex.utils.ChangeTheme;

/**
 * Base of the app's activities: applies the chosen theme before super.onCreate builds the window,
 * so every screen is drawn in it.
 */
public class AppActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ChangeTheme.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
    }
}
