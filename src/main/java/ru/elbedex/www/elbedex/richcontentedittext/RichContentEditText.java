/*
 * Lets a keyboard commit images into the field. onCreateInputConnection advertises the allowed
 * MIME types and wraps the connection, and the wrapper's callback takes the read grant and passes
 * the content Uri and its description to the registered listener. The type list starts empty, so
 * the plain connection is returned until allowImageInsertion runs. The list is read each time a
 * connection is created, so a call made while the field already has one takes effect on the next
 * connection.
 */
package ru.elbedex.www.elbedex.richcontentedittext;

import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;

/**
 * EditText that accepts images (stickers, GIFs) committed by the keyboard and hands each one's Uri
 * to the listener. Images are accepted only after allowImageInsertion().
 */
public class RichContentEditText extends AppCompatEditText {

    public interface OnRichContentListener {
        void onRichContent(Uri contentUri, ClipDescription description);
    }

    private OnRichContentListener mListener;
    private String[] mMimeTypes = new String[0];

    public RichContentEditText(Context context) {
        super(context);
    }

    public RichContentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RichContentEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnRichContentListener(OnRichContentListener listener) {
        mListener = listener;
    }

    public void allowImageInsertion() {
        mMimeTypes = new String[]{"image/gif", "image/png", "image/jpeg"};
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection ic = super.onCreateInputConnection(editorInfo);
        // A null connection or an empty type list leaves the editor exactly as the superclass
        // built it.
        if (ic == null || mMimeTypes.length == 0) return ic;
        EditorInfoCompat.setContentMimeTypes(editorInfo, mMimeTypes);
        return InputConnectionCompat.createWrapper(ic, editorInfo, (info, flags, opts) -> {
            // Returning false tells the keyboard the content was not taken, so with no listener
            // set nothing is accepted.
            if (mListener == null) return false;
            // The Uri is read later by the upload, so the keyboard's grant is taken now.
            if ((flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                try {
                    info.requestPermission();
                } catch (Exception e) {
                    // If the grant cannot be taken, the content is refused and the listener never
                    // receives the Uri.
                    return false;
                }
            }
            mListener.onRichContent(info.getContentUri(), info.getDescription());
            return true;
        });
    }
}
