/*
 * For a signed-in client, this screen fetches the forum filter settings from the server and builds
 * controls for them from the reply. The controls are an anonymous-topics switch, an optional
 * geo-radius row, an optional language row, and a checklist of subcategories grouped under
 * top-level categories. Each control change sends its own request through save_param, which shows
 * the server's answer as a toast and sets mChanged on success. onBackPressed reads mChanged to
 * choose between relaunching MainActivity and a plain back step. Without a positive uid, the
 * screen hosts UserNoAuthFragment instead, and the toolbar is set up in both cases.
 */
package ru.elbedex.www.elbedex;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.utils.ChangeTheme;

public class ForumTopicListSettingsActivity extends AppActivity {

  /**
   * Maps top-level category ids to icon drawables; an id not listed here gets resource 0 from
   * get(cat, 0) when the rows are built.
   */
  private SparseIntArray mCatIcon;
  /**
   * Becomes true only after a save request returns result "ok"; it is never reset, so one success
   * changes how back navigation behaves.
   */
  private boolean mChanged = false;
  /**
   * Stays -1 until the server reply arrives; the language row is shown only when the reply gives a
   * value of zero or more.
   */
  private int mLanguage = -1;
  /**
   * Language id to title, filled from "alanguage"; HashMap iteration order, not server order,
   * decides the order of the choices in the language dialog.
   */
  private final HashMap<Integer, String> mAlanguage = new HashMap<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    Client client = Client.getInstance(this);

