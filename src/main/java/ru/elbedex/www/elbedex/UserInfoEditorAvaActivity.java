/*
 * Lets the user pick one image with the ImagePicker library, previews it in the ava view and
 * uploads it to change_ava.php with the client's auth cookie. onCreate restores a picked image
 * from saved state; otherwise it shows the current avatar and, on a first start only, opens the
 * picker. onActivityResult keeps the pick in mImage and previews it, and sendAva needs that image.
 * While the upload runs, mLock is set and the submit button is swapped for a loader; both request
 * callbacks undo this. An "ok" reply sets RESULT_OK and finishes, any other reply shows the
 * server's text.
 */
package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.user.User;
import ru.elbedex.www.elbedex.utils.ChangeTheme;

/**
 * Picks one image as the new avatar, shows it, and uploads it; returns RESULT_OK only when the
 * server answers "ok", so the editor reloads the profile with the new avatar time.
 */
public class UserInfoEditorAvaActivity extends AppActivity
{
    /**
     * Passed to the picker's start and matched in onActivityResult; results with other codes leave
     * mImage untouched.
     */
    private static final int REQUEST_CODE_PHOTO = 1;
    /**
     * Bundle key under which the picked Image parcelable survives recreation, such as a rotation.
     */
    private static final String STATE_IMAGE = "image";

    /**
     * The chosen image; null until one is picked.
     */
    private Image mImage;
    /**
     * True while the upload is in flight, so repeated submit taps send only one request.
     */
    private boolean mLock = false;

