/*
 * Implements a compact reaction button for a post that expands into a row of six reaction choices.
 * setLikes or updateLikes stores a LikeState and shows the total and the two most frequent
 * reactions. A tap opens the picker through showLikeCont, and a touch release picks a reaction
 * from its horizontal position. hideLikeCont then collapses the picker and the choice goes to the
 * ILikeListener. The button never changes its own LikeState, so the caller must pass in a new one.
 */
package ru.elbedex.www.elbedex.forum;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.elbedex.www.elbedex.R;
import ru.elbedex.www.elbedex.utils.ChangeTheme;

public class LikeBtn extends FrameLayout {

    /**
     * Current counters and the user's own reaction. It is null until setLikes or updateLikes runs,
     * and showLikeCont does nothing while it is null.
     */
    private LikeState mLs;
    private final LayoutInflater mInflater;

    /**
     * Indexed by reaction number 1 to 6, matching LikeState.getCt. Index 0 is used when no second
     * reaction wins in updateLikes.
     */
    public static String[] sAlikes = new String[]{"", "❤", "😆", "🤔", "😯", "😢", "👎"};

    /**
     * Receives the chosen reaction number 1 to 6, or 0 when the user tapped their existing
     * reaction to remove it.
     */
    public interface ILikeListener {
        void onLike(int like);
    }
    private ILikeListener likeListener;
    public void setLikeListener(ILikeListener listener) {
        this.likeListener = listener;
    }
    /**
     * Receives the total count on a long press of the collapsed button.
     */
    public interface IShowListener {
        void onShow(int sum);
    }
    private IShowListener showListener;
    public void setShowListener(IShowListener listener) {
        this.showListener = listener;
    }


    /**
     * All three constructors set mInflater before init, because init inflates the layout with it.
     */
    public LikeBtn(Context context){
        super(context);

        mInflater = LayoutInflater.from(context);
        init();
    }

    public LikeBtn(Context context, AttributeSet attrs){
        super(context, attrs);

        mInflater = LayoutInflater.from(context);
        init();
    }

    public LikeBtn(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);