    // A uid above zero counts as signed in; anything else falls through to the not-authorised
    // fragment.
    if (client.getUid() > 0) {

      setContentView(R.layout.activity_topic_list_settings);

      ((Button) findViewById(R.id.btn_cancel)).setOnClickListener(v -> onBackPressed());

      mCatIcon = new SparseIntArray();
      mCatIcon.put(118, R.drawable.category_pregnancy);
      mCatIcon.put(1, R.drawable.category_children);
      mCatIcon.put(205, R.drawable.category_family);
      mCatIcon.put(235, R.drawable.category_housekeeping);
      mCatIcon.put(229, R.drawable.category_women_world);
      mCatIcon.put(14, R.drawable.category_handicrafting);
      mCatIcon.put(193, R.drawable.category_entertainment);

      ((ProgressBar) findViewById(R.id.progress_bar)).setVisibility(View.VISIBLE);

      UrlRequest urlRequest = new UrlRequest("/api/forum/filter_settings.php", false, client.getAuthCookie());
      urlRequest.addEventHandler(new IRequestEvent() {
        @Override
        public void onComplete(JSONObject jsonObject) {

          try {

            ((ProgressBar) findViewById(R.id.progress_bar)).setVisibility(View.GONE);
            findViewById(R.id.anonym_cont).setVisibility(View.VISIBLE);

            if (jsonObject != null) {

              String result = jsonObject.getString("result");

              if (result.equals("ok")) {

                JSONObject adata = jsonObject.getJSONObject("adata");

                // The server sends a stop flag, so the switch shows its negation: anonym_stop
                // false means the switch is on.
                boolean anonym_show = !adata.getBoolean("anonym_stop");
                SwitchCompat mShowAnonim = findViewById(R.id.anonym_filter);
                mShowAnonim.setChecked(anonym_show);
                // The listener is attached after setChecked, so setting the initial state does not
                // send a save; toggling on sends anonym_stop "0" and toggling off sends "1".
                mShowAnonim.setOnCheckedChangeListener((buttonView, isChecked) -> {

                  Client client = Client.getInstance(getApplicationContext());

                  UrlRequest urlRequest1 = new UrlRequest("/api/forum/action/filter_settings_anonym.php", true, client.getAuthCookie());
                  urlRequest1.addUrlParam("anonym_stop", isChecked ? "0" : "1");
                  save_param(urlRequest1);

                });   // onCheckedChangeListener END

                // A negative radius keeps the geo row hidden; values 0 to 3 pick the label in
                // updateGeoText.
                int geo_radius = adata.getInt("geo_radius");
                if (geo_radius >= 0) {    // geo_radius
                  findViewById(R.id.geo_cont).setVisibility(View.VISIBLE);
                  updateGeoText(geo_radius);
                  findViewById(R.id.geo_cont).setOnClickListener(v -> showGeoDialog());
                }    // geo_radius END

                mLanguage = adata.getInt("language");
                if (mLanguage >= 0) {    // language

                  findViewById(R.id.language_cont).setVisibility(View.VISIBLE);

                  // A parsing error here hides only the language row, and the rest of the settings
                  // are still built.
                  try {
                    JSONArray alanguage = adata.getJSONArray("alanguage");
                    if (alanguage.length() > 0) {
                      for (int i = 0; i < alanguage.length(); i++) {
                        mAlanguage.put(
                                alanguage.getJSONObject(i).getInt("id"),
                                alanguage.getJSONObject(i).getString("title")
                        );
                      }
                    }
                    // Called after the map is filled so the label can look up the current title;
                    // if the id is missing, the label gets an empty string.
                    updateLanguageText(mLanguage);
                    findViewById(R.id.language_cont).setOnClickListener(v -> showLanguageDialog()
                    );
                  } catch (JSONException ignore) {
                    findViewById(R.id.language_cont).setVisibility(View.GONE);
                  }

                }    // language END

                findViewById(R.id.cat_cont_cont).setVisibility(View.VISIBLE);
                // A missing "cat_list" throws JSONException into the outer catch, which silently
                // leaves the category area visible but empty.
                JSONArray cat_list = adata.getJSONArray("cat_list");
                LinearLayout cat_cont = findViewById(R.id.cat_cont);
                for (int i = 0; i < cat_list.length(); i++) {

                  int cat = 0;
                  String element = "";

                  View item = View.inflate(
                          getApplicationContext(),
                          R.layout.view_forum_topic_list_filter_settings_element_top,
                          null
                  );

                  cat = cat_list.getJSONObject(i).getInt("id");
                  element = cat_list.getJSONObject(i).getString("title");
                  ((TextView) item.findViewById(R.id.title)).setText(element);
                  ((ImageView) item.findViewById(R.id.cat_img)).setImageResource(mCatIcon.get(cat, 0));

                  cat_cont.addView(item);

                  JSONArray subs = cat_list.getJSONObject(i).getJSONArray("sub");
                  for (int s = 0; s < subs.length(); s++) {

                    item = View.inflate(
                            getApplicationContext(),
                            R.layout.view_forum_topic_list_filter_settings_element,
                            null
                    );

                    int subCat = subs.getJSONObject(s).getInt("id");
                    element = subs.getJSONObject(s).getString("title");
                    // The "checked" field is also inverted: server checked=true leaves the box
                    // unticked, and ticking it later sends val "0" for that subcategory.
                    boolean checked = !subs.getJSONObject(s).getBoolean("checked");

                    CheckBox cb = item.findViewById(R.id.checkbox_cat);
                    cb.setText(element);
                    cb.setChecked(checked);
                    // Set after setChecked so building the list sends no requests; subCat is a
                    // fresh local per iteration, so each listener sends its own category id.
                    cb.setOnCheckedChangeListener((buttonView, isChecked) -> {

                      Client client1 = Client.getInstance(getApplicationContext());

                      UrlRequest urlRequest1 = new UrlRequest("/api/forum/action/filter_settings_cat.php", true, client1.getAuthCookie());
                      urlRequest1.addUrlParam("val", isChecked ? "0" : "1");
                      urlRequest1.addUrlParam("cat", "" + subCat);
                      save_param(urlRequest1);

                    });

                    cat_cont.addView(item);

                  }

                }

              } else {

                // Any result other than "ok" shows the server's "text" for a long time at the
                // centre of the screen, and nothing is built.
                String response_text = jsonObject.getString("text");

                Toast toast = Toast.makeText(getApplicationContext(), response_text, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

              }

            }

          } catch (JSONException | NullPointerException | IllegalStateException ignore) {
          }

        }

        @Override
        public void onError(Integer code) {
          try {
            ((ProgressBar) findViewById(R.id.progress_bar)).setVisibility(View.GONE);
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_error_connection), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
          } catch (NullPointerException | IllegalStateException ignore) {
          }
        }
      });
      // The request runs asynchronously; the layout above stays hidden until onComplete or onError
      // fires.
      urlRequest.exec();

    } else {

      //--------------  Некавторизован  -----
      setContentView(R.layout.activity_fragment_cont);

      // When the activity is re-created, the fragment manager may already hold the fragment, so a
      // new one is added only if none is found.
      FragmentManager fragmentManager = getSupportFragmentManager();
      Fragment fragment = fragmentManager.findFragmentById(R.id.frame_container);
      if (fragment == null) {
        fragment = new UserNoAuthFragment();
        fragmentManager.beginTransaction()
                .add(R.id.frame_container, fragment)
                .commit();
      }
    }