    @Override protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_user_info_editor_ava);
        setTitle (getString (R.string.title_user_ava));

        if (savedInstanceState != null)
        {
            // Restoring the pick here means the preview keeps the new image instead of falling
            // back to the current avatar, and the picker is not reopened below.
            mImage = savedInstanceState.getParcelable (STATE_IMAGE);
        }
        if (mImage != null)
        {
            showImage();
        }
        else
        {
            // Until a new image is picked the current avatar is shown, when the own profile is
            // already loaded into the client.
            Client client = Client.getInstance (getApplicationContext());
            if (client.getUser() != null)
            {
                // The URL is built by User.avaUrl from the uid, the avatar time and 800, prefixed
                // with the server domain; with no loaded user the view keeps its layout default.
                Glide.with (this)
                        .load (UrlRequest.DOMAIN + User.avaUrl (client.getUid(), client.getUser().getAvaTime(), 800))
                        .diskCacheStrategy (DiskCacheStrategy.AUTOMATIC)
                        .into ((ImageView) findViewById (R.id.ava));
            }
        }

        // - choose
        Button btn_change = findViewById (R.id.btn_change);
        btn_change.setOnClickListener (c -> choosePhoto());
        // - cancel
        Button btn_cancel = findViewById (R.id.btn_cancel);
        btn_cancel.setOnClickListener (c ->
        {
            finish ();
        });
        //  - submit
        Button btn_submit = findViewById (R.id.btn_submit);
        // All checks and the lock live in sendAva, so every tap goes through the same guard.
        btn_submit.setOnClickListener (c -> sendAva());
        // - actionBar
        setUpToolbar ();

        // Opens the picker straight away on the first start, so the screen starts with a choice.
        if (savedInstanceState == null)
        {
            choosePhoto();
        }
    }

    @Override protected void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState (outState);
        // Only a picked image is saved; with none, the restored onCreate shows the current avatar
        // again.
        if (mImage != null) outState.putParcelable (STATE_IMAGE, mImage);
    }

    /**
     * Also opened by the change button, so the user can replace a pick; the picker's texts are
     * fixed to Russian and its theme follows ChangeTheme's current styles.
     */
    private void choosePhoto ()
    {
        // One image from folders, without camera capture.
        ImagePicker.create (this)
                .folderMode (true)
                .limit (1)
                .showCamera (false)
                .theme (ChangeTheme.getStyles())
                .enableLog (false)
                .language ("ru")
                .start (REQUEST_CODE_PHOTO);
    }

    @Override public void onActivityResult (int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult (requestCode, resultCode, data);

        // A cancelled pick returns no images and keeps the image chosen before.
        if (requestCode == REQUEST_CODE_PHOTO)
        {
            List<Image> images = ImagePicker.getImages (data);
            // The picker is limited to one image, so only the first entry is kept.
            if (images != null && images.size() > 0)
            {
                mImage = images.get (0);
                showImage();
            }
        }
    }

    private void showImage ()
    {
        ImageView ava = findViewById (R.id.ava);
        try
        {
            // Shows the local file directly; a too-large image or a null path is caught and leaves
            // the previous picture in the view.
            ava.setImageURI (Uri.fromFile (new File (mImage.getPath())));
        }
        catch (OutOfMemoryError | NullPointerException ignored) {}
    }

    /**
     * Uploads the chosen image (UrlRequest sends it to the upload endpoint first and passes the
     * stored name as aimg[0]), then saves it as the avatar.
     */
    private void sendAva ()
    {
        // Returns while an earlier upload is pending; the lock is set just before exec and cleared
        // in both callbacks.
        if (mLock) return;
        // Tapping submit before any pick shows a prompt to choose an image and sends nothing.
        if (mImage == null)
        {
            Toast tst = Toast.makeText (getApplicationContext(), getString (R.string.msg_user_ava_choose), Toast.LENGTH_LONG);
            tst.setGravity (Gravity.CENTER, 0, 0);
            tst.show();
            return;
        }

        Client client = Client.getInstance (getApplicationContext ());
        UrlRequest request = new UrlRequest ("/api/user/action/change_ava.php", true, client.getAuthCookie ());
        // addImgAttachesImage takes a list, so the single chosen image is wrapped in a one-element
        // list.
        ArrayList<Image> images = new ArrayList<>();
        images.add (mImage);
        request.addImgAttachesImage (getApplicationContext(), images);

        final View submit_loader = findViewById (R.id.submit_loader);
        final Button btn_submit = findViewById (R.id.btn_submit);

        request.addEventHandler (new IRequestEvent()
        {
            @Override public void onComplete (JSONObject data)
            {
                // Button, loader and lock are restored before parsing, so a missing or non-ok
                // reply still allows a retry.
                btn_submit.setVisibility (View.VISIBLE);
                submit_loader.setVisibility (View.GONE);
                mLock = false;
                if (data != null)
                {
                    try
                    {
                        String result = data.getString ("result");
                        if (result.equals ("ok"))
                        {
                            String uate_ok_text = getString (R.string.msg_saved);
                            Toast tst_ok = Toast.makeText (getApplicationContext(), uate_ok_text, Toast.LENGTH_LONG);
                            tst_ok.setGravity (Gravity.CENTER, 0, 0);
                            tst_ok.show();
                            Intent resultIntent = new Intent();
                            setResult (Activity.RESULT_OK, resultIntent);
                            finish();
                        }
                        else
                        {
                            // On a non-ok result the server's text is shown and mImage stays set,
                            // so submit can be tapped again without picking.
                            String error_text = data.getString ("text");
                            Toast tst_ok = Toast.makeText (getApplicationContext(), error_text, Toast.LENGTH_LONG);
                            tst_ok.setGravity (Gravity.CENTER, 0, 0);
                            tst_ok.show();
                        }
                    }
                    catch (JSONException | NullPointerException | IllegalStateException e) {}
                }
            }
            // A connection failure undoes the same button, loader and lock state as onComplete,
            // then shows the generic connection message.
            @Override public void onError (Integer error_code)
            {
                try
                {
                    btn_submit.setVisibility (View.VISIBLE);
                    submit_loader.setVisibility (View.GONE);
                    mLock = false;
                    String error_text = getString (R.string.msg_error_connection);
                    Toast tst_ok = Toast.makeText (getApplicationContext(), error_text, Toast.LENGTH_LONG);
                    tst_ok.setGravity (Gravity.CENTER, 0, 0);
                    tst_ok.show();
                }
                catch (NullPointerException | IllegalStateException e) {}
            }
        });
        // The button is hidden and the loader shown for the whole upload; only the two callbacks
        // bring the button back.
        btn_submit.setVisibility (View.GONE);
        submit_loader.setVisibility (View.VISIBLE);
        mLock = true;
        request.exec();
    }
}
