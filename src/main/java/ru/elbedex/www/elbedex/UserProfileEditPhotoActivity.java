/*
 * Shows the profile photos handed over in the launch intent as a column of thumbnails, each with
 * its own remove button. Pressing remove takes the thumbnail off the screen, drops its entry from
 * the in-memory list and asks the server to delete that photo by its pid through remPhoto.
 * remPhoto shows a shared loader while the request runs, hides it when the reply or error arrives,
 * and reports the outcome in a toast. The cancel button and the toolbar's up arrow both leave the
 * screen.
 */
package ru.elbedex.www.elbedex;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.user.PhotoUser;

/**
 * Редактирование фотографий из профиля
 */
public class UserProfileEditPhotoActivity extends AppActivity {

    /**
     * Extras key under which the caller must put the parcelable list of PhotoUser items to edit.
     */
    public static final String ATTACHES = "attaches";
    private ArrayList<PhotoUser> mAttaches;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile_edit_photo);
        // Gives the field a non-null value before the extras are read, but getParcelableArrayList
        // returns null when the key is absent, so the loop below still checks for null.
        mAttaches = new ArrayList<>();

        Button btn_cancel = findViewById(R.id.btn_cancel);

        btn_cancel.setOnClickListener(view -> finish());

        // Устанавливаем заголовок.
        setTitle(getString(R.string.title_edit_photo));
        // Загружаем Toolbar.
        Toolbar mToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);
        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            mAttaches = extras.getParcelableArrayList( ATTACHES );
        }

        if(mAttaches!=null && mAttaches.size()>0){
            for(int i=0; i<mAttaches.size(); i++){

                // The item itself is captured so the click handler removes this exact entry; an
                // index would point at the wrong element once an earlier photo has been removed.
                final PhotoUser item =  mAttaches.get(i);
                String path = mAttaches.get(i).path;
                String name = mAttaches.get(i).name;
                final int pid = mAttaches.get(i).pid;

                LinearLayout attachLayout = (LinearLayout) findViewById(R.id.attach_cont);
                // Inflated without a parent and attached to the container on the next lines, so
                // each thumbnail is appended below the previous one in list order.
                final View attache = View.inflate(getApplicationContext(), R.layout.view_attache_image, null);
                ImageView _img = (ImageView) attache.findViewById(R.id.img);

                attachLayout.addView(attache);

                // The image URL inserts a size suffix between path and name: for path "/p/7" and
                // name "a.jpg" it loads DOMAIN + "/p/7-x600/a.jpg".
                Glide.with(getApplicationContext())
                        .load( UrlRequest.DOMAIN + path + "-x600/" + name )
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(_img);

                // The view and the list entry are removed at once, before the server answers, and
                // neither is put back if the request fails.
                attache.findViewById(R.id.btn_rem).setOnClickListener(view -> {
                    // Удаляем фото из вьюхи.
                    ((LinearLayout) findViewById(R.id.attach_cont)).removeView(attache);
                    // Убираем вложение из массива фото.
                    mAttaches.remove(item);
                    // Удаляем фото из профиля
                    remPhoto( pid );
                });
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates menu_empty; returning true is what lets the action bar show its menu.
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId() ) {
            // Only the home (up) arrow is handled here, routed through onBackPressed so it behaves
            // like the system back key.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void remPhoto(int pid){

        Client client = Client.getInstance(getApplication());
        UrlRequest request = new UrlRequest("/api/user/action/rem_photos.php", true,
                client.getAuthCookie());

        // The photo id is sent as a decimal string query parameter.
        request.addUrlParam("pid", pid+"" );

        final View submit_loader = findViewById(R.id.submit_loader);

        request.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject result) {
                try{
                    // A "result" of "ok" counts as success; any other value shows the server's
                    // "text" field as the message.
                    if(result != null && result.getString("result").equals("ok") ){
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.remove_complete),
                                Toast.LENGTH_LONG).show();
                    }
                    else if(result != null ) {
                        String error = result.getString("text");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();

                    }
                } catch (JSONException e) {
                } catch (NullPointerException e) {
                } catch (IllegalStateException e) {
                }
                // Placed after the catch blocks so the loader is hidden even when the reply cannot
                // be parsed.
                submit_loader.setVisibility(View.GONE);
            }

            @Override
            public void onError(Integer errorCode) {
                try {
                    submit_loader.setVisibility(View.GONE);
                    // The error code is not inspected; every failure shows the same connection
                    // message.
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.msg_error_connection),
                            Toast.LENGTH_LONG).show();
                } catch (NullPointerException e) {
                } catch (IllegalStateException e) {
                }
            }
        });

        // Shown before exec so the callbacks, which hide it, always run after it becomes visible.
        submit_loader.setVisibility(View.VISIBLE);
        request.exec();
    }
}
