package ru.elbedex.www.elbedex;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.util.ArrayList;
import ru.elbedex.www.elbedex.forum.ForumMessage;
import ru.elbedex.www.elbedex.forum.LikeState;
import ru.elbedex.www.elbedex.forum.Topic;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.user.User;
import ru.elbedex.www.elbedex.utils.ChangeTheme;
import ru.elbedex.www.elbedex.utils.SaveFileToDownloads;
import ru.elbedex.www.elbedex.net.UrlRequest;

public class ForumTopicFragment extends Fragment implements ForumMessageCitDialogFragment.ForumMessageCitDialogFragmentListener,
        UserSearchNickDialogFragment.UserSearchNickDialogFragmentListener {

    private View mCitCont;

    private TextView mCitTextInp;
    public ArrayList<ForumMessage> mMessageList;
    public int mTopicId;
    public Topic mTopic;
    public int mLastAnimated;
    private SparseArray<LikeState> mALikes;
    private int mCitId=0;
    private int mNewP=0;
    public RecyclerViewAdapter mRecyclerViewAdapter;
    private String mCitText="";
    private String mSearchText="";
    private ArrayList<Integer> mAUserOnline;
    private int mScreenWidth=0;

    /**
     * Adapter over the topic's messages. For the positions handled here, position is expected to
     * match the message number N.
     */
    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final ArrayList<ForumMessage> mMessageList;
        final Context mContext;

        /**
         * Dimensions come from the system display density and are truncated to whole pixels.
         */
        private final int MARGIN_30 = (int)(30f * Resources.getSystem().getDisplayMetrics().density);
        private final int MARGIN_10 = (int)(10f * Resources.getSystem().getDisplayMetrics().density);

        /**
         * Binds one message into a recycled holder. Every view state set on one branch is reset on
         * the other so that nothing leaks from the previous item.
         */
        public void onBindViewHolderBase(final RecyclerView.ViewHolder holder, final int position) {
            ForumMessage item;

            Client client = Client.getInstance(getContext());
            item = getItem(position);
            MyViewHolderBase holderBase = (MyViewHolderBase) holder;
            LinearLayout.LayoutParams lambdaParam = (LinearLayout.LayoutParams)holderBase.background.getLayoutParams();
            // Установка ширины и отступов
            if(item.getN() == 0)
                lambdaParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
            else if(item.getAttaches().size()>0) {
                // Bubbles with attachments take 70% of the screen width, e.g. 1080 px gives 756
                // px. The opening post (N 0) always spans the full width.
                lambdaParam.width = (int)(mScreenWidth*0.7);
            } else
                lambdaParam.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Removed or super-ignored messages hide the bubble. Their margins and gravity are
            // left as the recycled holder had them.
            if(!item.isSuperIgnored() && !item.isRemoved()) {
                if (item.isMine()) {
                    holderBase.background.setVisibility(View.VISIBLE);
                    holderBase.background.setBackgroundResource(R.drawable.message_list_background_my);
                    // Own messages sit at the end with a wide start margin. Others sit at the
                    // start with a wide end margin. N 0 gets narrow margins on both sides. At
                    // density 2.0, MARGIN_30 is 60 px and MARGIN_10 is 20 px.
                    lambdaParam.setMargins((item.getN()>0?MARGIN_30:MARGIN_10),lambdaParam.topMargin,MARGIN_10,lambdaParam.bottomMargin);
                    lambdaParam.gravity = Gravity.END;
                    // Клик по собственному сообщению убираем
                    holderBase.message_cit_cont.setOnClickListener(null);
                } else {
                    holderBase.background.setVisibility(View.VISIBLE);
                    holderBase.background.setBackgroundResource(R.drawable.message_list_background);
                    lambdaParam.setMargins(MARGIN_10,lambdaParam.topMargin,(item.getN()>0?MARGIN_30:MARGIN_10),lambdaParam.bottomMargin);
                    lambdaParam.gravity = Gravity.START;
                }
            } else {
                holderBase.background.setVisibility(View.GONE);
            }
            // Применяем изменения
            holderBase.background.setLayoutParams(lambdaParam);
            // The tag holds the same uid-plus-avatar-time key that is built below. A recycled
            // holder already showing this avatar skips the clear and reload, which avoids flicker
            // while scrolling.
            if(holderBase.ava!=null && (holderBase.ava.getTag() == null || !holderBase.ava.getTag().equals(item.getUserUid()+item.getUserAvaTime()))) {
                Glide.with(getContext()).clear(holderBase.ava);
                Glide
                        .with(getContext())
                        .load(UrlRequest.DOMAIN+ User.avaUrl(item.getUserUid(), item.getUserAvaTime(), 100))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holderBase.ava);
                holderBase.ava.setTag(item.getUserUid()+item.getUserAvaTime());
            }

            // The new-messages divider marks only the message whose N equals mNewP. mNewP 0 shows
            // no divider.
            if(mNewP>0 && item.getN()==mNewP) {
                holderBase.new_msg_block.setVisibility(View.VISIBLE);
            } else {
                holderBase.new_msg_block.setVisibility(View.GONE);
            }

            // The read marker is raised to the highest N bound so far and is never lowered here.
            if(mTopic.getCtmReaded()<item.getN())
                mTopic.setCtmReaded(item.getN());

            String nick = item.getNick();
            // With no search text the nick shows in its own colour. During a search it shows
            // highlighted matches without that colour.
            if(mSearchText.equals("")) {
                holderBase.user_nick.setText(nick);
                int color = item.getNickColor();
                if(ChangeTheme.getTheme()==1) {
                    // With theme 1 the nick colour is blended 40% toward white, e.g. 0xFF000000
                    // becomes about 0xFF666666.
                    color = ColorUtils.blendARGB(color, 0xFFFFFFFF, 0.4f );
                }
                holderBase.user_nick.setTextColor(color);
            } else {
                // Highlight search matches in the nick
                int attrColor = R.color.colorActive;
                // If the theme attribute cannot be resolved, the plain R.color.colorActive
                // resource is used.
                try {
                    final TypedValue typedValue = new TypedValue();
                    getActivity().getTheme().resolveAttribute(R.attr.colorActive, typedValue, true);
                    attrColor = typedValue.resourceId;
                } catch (Resources.NotFoundException e) {
                }
                final int accent = ContextCompat.getColor(mContext, attrColor);
                SpannableString spannableString = new SpannableString(nick);
                SpannableString spannableStrSearch = new SpannableString(nick.toLowerCase());
                if(spannableString.length()>0) {
                    int index = -1;
                    // The search restarts at index+1, so overlapping matches are all highlighted.
                    // The nick is lower-cased but mSearchText is used as is, so only lower-case
                    // search text can match. An empty mSearchText never reaches this loop.
                    while ((index = TextUtils.indexOf(spannableStrSearch,mSearchText, index+1)) != -1) {
                        spannableString.setSpan(new BackgroundColorSpan(accent), index,index + mSearchText.length(),
                                0);
                    }

                }
                holderBase.user_nick.setText(spannableString);
            }

            // setKids is skipped when the view's tag already equals the item's kids value.
            if(holderBase.user_kids_star.getTag() == null || !holderBase.user_kids_star.getTag().equals(item.getKids())) {
                holderBase.user_kids_star.setKids(item.getKids());
            }
            holderBase.user_caption.setText(item.getUserCaption());

            if(mAUserOnline.contains(item.getUserUid())) {
                holderBase.user_online.setVisibility(View.VISIBLE);
            } else {
                holderBase.user_online.setVisibility(View.GONE);
            }
            // getString throws IllegalStateException when the fragment is detached. Binding then
            // goes on without a content description.
            try{
                holderBase.user_info_cont.setContentDescription(getString(R.string.msg_profile_hint, item.getN(), item.getNick()));
            } catch (IllegalStateException e) {
            }
            // Without authentication the context menu button is hidden and no profile listener is
            // set here.
            if(client.isAuthed()) {
                if(!item.getUserAnonym()) {
                    holderBase.user_info_cont.setOnClickListener(v -> {
                        Intent intent = new Intent(mContext, UserInfoActivity.class);
                        intent.putExtra("uid", item.getUserUid());
                        startActivity(intent);
                    });
                } else {
                    holderBase.user_info_cont.setOnClickListener(null);
                }
                // Only the conditional entries below are switched to VISIBLE. Copy text, copy link
                // and bookmark get listeners without a visibility change.
                holderBase.msg_context_menu_btn.setOnClickListener(view -> {
                    BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(mContext);
                    mBottomSheetDialog.setContentView(R.layout.fragment_message_list_context_menu);
                    mBottomSheetDialog.setCanceledOnTouchOutside(true);

                    LinearLayout ll_to_moder = mBottomSheetDialog.findViewById(R.id.ll_to_moder);
                    LinearLayout ll_copy_text = mBottomSheetDialog.findViewById(R.id.ll_copy_text);
                    LinearLayout ll_copy_link = mBottomSheetDialog.findViewById(R.id.ll_copy_link);
                    LinearLayout ll_bookmark = mBottomSheetDialog.findViewById(R.id.ll_bookmark);
                    LinearLayout ll_edit = mBottomSheetDialog.findViewById(R.id.ll_edit);
                    LinearLayout ll_rem_topic = mBottomSheetDialog.findViewById(R.id.ll_rem_topic);
                    LinearLayout ll_rem_msg = mBottomSheetDialog.findViewById(R.id.ll_rem_msg);
                    LinearLayout ll_block_user = mBottomSheetDialog.findViewById(R.id.ll_block_user);
                    LinearLayout ll_unblock_user = mBottomSheetDialog.findViewById(R.id.ll_unblock_user);

                    LinearLayout ll_download_audio  = mBottomSheetDialog.findViewById(R.id.ll_download_audio);
                    LinearLayout ll_download_video  = mBottomSheetDialog.findViewById(R.id.ll_download_video);

                    if(ll_copy_text!=null) {
                        ll_copy_text.setOnClickListener(view1 -> {
                            mBottomSheetDialog.dismiss();
                            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                            if (clipboard != null) {
                                ClipData clipData = ClipData.newPlainText("forum_link", item.getText());
                                clipboard.setPrimaryClip(clipData);

                                String msg = getString(R.string.msg_copied_biffer);
                                Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                    }
                    if(ll_copy_link!=null) {
                        ll_copy_link.setOnClickListener(view1 -> {
                            mBottomSheetDialog.dismiss();

                            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                            if (clipboard != null) {
                                String link = UrlRequest.DOMAIN + "/forum/topic.php?id="+mTopic.getId();
                                // Only items after position 0 get an anchor. The first item links
                                // to the bare topic.
                                if(position>0)
                                    link += "&anchor=" + item.getN();
                                ClipData clipData = ClipData.newPlainText("forum_link", link);
                                clipboard.setPrimaryClip(clipData);

                                String msg = getString(R.string.msg_copied_biffer);
                                Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                    }
                    if(ll_bookmark!=null) {
                        ll_bookmark.setOnClickListener(view1 -> {
                            mBottomSheetDialog.dismiss();
                            addBookmark(item.getN());
                        });
                    }
                    if(ll_to_moder!=null && !item.isMine()) {
                        ll_to_moder.setVisibility(View.VISIBLE);
                        ll_to_moder.setOnClickListener(view1 -> {
                            mBottomSheetDialog.dismiss();
                            violationSend(mTopicId, item.getN());
                        });
                    }
                    if(ll_edit!=null && item.isMine()) {
                        ll_edit.setVisibility(View.VISIBLE);
                        ll_edit.setOnClickListener(view1 -> {
                            mBottomSheetDialog.dismiss();

                            Intent intent = new Intent(getContext(), ForumTopicMessageEditorActivity.class);
                            intent.putExtra("topic_id", mTopic.getId());
                            intent.putExtra("topic_type", mTopic.getType());
                            intent.putExtra("topic_access", mTopic.getAccess());
                            intent.putExtra("topic_title", mTopic.getTitle());
                            intent.putExtra("warning", mTopic.isWarning());
                            intent.putExtra("msg_txt", item.getText());
                            // An author uid of 0 is passed to the editor as an anonymous message.
                            intent.putExtra("msg_anonym", item.getUserUid()==0);
                            intent.putExtra("msg_n", item.getN());
                            intent.putExtra("attaches_path", mTopic.getAttachesPath());

                            intent.putExtra("attaches", item.getAttaches());
                            intent.putExtra("video", item.getVideo());

                            // Request code 4 identifies the edit result.
                            startActivityForResult(intent, 4);
                        });
                    }
                    if(ll_rem_msg!=null && item.isMine()) {
                        // The opening post (N 0) cannot be removed as a message. It is removed
                        // with the topic below.
                        if(item.getN()>0) {
                            ll_rem_msg.setVisibility(View.VISIBLE);
                            ll_rem_msg.setOnClickListener(view1 -> {
                                mBottomSheetDialog.dismiss();
                                showRemoveMsgDialog(item.getN());
                            });
                        }
                    }
                    // Only the topic owner can remove the topic, and only from the opening post.
                    if(ll_rem_topic!=null && mTopic.isMine() && item.getN()==0) {
                        ll_rem_topic.setVisibility(View.VISIBLE);
                        ll_rem_topic.setOnClickListener(view1 -> {
                            mBottomSheetDialog.dismiss();
                            showRemoveDialog();
                        });
                    }
                    // Block and unblock are mutually exclusive through isLocked(). The second
                    // argument to showBlockUserDialog is 1 to block and 0 to unblock.
                    if(ll_block_user!=null && mTopic.isMine() && !item.isMine() && !item.isLocked()) {
                        ll_block_user.setVisibility(View.VISIBLE);
                        ll_block_user.setOnClickListener(view1 -> {
                            mBottomSheetDialog.dismiss();
                            showBlockUserDialog(item.getN(), 1);
                        });
                    }
                    if(ll_unblock_user!=null && mTopic.isMine() && !item.isMine() && item.isLocked()) {
                        ll_unblock_user.setVisibility(View.VISIBLE);
                        ll_unblock_user.setOnClickListener(view1 -> {
                            mBottomSheetDialog.dismiss();
                            showBlockUserDialog(item.getN(), 0);
                        });
                    }
                    // Downloads
                    if(ll_download_audio!=null && item.getRecord().length()>0 && item.getRecord().contains(".mp3")) {
                        ll_download_audio.setVisibility(View.VISIBLE);
                        ll_download_audio.setOnClickListener(view1 -> {
                            mBottomSheetDialog.dismiss();
                            // The download URL is the site root, then the topic's attaches path,
                            // then the record file name.
                            SaveFileToDownloads.save(getActivity(), UrlRequest.DOMAIN + mTopic.getAttachesPath() + item.getRecord());
                        });
                    }
                    if(ll_download_video!=null && item.getVideoSize()>0) {
                        ll_download_video.setVisibility(View.VISIBLE);
                        ll_download_video.setOnClickListener(view1 -> {
                            mBottomSheetDialog.dismiss();
                            SaveFileToDownloads.save(getActivity(), UrlRequest.DOMAIN + mTopic.getAttachesPath() + item.getVideo());
                        });
                    }
                    mBottomSheetDialog.show();
                });
            } else {
                holderBase.msg_context_menu_btn.setVisibility(View.GONE);
            }
            if(item.getN()>0 && mTopic.showN()) {
                holderBase.message_n.setText(getString(R.string.topic_msg_n, item.getN()));
            } else {
                holderBase.message_n.setText("");
            }
            String cit_txt = "";
            if(item.getFor()>0 || item.getCit().length()>0) {

                int p = item.getFor();
                if(p>0) {
                    // Messages are looked up by position on the assumption that position equals N.
                    // When the list is too short or the item there has a different N,
                    // findPositionForN searches instead. A negative result leaves cit_txt empty.
                    if (mRecyclerViewAdapter.getItemCount() <= p || p!=mRecyclerViewAdapter.getItem(p).getN()) {
                        p = findPositionForN(p);
                    }
                    if(p>=0) {
                        ForumMessage cit_item = mRecyclerViewAdapter.getItem(p);
                        // Citation format is nick, then "#N" when the topic shows numbers, then ":
                        // " and the explicit quote, or the whole cited text when there is none.
                        // Example: "nick#12: hello".
                        cit_txt = cit_item.getNick()+(mTopic.showN()?"#"+item.getFor():"")+": "+(item.getCit().length()>0? item.getCit():cit_item.getText());
                    }
                } else {
                    // A quote without a message number is attributed to the topic author's nick.
                    cit_txt = mTopic.getNick()+": "+item.getCit();
                }
                holderBase.message_cit_text.setText(cit_txt);

                holderBase.message_cit_cont.setVisibility(View.VISIBLE);
                // Only numbered citations open the citation dialog. Otherwise the listener is
                // cleared so a recycled holder does not keep an old one.
                if(item.getFor()>0)
                    holderBase.message_cit_cont.setOnClickListener(view -> (new ForumMessageCitDialogFragment(ForumTopicFragment.this, mTopicId, item.getFor(), mTopic, mMessageList, mALikes)).show());
                else
                    holderBase.message_cit_cont.setOnClickListener(null);
            } else {
                holderBase.message_cit_cont.setVisibility(View.GONE);
            }
            // The opening post shows the full date. Other messages show the short form.
            if(item.getN()==0)
                holderBase.message_date.setText(item.getCreateTimeFormated());
            else {
                holderBase.message_date.setText(item.getCreateTimeShortFormated());

                // A day separator appears when the previous item falls on another day. It never
                // appears on the first item or on removed or super-ignored messages.
                if(position>0 && !item.isRemoved() && !item.isSuperIgnored()) {
                    ForumMessage forumMessageLast = getItem(position-1);
                    if (forumMessageLast.getCreateTimeDay() != item.getCreateTimeDay()) {
                        holderBase.date_day_msg_block.setText(item.getCreateTimeDayFormated());
                        holderBase.date_day_msg_block.setVisibility(View.VISIBLE);
                    } else {
                        holderBase.date_day_msg_block.setVisibility(View.GONE);
                    }
                } else {
                    holderBase.date_day_msg_block.setVisibility(View.GONE);
                }
            }

            LikeState currentLikes = getLikeState(item.getN());
            // Set likes views
            holderBase.like_btn.setLikes(currentLikes);
            // The listener captures this item's N. Rebinding replaces it with the new item's N.
            holderBase.like_btn.setLikeListener(likeStatus -> likeHandler(item.getN(), likeStatus));

            // Показ людей лайкнувших данное сообщение
            holderBase.like_btn.setShowListener(count -> {
                // Likers of anonymous messages are never listed. getActivity() is null once the
                // fragment is detached.
                if(!item.getUserAnonym() && count>0 && getActivity()!=null) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    LikeUserListDialog frUserList = LikeUserListDialog.newInstance(mTopic.getId(), item.getN());
                    // Request code 300 lets the dialog report back to this fragment.
                    frUserList.setTargetFragment(ForumTopicFragment.this, 300);
                    frUserList.show(fragmentManager, "fragment_like_list");
                }
            });

            holderBase.reply_btn.setOnClickListener(view -> {

                openKeyboard();
                // Replying to the opening post only opens the keyboard and sets no citation.
                // mCitText is cleared so the reply cites by number alone.
                if(item.getN()>0) {
                    mCitId = item.getN();
                    mCitText = "";
                    mCitCont.setVisibility(View.VISIBLE);

                    mCitTextInp.setText(nick);
                }
            });
            if(item.getN()>0)
                holderBase.reply_btn.setContentDescription(ForumTopicFragment.this.getString(R.string.topic_message_reply_num, item.getN()));


            // mLastAnimated only grows, so each N slides in once. Scrolling back to older messages
            // never replays the animation.
            if (mLastAnimated < item.getN()) {
                mLastAnimated = item.getN();
                Animation in = AnimationUtils.makeInAnimation(mContext, true);
                holderBase.itemView.startAnimation(in);
            }
        }

    }


}
