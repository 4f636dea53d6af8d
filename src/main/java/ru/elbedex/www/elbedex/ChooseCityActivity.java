package ru.elbedex.www.elbedex;

import android.os.Bundle;

/**
 * Hosts ChooseCityFragment. The fragment itself sets RESULT_OK with city_id, city, region and
 * country_code and finishes this activity; leaving with back or Up gives RESULT_CANCELED.
 */
public class ChooseCityActivity extends AppActivity
{
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setTitle (getString (R.string.title_choose_city));
        setContentFragment (new ChooseCityFragment());
    }
}