    // Runs in both branches, so both layouts are expected to contain toolbar_actionbar.
    setSupportActionBar(findViewById(R.id.toolbar_actionbar));

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    setTitle(getString(R.string.title_settings_filter));

  }

  /**
   * Four rows map to geo values 0 (all), 1 (country), 2 (region) and 3 (city); each dismisses the
   * sheet before saving, and a row missing from the layout is skipped.
   */
  private void showGeoDialog() {

    BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
    bottomSheetDialog.setContentView(R.layout.topic_list_settings_geo_context_menu);
    bottomSheetDialog.setCanceledOnTouchOutside(true);

    LinearLayout mLlAll = bottomSheetDialog.findViewById(R.id.ll_all);
    LinearLayout mLlCountry = bottomSheetDialog.findViewById(R.id.ll_country);
    LinearLayout mLlRegion = bottomSheetDialog.findViewById(R.id.ll_region);
    LinearLayout mLlCity = bottomSheetDialog.findViewById(R.id.ll_city);

    if (mLlAll != null) {
      mLlAll.setOnClickListener(v -> {
        bottomSheetDialog.dismiss();
        saveGeo(0);
      });
    }
    if (mLlCountry != null) {
      mLlCountry.setOnClickListener(v -> {
        bottomSheetDialog.dismiss();
        saveGeo(1);
      });
    }
    if (mLlRegion != null) {
      mLlRegion.setOnClickListener(v -> {
        bottomSheetDialog.dismiss();
        saveGeo(2);
      });
    }
    if (mLlCity != null) {
      mLlCity.setOnClickListener(v -> {
        bottomSheetDialog.dismiss();
        saveGeo(3);
      });
    }

    bottomSheetDialog.show();

  }

  /**
   * The label is updated right away without waiting for the reply, so after a failed save it still
   * shows the new choice and only the toast reports the error.
   */
  private void saveGeo(int val) {

    Client client = Client.getInstance(getApplicationContext());

    UrlRequest urlRequest1 = new UrlRequest("/api/forum/action/filter_settings_geo_radius.php", true, client.getAuthCookie());
    urlRequest1.addUrlParam("geo_radius", "" + val);
    save_param(urlRequest1);

    updateGeoText(val);

  }

  /**
   * Values outside 0 to 3 match no case and leave the label text unchanged.
   */
  private void updateGeoText(int val) {

    TextView labelView = findViewById(R.id.geo_filter_text);
    switch (val) {
      case 0:
        labelView.setText(getString(R.string.label_region_filter_disable));
        break;
      case 1:
        labelView.setText(getString(R.string.label_region_filter_country));
        break;
      case 2:
        labelView.setText(getString(R.string.label_region_filter_region));
        break;
      case 3:
        labelView.setText(getString(R.string.label_region_filter_city));
    }

  }

  /**
   * Single-choice dialog over mAlanguage; picking an item saves it at once and closes the dialog.
   */
  private void showLanguageDialog() {

    AlertDialog.Builder build = new AlertDialog.Builder(this, ChangeTheme.getStylesDialog());

    build.setCancelable(true);
    build.setTitle(R.string.alert_language_title);

    String[] alanguage_title = new String[mAlanguage.size()];
    Integer[] alanguage_id = new Integer[mAlanguage.size()];
    // If mLanguage matches no id, chk_id stays 0 and the first title is preselected.
    int chk_id = 0;
    int i = 0;
    // Titles and ids are filled in the same loop, so index which from the click maps to the
    // matching id; for example, the third title shown gives alanguage_id[2].
    for (Map.Entry<Integer, String> pair : mAlanguage.entrySet()) {   // Формируем списки для выбора

      int id = pair.getKey();
      alanguage_title[i] = pair.getValue();
      alanguage_id[i] = id;

      if (id == mLanguage) {
        chk_id = i;
      }
      i++;
    }

    build.setSingleChoiceItems(alanguage_title, chk_id, (dialog, which) -> {

      // mLanguage is updated before the reply, so the next dialog preselects this choice even if
      // the save fails.
      mLanguage = alanguage_id[which];

      Client client = Client.getInstance(getApplicationContext());

      UrlRequest urlRequest = new UrlRequest("/api/forum/action/filter_settings_language.php", true, client.getAuthCookie());
      urlRequest.addUrlParam("language", "" + mLanguage);
      save_param(urlRequest);

      updateLanguageText(mLanguage);

      dialog.dismiss();

    });

    AlertDialog alert = build.create();
    alert.setCanceledOnTouchOutside(true);
    alert.show();

  }

  private void updateLanguageText(int val) {

    TextView labelView = findViewById(R.id.language_filter_text);
    labelView.setText(getString(R.string.label_language_filter, mAlanguage.containsKey(val) ? mAlanguage.get(val) : ""));

  }

  /**
   * Shared by every setting: it attaches a handler that toasts the outcome, then starts the
   * request; callers only build the URL and parameters.
   */
  private void save_param(UrlRequest urlRequest) {

    urlRequest.addEventHandler(new IRequestEvent() {
      @Override
      public void onComplete(JSONObject jsonObject) {

        if (jsonObject != null) {

          try {

            String result = jsonObject.getString("result");
            if (result.equals("ok")) {

              // Only an "ok" reply marks the screen as changed, which makes back navigation go
              // through MainActivity.
              mChanged = true;
              String response_text = getString(R.string.msg_saved);
              Toast toast = Toast.makeText(getApplicationContext(), response_text, Toast.LENGTH_SHORT);
              toast.setGravity(Gravity.CENTER, 0, 0);
              toast.show();
            } else {
              String response_text = jsonObject.getString("text");
              Toast toast = Toast.makeText(getApplicationContext(), response_text, Toast.LENGTH_SHORT);
              toast.setGravity(Gravity.CENTER, 0, 0);
              toast.show();
            }

          } catch (JSONException | NullPointerException | IllegalStateException ignore) {
          }

        }

      }

      @Override
      public void onError(Integer code) {
        try {
          Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_error_connection), Toast.LENGTH_SHORT);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();
        } catch (NullPointerException | IllegalStateException ignore) {
        }
      }
    });
    urlRequest.exec();

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflates an empty menu, so the toolbar shows only the up arrow.
    getMenuInflater().inflate(R.menu.menu_empty, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The toolbar up arrow behaves like the back button, including the mChanged check.
    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    // After any successful save, this returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which
    // clears activities above it in the task, instead of a plain back step.
    if (mChanged) {

      Intent intent = new Intent(this, MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);

    } else {
      super.onBackPressed();
    }
  }

}
