package ru.elbedex.www.elbedex;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import ru.elbedex.www.elbedex.forum.ForumMessage;
import ru.elbedex.www.elbedex.forum.LikeState;
import ru.elbedex.www.elbedex.forum.Topic;
import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.richcontentedittext.RichContentEditText;
import ru.elbedex.www.elbedex.user.Client;

public class ForumTopicFragment extends Fragment implements
        ForumMessageCitDialogFragment.ForumMessageCitDialogFragmentListener,
        UserSearchNickDialogFragment.UserSearchNickDialogFragmentListener {

    public int mTopicId;
    public Topic mTopic;
    public ArrayList<ForumMessage> mMessageList;
    public RichContentEditText emojiconEditText;
    public RecyclerView myRecyclerView;
    public RecyclerViewAdapter mRecyclerViewAdapter;
    private ImageView mSubmitButton;
    private ImageView mRecordButton;
    private Boolean mRecord;
    private Button mBtnRecordCancel;
    private TextView mRecordStatusTV;
    private ImageView mBtnRecordImg;
    private Animation mRecordAnim;
    private static String mRecordFileName;
    private MediaRecorder mRecorder;

    private RelativeLayout mAudioPanel;
    private View mCitCont;
    private ImageView mAttachBtn;
    private Button mAudioSpeedBtn;
    private SeekBar mAudioProgressBar;
    private TextView mAudioLablel;
    private ImageView mAudioPlayBtn;
    private ImageView mAudioPauseBtn;
    private ImageView mAudioCloseBtn;
    private int mPlayerId;
    private MediaPlayer mPlayer;
    private View mAudioLoader;
    private final Handler mHandler;
    private TextView mCitTextInp;
    private int mCitId;
    private String mCitText;
    private boolean needUpdateOnStart;
    private SparseArray<LikeState> mALikes;

    // Добавить закладку для сообщения с номером n
    private void addBookmark(int n) {

        Client client = Client.getInstance(getContext());
        UrlRequest req = new UrlRequest("/api/forum/action/bookmark.php", true, client.getAuthCookie());
        req.addUrlParam("id", "" + mTopicId);
        req.addUrlParam("n", "" + n);
        req.addUrlParam("add", "1");

        req.addEventHandler(new IRequestEvent() {

            @Override
            public void onComplete(JSONObject response) {
                if (response != null) {
                    try {
                        // On any result other than "ok", the server's "text" field is shown to the
                        // user.
                        if (response.getString("result").equals("ok")) {
                            String text = getString(R.string.msg_saved);
                            Toast t = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
                            t.setGravity(Gravity.CENTER, 0, 0); // по центру
                            t.show();
                            return;
                        }

                        String message = response.getString("text");
                        Toast t = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0); // по центру
                        t.show();
                    } catch (JSONException | NullPointerException | IllegalStateException e) {
                        // ошибка формата json ответа или NullPointerException
                    }
                }
            }

            @Override
            public void onError(Integer id) {
                try {
                    String text = getString(R.string.msg_error_connection);
                    Toast t = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0); // по центру
                    t.show();
                } catch (NullPointerException | IllegalStateException e) {
                    // ошибка, потеря фрагментом активити (просмотр только сохраненной страницы)
                }
            }
        });
        req.exec();
    }

    private void updateList()
    {
        // While needUpdateOnStart is set, registration is left until later. The isRegistered check
        // prevents a second registration, which EventBus rejects.
        if (needUpdateOnStart)
            return;
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /**
     * Converts seconds to minutes and seconds, e.g. 125 gives 2 and 5. Returns an empty string
     * when the fragment has no activity.
     */
    private String getTimeAudio(int timeSay)
    {
        int second = timeSay % 60;
        int minute = (timeSay / 60);
        String strRet = "";

        try {
            strRet = getString(R.string.time_audio, minute, second);
        } catch (IllegalStateException e) {
            // потеря фрагментом активити (просмотр только сохраненной страницы)
        }
        return strRet;
    }

    private void startRecord() {

        if (getActivity() == null)
            return;

        // Проверка прав
        if (!AppPermissions.getMicPermissions(getActivity()))
            return;

        // The flag is set before the recorder is built. Any failure below clears it and deletes a
        // partly written file.
        mRecord = true;
        File root = null;
        try {
            unsleepScreen(true);
            // MediaRecorder needs this order: source, then output format, then encoder and its
            // settings, then output file, then prepare, then start.
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // AAC at 96 kbps, 44.1 kHz, mono.
            mRecorder.setAudioEncodingBitRate(96000);
            mRecorder.setAudioSamplingRate(44100);
            mRecorder.setAudioChannels(1);

            // Путь к файлу
            mRecordFileName = getActivity().getFilesDir() + "/audiorecord";
            root = new File(mRecordFileName);
            if (root.exists())
                root.delete();
            mRecorder.setOutputFile(mRecordFileName);

            mRecorder.prepare();
            mRecorder.start();

            mBtnRecordImg.setVisibility(View.VISIBLE);
            mRecordAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_cycle);
            mBtnRecordImg.startAnimation(mRecordAnim);
            mBtnRecordCancel.setVisibility(View.VISIBLE);
            mRecordStatusTV.setVisibility(View.VISIBLE);
            mRecordButton.setVisibility(View.GONE);
            // While recording, the text field is hidden and unfocusable and the submit button
            // takes the record button's place. stopRecord undoes each of these.
            mSubmitButton.setVisibility(View.VISIBLE);
            mAttachBtn.setVisibility(View.GONE);

            emojiconEditText.setVisibility(View.GONE);
            emojiconEditText.setFocusable(false);
            mRecordStatusTV.setText("Идет запись");
        } catch (IOException | RuntimeException e) {
            mRecord = false;
            if (root != null) {
                if (root.exists())
                    root.delete();
            }
        }
    }

    private void cancelRecord() {
        try {
            if (mRecord) {
                stopRecord();
                mRecord = false;
                // A cancelled take is deleted so it cannot be sent later.
                File root = new File(mRecordFileName);
                if (root.exists())
                    root.delete();
            }

            // The wake state is cleared even when no recording was running.
            unsleepScreen(false);
        } catch (NullPointerException | IllegalStateException | OutOfMemoryError e) {
            // потеря фрагментом активити (просмотр только сохраненной страницы)
        }
    }

    /**
     * Restores the input controls and releases the recorder. Returns true only if the recording
     * file exists. mRecord is not cleared here, so callers must clear it themselves.
     */
    private Boolean stopRecord() {

        if (mRecord) {

            mBtnRecordImg.setVisibility(View.GONE);
            mBtnRecordCancel.setVisibility(View.GONE);
            mRecordStatusTV.setVisibility(View.GONE);
            mRecordButton.setVisibility(View.VISIBLE);
            mSubmitButton.setVisibility(View.GONE);
            mAttachBtn.setVisibility(View.VISIBLE);
            emojiconEditText.setVisibility(View.VISIBLE);
            emojiconEditText.setFocusable(true);
            emojiconEditText.setFocusableInTouchMode(true);

            mBtnRecordImg.clearAnimation();
            try {
                mRecordAnim.cancel();
                mRecordAnim.reset();
            } catch (NullPointerException e) {
                // смена фрагмента
            }
            if (mRecorder != null) {
                try {
                    // stop throws a RuntimeException if called right after start. That exception
                    // is swallowed, and the result then rests only on whether the file exists.
                    mRecorder.stop();
                    mRecorder.reset();
                    mRecorder.release();
                    mRecorder = null;
                } catch (RuntimeException ignored){}
            }

            // Удачно если файл существует
            return new File(mRecordFileName).exists();
        }

        return false;
    }

    private void openKeyboard() {
        try {

            if (getActivity() == null)
                return;

            // Включить поле сообщений
            emojiconEditText.setFocusableInTouchMode(true);
            emojiconEditText.requestFocus();

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.showSoftInput(emojiconEditText, InputMethodManager.SHOW_IMPLICIT);
        } catch (NullPointerException e) {
            //getActivity() == null
        }
    }

    // Плеер /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void playAudio(int n)
    {
        // Проверить правильность номера
        int position = findPositionForN(n);
        if (position < 0)
            return;

        // Показываем аудио плеер
        if (mAudioPanel.getVisibility() != View.VISIBLE)
            showAudio();

        // Если некоторый плеер играет
        if (mPlayer != null) {

            // Если показываемый плеер равен играющему
            if (mPlayerId == n) {

                // Tapping the message that is already loaded toggles pause and play instead of
                // reloading its audio.
                if (mPlayer.isPlaying()) {
                    mAudioPauseBtn.setVisibility(View.GONE);
                    mAudioPlayBtn.setVisibility(View.VISIBLE);
                    mPlayer.pause();

                    unsleepScreen(false);

                    // Чтобы сделать анимацию кнопки
                    mRecyclerViewAdapter.notifyItemChanged(position, "player");
                } else {
                    mAudioPauseBtn.setVisibility(View.VISIBLE);
                    mAudioPlayBtn.setVisibility(View.GONE);
                    mPlayer.start();

                    unsleepScreen(true);

                    // Чтобы сделать анимацию кнопки
                    mRecyclerViewAdapter.notifyItemChanged(position, "player");
                }

                // Выходим
                return;
            }

            // Если у плеера была позиция
            int oldPosition = findPositionForN(mPlayerId);
            if (oldPosition >= 0) {
                // The old row is refreshed before the player is released so its play-button state
                // is redrawn.
                mRecyclerViewAdapter.notifyItemChanged(oldPosition, "player");
            }

            // Освободим плеер
            mPlayer.release();
            mPlayer = null;
        }

        mPlayerId = n;
        mAudioLoader.setVisibility(View.VISIBLE);
        mAudioPauseBtn.setVisibility(View.GONE);
        mAudioPlayBtn.setVisibility(View.GONE);
        final int pos = position;

        try {
            // Текущий плеер
            mPlayer = new MediaPlayer();

            mPlayer.setOnCompletionListener(mediaPlayer -> {
                if (getActivity() == null || mPlayer == null) {
                    return;
                }

                hideAudio();
            });

            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener and the panel stays open after a failed load.
            mPlayer.setOnErrorListener((mp, what, extra) -> true);

            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                    // Если панель не видна или плеер не задан
                    if (mAudioPanel.getVisibility() != View.VISIBLE || mPlayerId < 0) {
                        try {
                            if (mPlayer != null) {
                                mPlayer.stop();
                                mPlayer.release();
                                mPlayer = null;
                            }
                        } catch (IllegalStateException e) {
                            // плеер уже в неверном состоянии
                        }
                        mPlayer = null;
                        return;
                    }

                    // Запускаем
                    mediaPlayer.start();

                    mAudioLoader.setVisibility(View.GONE);
                    mAudioPauseBtn.setVisibility(View.VISIBLE);
                    mAudioPlayBtn.setVisibility(View.GONE);
                    // The bar's range is in milliseconds, the same unit seekTo receives from the
                    // bar listener.
                    mAudioProgressBar.setMax(mPlayer.getDuration());

                    // Установка скорости воспроизведения из настроек клиента
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        mPlayer.setPlaybackParams(mPlayer.getPlaybackParams().setSpeed(Client.getInstance(getContext()).getAudioSpeed()));

                    // Чтобы сделать анимацию кнопки
                    getActivity().runOnUiThread(() -> {
                        mRecyclerViewAdapter.notifyItemChanged(pos, "player");
                    });

                    // Отображение прогресса
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                if (mPlayer != null && mPlayerId >= 0) {

                                    int mCurrentPosition = mPlayer.getCurrentPosition();
                                    mAudioProgressBar.setProgress(mCurrentPosition);

                                    // Обновление лейбла
                                    int time = (mPlayer.getDuration() - mPlayer.getCurrentPosition()) / 1000;
                                    mAudioLablel.setText(getTimeAudio(time));

                                    // Обновка через...
                                    mHandler.postDelayed(this, 1000);
                                }
                            } catch (IllegalStateException | NullPointerException e) {
                                mPlayerId = -1;
                                // Состояние не позволяет делать текущую позицию
                                // Во время загрузки была смена плеера
                            }
                        }
                    });
                }
            });

            // Путь к записи сообщения
            String url = UrlRequest.DOMAIN + mTopic.getAttachesPath() + mMessageList.get(pos).getRecord();
            mPlayer.setDataSource(url);
            mPlayer.prepareAsync();
            // The screen is kept awake while loading and playing. hideAudio and pause turn this
            // off again.
            unsleepScreen(true);

        } catch (IOException | IllegalStateException | NullPointerException e) {
            mPlayerId = -1;
            // IOException неправильный путь или ошибка при подготовке плеера
            // IllegalStateException неправильный текущий плеер
            // NullPointerException смена плеера пока загружался этот
        }
    }

    // Обновить кнопку скорости воспроизведения
    private void audioSpeedBtnTextUpdate()
    {
        // Клиент
        Client client = Client.getInstance(getActivity());

        // Получаем массив доступных скоростей
        String[] items = getResources().getStringArray(R.array.audio_speed);

        // Добавим доступные поля
        if (client.getAudioSpeedN() <= items.length - 1)
            mAudioSpeedBtn.setText(items[client.getAudioSpeedN()]);
    }

    // Отобразить аудио плеер
    private void showAudio()
    {
        // Показываем аудио
        mAudioPanel.setVisibility(View.VISIBLE);
        Animation slideAnim = AnimationUtils.loadAnimation(getContext(), R.anim.top_bottom);
        mAudioPanel.startAnimation(slideAnim);

        // Текст на кнопке скорости
        audioSpeedBtnTextUpdate();

        // Кнопка play
        mAudioPlayBtn.setOnClickListener(view -> {
            try {
                // Ignored when nothing is loaded or the player is already playing.
                if (mPlayer == null || mPlayer.isPlaying())
                    return;

                mAudioPauseBtn.setVisibility(View.VISIBLE);
                mAudioPlayBtn.setVisibility(View.GONE);
                mPlayer.start();

                // Сделать анимацию
                int position = findPositionForN(mPlayerId);
                if (position >= 0) {
                    mRecyclerViewAdapter.notifyItemChanged(position, "player");
                }
            }
            catch (NullPointerException|IllegalStateException e) {

            }
        });

        // Кнопка пауза
        mAudioPauseBtn.setOnClickListener(view -> {

            try {
                // Ignored when nothing is loaded or the player is already paused.
                if (mPlayer == null || !mPlayer.isPlaying())
                    return;

                mAudioPauseBtn.setVisibility(View.GONE);
                mAudioPlayBtn.setVisibility(View.VISIBLE);
                mPlayer.pause();

                // Сделать анимацию
                int position = findPositionForN(mPlayerId);
                if (position >= 0) {
                    mRecyclerViewAdapter.notifyItemChanged(position, "player");
                }
            }
            catch (NullPointerException|IllegalStateException e) {

            }
        });

        // Кнопка закрыть
        mAudioCloseBtn.setOnClickListener(view -> {
            hideAudio();
        });

        // Кнопка скорость
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAudioSpeedBtn.setOnClickListener(view -> {
                // Клиент
                Client client = Client.getInstance(getContext());

                // Установим следующую скорость
                client.setAudioSpeedNext();

                // Обновляем на кнопке
                audioSpeedBtnTextUpdate();

                // устанавливаем скорость для плеера, если он был на паузе - возвращаем паузу
                if (mPlayer != null) {
                    // Setting a playback speed can resume a paused player, so the paused state is
                    // recorded first and restored afterwards.
                    boolean wasPaused = !mPlayer.isPlaying();
                    mPlayer.setPlaybackParams(mPlayer.getPlaybackParams().setSpeed(client.getAudioSpeed()));
                    if (wasPaused)
                        mPlayer.pause();
                }
            });
        } else {
            mAudioSpeedBtn.setVisibility(View.GONE);
        }

        // The empty listener makes the panel consume taps so they do not reach the views beneath
        // it.
        mAudioPanel.setOnClickListener(view -> {

        });

        mAudioProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mPlayer != null && fromUser) {
                    mPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    // Убрать аудио плеер
    private void hideAudio()
    {
        unsleepScreen(false);

        // Кнопка play
        mAudioPlayBtn.setOnClickListener(null);

        // Кнопка пауза
        mAudioPauseBtn.setOnClickListener(null);

        // Кнопка закрыть
        mAudioCloseBtn.setOnClickListener(null);

        try {
            // The position is looked up before mPlayerId is reset to -1 at the end, so the old row
            // can still be refreshed.
            int position = findPositionForN(mPlayerId);

            // Анимация исчезновения
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_top);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The animation can finish after the fragment has lost its activity. In that
                    // case the panel views are left alone.
                    if (getActivity() == null) {
                        return;
                    }

                    mAudioPanel.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mAudioPanel.startAnimation(anim);

            if (mPlayer != null) {

                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    mPlayer.release();
                }
            }

            // В любом случае сделаем анимацию
            if (position >= 0) {
                mRecyclerViewAdapter.notifyItemChanged(position, "player");
            }

        } catch (NullPointerException | IllegalStateException e) {
            // Состояние плеера не позволяет остановку
        }

        mPlayerId = -1;
        // Detaching the listener stops further seek-bar moves from reaching the player after the
        // panel is hidden.
        mAudioProgressBar.setOnSeekBarChangeListener(null);
    }

    // Найти позицию для номера n или -1
    public int findPositionForN(int n) {

        // Returns -1 for a null or empty list, so callers only need to test for a negative result.
        if (mMessageList == null || mMessageList.size() <= 0)
            return -1;

        // Получим разность между первым
        int diff = n - mMessageList.get(0).getN();
        if (diff >= 0 && mMessageList.size() > diff) {
            if(mMessageList.get(diff).getN() == n)
                return diff;
        }

        // Позиция не найдена
        return -1;
    }

    // Задает состояние лайков или создать его
    private LikeState getLikeState(int n)
    {
        // Creates an all-zero state on first use, so this method never returns null.
        if (mALikes.get(n) == null)
        {
            LikeState likeState = new LikeState(0,0,0,0,0,0,0);
            mALikes.put(n, likeState);
        }

        return mALikes.get(n);
    }

    // Обработать "не нравится" / "нравится"
    private void likeHandler(int n, int like)
    {
        // Клиент
        Client client = Client.getInstance(getContext());

        // Новый запрос
        UrlRequest req = new UrlRequest("/api/forum/action/likemulti.php", true, client.getAuthCookie());

        // Параметры
        req.addUrlParam("id", "" + mTopicId);
        req.addUrlParam("n", "" + n);
        req.addUrlParam("like", "" + like);

        // Сообщение должно быть в списке
        int position = findPositionForN(n);
        if (position < 0)
            return;

        // Меняем для отображения состояние
        getLikeState(n).setState(like);
        mRecyclerViewAdapter.notifyItemChanged(position, "likes");

        req.addEventHandler(new IRequestEvent() {

            @Override
            public void onComplete(JSONObject response) {

                try {
                    if (response != null) {
                        if (response.getString("result").equals("ok")) {
                            return;
                        }

                        // Обновляем для отображения состояние
                        int position = findPositionForN(n);
                        if (position < 0)
                            return;
                        getLikeState(n).refuse();
                        mRecyclerViewAdapter.notifyItemChanged(position, "likes");

                        String text = response.getString("text");
                        Toast t = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0); // по центру
                        t.show();
                    }
                } catch (JSONException | NullPointerException | IllegalStateException e) {
                    // ошибка формата json ответа или NullPointerException
                }
            }

            @Override
            public void onError(Integer id) {

                try {

                    // Обновляем для отображения состояние
                    int position = findPositionForN(n);
                    if (position < 0)
                        return;
                    getLikeState(n).refuse();
                    mRecyclerViewAdapter.notifyItemChanged(position, "likes");

                    String text = getString(R.string.msg_error_connection);
                    Toast t = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0); // по центру
                    t.show();
                } catch (NullPointerException | IllegalStateException e) {
                    // ошибка, потеря фрагментом активити (просмотр только сохраненной страницы)
                }

            }
        });

        req.exec();
    }

    // Нажали лайки в диалоге
    @Override
    public void onCitDialogLike(int n, int like) {

        // Only the local display state changes here. No request is sent.
        int position = findPositionForN(n);
        if (position < 0)
            return;

        getLikeState(n).setState(like);
        mRecyclerViewAdapter.notifyItemChanged(position, "likes");
    }

    // Нажали "ответить" в диалоге цитаты
    @Override
    public void onCitDialogReply(int id, String text) {

        // Если это сообщение, то оно цитируется в ответе
        if (id > 0) {
            mCitId = id;
            mCitText = "";
            mCitCont.setVisibility(View.VISIBLE);
            mCitTextInp.setText(text);
        }

        try {
            myRecyclerView.postDelayed(this::openKeyboard, 100);
        } catch (IllegalStateException ignored) {}
    }

    // Воспроизвести аудио сообщения из диалога
    @Override
    public void onCitAudio(int n) {
        playAudio(n);
    }
}
