package ru.elbedex.www.elbedex;

/**
 * Edits the caption shown under the user's name and returns RESULT_OK only when the server answers
 * "ok".
 */
public class UserInfoEditorCaptionActivity extends UserInfoEditorAboutActivity
{
    /**
     * Intent extra key for the current caption shown in the field.
     */
    public static final String CAPTION = "caption";

    public UserInfoEditorCaptionActivity ()
    {
        mField = CAPTION;
        mLayoutId = R.layout.activity_user_info_editor_caption;
        mInputId = R.id.caption;
        mTitleId = R.string.title_user_caption;
    }
}