        mInflater = LayoutInflater.from(context);
        init();
    }


    // инфлейт разметки и установка слушателей (вызывается из конструкторов)
    private void init(){

        // Builds a matrix whose R, G and B rows are all the same weighted mix of red and green, so
        // the output is gray with alpha kept. grayscalePaint is already set here even though it is
        // declared lower down, because field initializers run before the constructor body calls
        // init.
        float[] colorMatrix_Negative;
        if(ChangeTheme.getTheme() == ChangeTheme.THEME_DARK){
            colorMatrix_Negative = new float[]{
                    0.413f, 0.215f, 0, 0, 0,
                    0.413f, 0.215f, 0, 0, 0,
                    0.413f, 0.215f, 0, 0, 0,
                    0, 0, 0, 1f, 0
            };
        }else{
            colorMatrix_Negative = new float[]{
                    0.753f, 0.230f, 0, 0, 0,
                    0.753f, 0.230f, 0, 0, 0,
                    0.753f, 0.230f, 0, 0, 0,
                    0, 0, 0, 1f, 0
            };
        }
        ColorMatrixColorFilter filter_Invert = new ColorMatrixColorFilter(colorMatrix_Negative);
        grayscalePaint.setColorFilter(filter_Invert);

        // Attaches like_btn.xml to this FrameLayout. Every findViewById below depends on this
        // step.
        mInflater.inflate(R.layout.like_btn, this);

        /** установка слушателей на кнопку */
        findViewById(R.id.like_small_cont).setOnClickListener(v -> {
            showLikeCont();
        });
        // Consumes the long press only while the collapsed container is showing. Returning false
        // otherwise lets the press fall through.
        findViewById(R.id.like_small_cont).setOnLongClickListener(v -> {
            if(findViewById(R.id.like_small_cont).getVisibility() == View.VISIBLE){
                if(showListener != null){
                    showListener.onShow(mLs.sum());
                }
                return true;
            }else{
                return false;
            }
        });
    }
    
    /**
     * Shared by every grayed view. Each setGrayedOut(true, ...) draws that view on a hardware
     * layer through this paint's filter.
     */
    private final Paint grayscalePaint = new Paint();
    public void setGrayedOut(boolean gray, View view) {
        if (gray) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, grayscalePaint);
        }else{
            view.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    /** UI должно отображать обновленную статистику */
    public void setLikes(LikeState ls){
        // Unlike updateLikes, this also forces the collapsed layout, closing any open picker. Use
        // it when binding a new post and updateLikes for in-place refreshes.
        updateLikes(ls);

        // изначально меняем основной контейнер
        findViewById(R.id.like_small_cont).setVisibility(View.VISIBLE);
        // Both picker parts are hidden, so only the compact button is visible after binding.
        findViewById(R.id.like_choose_cont).setVisibility(View.GONE);
        findViewById(R.id.like_ct_cont).setVisibility(View.GONE);
    }
    /**
     * Метод для обновления счетчиков \ состояния поста в кнопке
     */
    public void updateLikes(LikeState ls){
        // ls must not be null, since its state and counters are read right away.
        mLs = ls;

        // определить показывать ли серый фильтр на кнопке
        setGrayedOut(
                mLs.getState() == 0,
                findViewById(R.id.like_small_cont)
        );

        // определить счетчик лайков (общая сумма лайков всех видов)
        ((TextView)findViewById(R.id.like_ct_text)).setText("" +
                (mLs.sum() > 0 ? mLs.sum() : "")
        );

        // найти самый большой счетчик количества лайков
        String alike1 = "";
        String alike2 = "";
        // Finds the two largest counters in one pass. Both indices start at 0, whose getCt is 0,
        // so only positive counts can win. For example, with counts 3, 5, 1 for reactions 1, 2, 3,
        // index 1 becomes max, then 2 beats it and 1 moves to second, and 3 loses to both. The
        // result is the smile then the heart. Ties keep the lower index because the tests are
        // strict. With only one nonzero reaction, the second index stays 0.
        if(mLs.sum() > 0){
            int i_max = 0;
            int i_2nd = 0;
            for(int like = 1; like <= 6; like ++){
                if( mLs.getCt(like) > mLs.getCt(i_max) ){
                    i_2nd = i_max;
                    i_max = like;
                }else if( mLs.getCt(like) > mLs.getCt(i_2nd) ){
                    i_2nd = like;
                }
            }

            alike1 = sAlikes[i_max];
            alike2 = sAlikes[i_2nd];
        }else{
            // With no reactions at all, the button shows just the heart so it has an icon.
            alike1 = sAlikes[1];    // положить в кнопку 'Нравится'
        }

        // и отобразить на кнопке
        ((TextView)findViewById(R.id.like_btn_small_1)).setText(alike1);
        ((TextView)findViewById(R.id.like_btn_small_2)).setText(alike2);
    }

    /** Показать контейнер с разными лайками и их счетчиками */
    private void showLikeCont(){
        // Guards against a tap arriving before any LikeState was set.
        if(mLs == null){
            return;
        }

        View likeSmallCont = findViewById(R.id.like_small_cont);    // контейнер кнопки (иконка, цифры)
        View likeChooseCont = findViewById(R.id.like_choose_cont);  // контейнер разных типов лайков
        View likeCtCont = findViewById(R.id.like_ct_cont);          // контейнер на фоне счетчиков

        // кнопки разной реакции
        TextView btn1 = findViewById(R.id.like_btn_1);      // like
        TextView btn2 = findViewById(R.id.like_btn_2);      // smile
        TextView btn3 = findViewById(R.id.like_btn_3);      // thinking
        TextView btn4 = findViewById(R.id.like_btn_4);      // surprise
        TextView btn5 = findViewById(R.id.like_btn_5);      // crying
        TextView btn6 = findViewById(R.id.like_btn_6);      // dislike

        // счетчики разной реакции
        TextView ct1_text = findViewById(R.id.like_ct1_text);      // 1 like
        TextView ct2_text = findViewById(R.id.like_ct2_text);      // 2 smile
        TextView ct3_text = findViewById(R.id.like_ct3_text);      // 3 thinking
        TextView ct4_text = findViewById(R.id.like_ct4_text);      // 4 surprise
        TextView ct5_text = findViewById(R.id.like_ct5_text);      // 5 crying
        TextView ct6_text = findViewById(R.id.like_ct6_text);      // 6 dislike

        // установить счетчики разной реакции
        ct1_text.setText("" + (mLs.getCt(1) > 0 ? mLs.getCt(1) : ""));      // 1 like
        ct2_text.setText("" + (mLs.getCt(2) > 0 ? mLs.getCt(2) : ""));      // 2 smile
        ct3_text.setText("" + (mLs.getCt(3) > 0 ? mLs.getCt(3) : ""));      // 3 thinking
        ct4_text.setText("" + (mLs.getCt(4) > 0 ? mLs.getCt(4) : ""));      // 4 surprise
        ct5_text.setText("" + (mLs.getCt(5) > 0 ? mLs.getCt(5) : ""));      // 5 cry
        ct6_text.setText("" + (mLs.getCt(6) > 0 ? mLs.getCt(6) : ""));      // 6 dislike

        // сначала скрыть основной контейнер
        likeSmallCont.setVisibility(View.GONE);
        // The collapsed container may have been grayed out by updateLikes. Its layer is cleared
        // before hiding so it reappears ungrayed unless hideLikeCont grays it again.
        setGrayedOut(false, likeSmallCont);
        // сначала показать контейнер
        likeChooseCont.setVisibility(View.VISIBLE);

        // не затемнять кнопки
        btn1.setAlpha(1f);
        btn2.setAlpha(1f);
        btn3.setAlpha(1f);
        btn4.setAlpha(1f);
        btn5.setAlpha(1f);
        btn6.setAlpha(1f);

        // если пост уже лайкуван
        if(mLs.getState() > 0){
            // затемнить все кнопки
            setGrayedOut(true, btn1);
            setGrayedOut(true, btn2);
            setGrayedOut(true, btn3);
            setGrayedOut(true, btn4);
            setGrayedOut(true, btn5);
            setGrayedOut(true, btn6);

            // снять затемнение конкретной кнопки
            switch(mLs.getState()){
                case 1:
                    setGrayedOut(false, btn1);
                    break;
                case 2:
                    setGrayedOut(false, btn2);
                    break;
                case 3:
                    setGrayedOut(false, btn3);
                    break;
                case 4:
                    setGrayedOut(false, btn4);
                    break;
                case 5:
                    setGrayedOut(false, btn5);
                    break;
                case 6:
                    setGrayedOut(false, btn6);
                    break;
            }
        }else{
            // если постик ещё не оценен, то снимаем общее затемнение
            setGrayedOut(false, btn1);
            setGrayedOut(false, btn2);
            setGrayedOut(false, btn3);
            setGrayedOut(false, btn4);
            setGrayedOut(false, btn5);
            setGrayedOut(false, btn6);
        }

        // анимация появления
        Animation smile_1_show = AnimationUtils.loadAnimation(getContext(), R.anim.smile_1_show);
        // The animations are paired in reverse: btn6 gets smile_1 and btn2 gets smile_5.
        // hideLikeCont uses the matching hide animations, and btn1 has none.
        Animation smile_2_show = AnimationUtils.loadAnimation(getContext(), R.anim.smile_2_show);
        Animation smile_3_show = AnimationUtils.loadAnimation(getContext(), R.anim.smile_3_show);
        Animation smile_4_show = AnimationUtils.loadAnimation(getContext(), R.anim.smile_4_show);
        Animation smile_5_show = AnimationUtils.loadAnimation(getContext(), R.anim.smile_5_show);
        btn6.startAnimation(smile_1_show);
        btn5.startAnimation(smile_2_show);
        btn4.startAnimation(smile_3_show);
        btn3.startAnimation(smile_4_show);
        btn2.startAnimation(smile_5_show);

        // показать счетчики
        likeCtCont.setVisibility(View.VISIBLE);
        // The counters row fades in while the buttons animate.
        likeCtCont.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));

        // установить слушатель на выбор пальца
        likeChooseCont.setOnTouchListener((v, event) -> {
            // Only ACTION_UP picks a reaction. Other events still return true, so the container
            // keeps receiving the gesture. The catch swallows IllegalArgumentException, and the
            // touch is still consumed.
            try {
                // если палец отлепился
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // определить какой выбран елемент
                    int like = 6 - (int) (event.getX() / (42 * Resources.getSystem().getDisplayMetrics().density));
                    // The int cast truncates toward zero, so a small negative x would still give
                    // 6; the x < 0 check rejects it. Past the right end of the row like drops to 0
                    // or below, which is rejected too.
                    if(event.getX() < 0 || like > 6 || like < 1){
                        return true;
                    }

                    // если "1 like" и "2 smile" поменяны местами
                    if(like == 1){
                        // Position gives 6 at the left, falling by one per 42dp slot. With density
                        // 2, a slot is 84px, so x = 100 gives 6 - 1 = 5. The two slots that
                        // compute 1 and 2 are swapped to match the picker's button order.
                        like = 2;
                    }else if(like == 2){
                        like = 1;
                    }

                    // если такая реакция уже есть в посте, то убираем ее
                    if(like == mLs.getState()){
                        // Choosing the reaction the user already has turns into 0, meaning remove
                        // it.
                        like = 0;
                    }

                    // снять слушатель с контейнера
                    v.setOnTouchListener(null);

                    // скрыть все кнопки
                    btn1.setAlpha(0f);
                    // Removing the listener first stops a second release from firing another
                    // choice while the collapse animation runs.
                    btn2.setAlpha(0f);
                    btn3.setAlpha(0f);
                    btn4.setAlpha(0f);
                    btn5.setAlpha(0f);
                    btn6.setAlpha(0f);

                    // затемнить все кнопки
                    setGrayedOut(true, btn1);
                    // Every button is hidden and grayed, then only the chosen one is restored
                    // below. For 0, btn1 is made visible but stays grayed.
                    setGrayedOut(true, btn2);
                    setGrayedOut(true, btn3);
                    setGrayedOut(true, btn4);
                    setGrayedOut(true, btn5);
                    setGrayedOut(true, btn6);

                    // снять затемнение с активной лайк-кнопки
                    switch(like){
                        case 1:
                            btn1.setAlpha(1f);
                            setGrayedOut(false, btn1);
                            break;
                        case 2:
                            btn2.setAlpha(1f);
                            setGrayedOut(false, btn2);
                            break;
                        case 3:
                            btn3.setAlpha(1f);
                            setGrayedOut(false, btn3);
                            break;
                        case 4:
                            btn4.setAlpha(1f);
                            setGrayedOut(false, btn4);
                            break;
                        case 5:
                            btn5.setAlpha(1f);
                            setGrayedOut(false, btn5);
                            break;
                        case 6:
                            btn6.setAlpha(1f);
                            setGrayedOut(false, btn6);
                            break;
                        // A removal (0) has no button of its own, so btn1 is shown.
                        default: btn1.setAlpha(1f);
                    }

                    // и спрятать все контейнеры, убрать лайк-кнопки
                    hideLikeCont(like);

                    // если определена кнопка, то вызвать слушатель
                    if(likeListener != null) {
                        // Sent after the layout begins to collapse. The listener must call
                        // updateLikes or setLikes itself, because mLs is not changed here.
                        likeListener.onLike(like);
                    }
                }
            }catch(IllegalArgumentException e){
            }
            // Returns true in every case, so the picker consumes every touch while it is open.
            return true;
        });
    }

    /**
     * Collapses the picker after a choice. The chosen button 2 to 6 plays its hide animation, and
     * 0 or 1 play none. The compact button fades back in, grayed when like is 0, and the picker
     * container is hidden only when that fade ends.
     */
    private void hideLikeCont(int like){
        View likeSmallCont = findViewById(R.id.like_small_cont);
        View likeChooseCont = findViewById(R.id.like_choose_cont);
        final View likeCtCont = findViewById(R.id.like_ct_cont);
        // Counters are hidden at once, while the picker row stays visible until the fade ends.
        likeCtCont.setVisibility(View.GONE);  // скрыть счетчики

        // снять слушатель выбора
        likeChooseCont.setOnTouchListener(null);

        View like_btn_2 = findViewById(R.id.like_btn_2);
        View like_btn_3 = findViewById(R.id.like_btn_3);
        View like_btn_4 = findViewById(R.id.like_btn_4);
        View like_btn_5 = findViewById(R.id.like_btn_5);
        View like_btn_6 = findViewById(R.id.like_btn_6);

        // анимации для лайк-кнопок
        Animation smile_1_hide = AnimationUtils.loadAnimation(getContext(), R.anim.smile_1_hide);
        Animation smile_2_hide = AnimationUtils.loadAnimation(getContext(), R.anim.smile_2_hide);
        Animation smile_3_hide = AnimationUtils.loadAnimation(getContext(), R.anim.smile_3_hide);
        Animation smile_4_hide = AnimationUtils.loadAnimation(getContext(), R.anim.smile_4_hide);
        Animation smile_5_hide = AnimationUtils.loadAnimation(getContext(), R.anim.smile_5_hide);

        // Each hide animation mirrors the show animation that button used in showLikeCont.
        switch(like){
            case 2:
                like_btn_2.startAnimation(smile_5_hide);
                break;
            case 3:
                like_btn_3.startAnimation(smile_4_hide);
                break;
            case 4:
                like_btn_4.startAnimation(smile_3_hide);
                break;
            case 5:
                like_btn_5.startAnimation(smile_2_hide);
                break;
            case 6:
                like_btn_6.startAnimation(smile_1_hide);
                break;
        }

        // если снимаем лайк (like = 0), то затемнить иконку
        setGrayedOut(like == 0, likeSmallCont);
        // вернуть видимость контейнеру с кнопкой
        likeSmallCont.setVisibility(View.VISIBLE);
        // плавно показать его
        Animation fade_in = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        // Hiding the picker on fade end keeps the chosen button on screen while the compact button
        // reappears.
        fade_in.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // по хорошему надо бы тут не скрывать а удалять
                likeChooseCont.setVisibility(View.GONE);
            }
        });
        likeSmallCont.startAnimation(fade_in);
    }
}
