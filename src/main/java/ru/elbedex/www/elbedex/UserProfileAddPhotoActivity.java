/*
 * Lets the user pick gallery images, preview them, drop any of them, and upload the rest in one
 * request. The picker opens right away and again from the change button, and each result is passed
 * to addAttach, which keeps mAttachesBM and the preview strip in step. sendPhotos uploads
 * mAttachesBM, hiding the submit button and using mLock to block repeat submits until a callback
 * arrives; on "ok" it closes the screen.
 */
package ru.elbedex.www.elbedex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.utils.ChangeTheme;

public class UserProfileAddPhotoActivity extends AppActivity {
    /**
     * Picked images in pick order, the exact set that sendPhotos uploads; repeated picks append,
     * so the same image can appear twice.
     */
    private ArrayList<Image> mAttachesBM;
    private static final int REQUEST_CODE_PHOTO = 1;
    /**
     * True while an upload is in flight; both request callbacks reset it.
     */
    private boolean mLock = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile_add_photo);

        mAttachesBM = new ArrayList<>();

        // button add attach
        Button btnChange = findViewById(R.id.btn_change);

        Button btnSubmit = findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener((View v) -> {
            sendPhotos();
        });

        // btn => open dialog
        btnChange.setOnClickListener((v) -> {
            choosePhoto();
        });

        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener((v) -> {
            finish();
        });

        // TITLE
        setTitle(getString(R.string.title_choose_photo));
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_actionbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The picker opens as soon as the screen opens, without waiting for a tap.
        choosePhoto();
    }

    private void choosePhoto() {
        // The limit of 50 applies to a single pick; further picks add to the images already
        // chosen.
        ImagePicker.create(this)
                .folderMode(true)
                .multi()
                .limit(50)
                .showCamera(false)
                .theme(ChangeTheme.getStyles())
                .enableLog(false)
                .language("ru")
                .start(REQUEST_CODE_PHOTO);
    }

    // тут меню панели ActionBar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    // тут обработчик нажатий из панели ActionBar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // результаты дочерних активностей
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every image the picker returns is appended to the existing selection rather than
        // replacing it.
        if(requestCode == REQUEST_CODE_PHOTO){
            List<Image> images = ImagePicker.getImages(data);
            if(images != null) {
                for (int i = 0; i < images.size(); i++) {
                    addAttach(images.get(i));
                }
            }
        }
    }

    private void addAttach(Image image) {

        try {
            // add to array
            mAttachesBM.add(image);

            LinearLayout mAttachCont = findViewById(R.id.attach_cont);
            // Inflated with no parent, then added to the strip, so each preview row is separate
            // and can be removed on its own.
            final View attach_view = View.inflate(getApplicationContext(), R.layout.view_attache_image, null);
            ImageView mAttachImage = attach_view.findViewById(R.id.img);
            mAttachImage.setImageURI(Uri.parse(image.getPath()));
            mAttachCont.addView(attach_view);

            // btn => removeAttach
            View btnAttRem = attach_view.findViewById(R.id.btn_rem);
            // Removes this row's preview and its image; List.remove(Object) drops only the first
            // matching element, so a duplicate pick stays once.
            btnAttRem.setOnClickListener((v) -> {
                LinearLayout mAttachCont1 = findViewById(R.id.attach_cont);
                mAttachCont1.removeView(attach_view);
                mAttachesBM.remove(image);
            });

        } catch (OutOfMemoryError ignored) {
            // No preview to show or remove it by: it is not uploaded either.
            mAttachesBM.remove(image);
        }
    }

    // send photo
    private void sendPhotos(){
        // Ignores taps while an upload is running.
        if(mLock) return;

        Client client = Client.getInstance(getApplication());
        UrlRequest restRequest = new UrlRequest(
                "/api/user/action/add_photos.php",
                true,
                client.getAuthCookie()
        );

        restRequest.addImgAttachesImage(getApplicationContext(), mAttachesBM);

        View submit_loader = findViewById(R.id.submit_loader);
        Button btnSubmit = findViewById(R.id.btn_submit);

        restRequest.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject json) {
                btnSubmit.setVisibility(View.VISIBLE);
                submit_loader.setVisibility(View.GONE);
                // The lock is released before the result is checked, so a rejected or unreadable
                // response still allows another try.
                mLock = false;

                if (json != null) {
                    try {
                        if (json.getString("result").equals("ok")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.loading_complete), Toast.LENGTH_LONG).show();
                            // The screen closes only on "ok"; any other result keeps the selection
                            // so the user can resubmit.
                            finish();
                        } else {
                            String result = json.getString("text");
                            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException | NullPointerException | IllegalStateException ignored) {
                    }
                }
            }

            @Override
            public void onError(Integer code) {
                try {
                    btnSubmit.setVisibility(View.VISIBLE);
                    submit_loader.setVisibility(View.GONE);
                    mLock = false;
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_error_connection), Toast.LENGTH_LONG).show();
                }catch (NullPointerException | IllegalStateException ignored){}
            }
        });

        // The button is hidden and the lock set before exec, so a second tap during the request
        // returns at the mLock check.
        btnSubmit.setVisibility(View.GONE);
        submit_loader.setVisibility(View.VISIBLE);
        mLock = true;
        restRequest.exec();
    }
}
