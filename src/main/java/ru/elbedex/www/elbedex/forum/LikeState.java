/*
 * Keeps counts for the six reaction types plus the current user's own reaction. state is 0 for
 * none or 1 to 6, and setState moves that user's single vote between counters. refuse rolls back
 * the last setState.
 */
package ru.elbedex.www.elbedex.forum;

/** Модель счетчиков статистики лайков в посте */
public class LikeState {
    /**
     * One counter per reaction number, read by number through getCt.
     */
    private int ct1 = 0;    // like
    private int ct2 = 0;    // smile
    private int ct3 = 0;    // thinking
    private int ct4 = 0;    // surprise
    private int ct5 = 0;    // crying
    private int ct6 = 0;    // dislike
    /**
     * The state before the latest setState, so refuse can roll it back. It starts at 0 and is not
     * copied by myClone.
     */
    private int state_last = 0;

    /**
     * The user's current reaction. Values outside 1 to 6 never touch a counter in setState.
     */
    private int state;

    public LikeState(int state, int ct1, int ct2, int ct3, int ct4, int ct5, int ct6){
        this.state = state;
        this.ct1 = ct1;
        this.ct2 = ct2;
        this.ct3 = ct3;
        this.ct4 = ct4;
        this.ct5 = ct5;
        this.ct6 = ct6;
    }

    /**
     * Any number outside 1 to 6, including 0, gives 0. LikeBtn relies on this for its index-0
     * start.
     */
    public int getCt(int like) {
        switch(like){
            case 1: return ct1;
            case 2: return ct2;
            case 3: return ct3;
            case 4: return ct4;
            case 5: return ct5;
            case 6: return ct6;
            default: return 0;
        }
    }

    public int getState() {
        return state;
    }
    /**
     * Moves one vote. With state 2, ct2 = 5 and setState(3), ct2 becomes 4 and ct3 goes up by one.
     * Setting the same value cancels out, leaving the counts unchanged.
     */
    public void setState(int state) {
        // убрать старый лайк
        switch(this.state){
            case 1: ct1 --; break;
            case 2: ct2 --; break;
            case 3: ct3 --; break;
            case 4: ct4 --; break;
            case 5: ct5 --; break;
            case 6: ct6 --; break;
        }
        // и добавить новый лайк
        switch(state){
            case 1: ct1 ++; break;
            case 2: ct2 ++; break;
            case 3: ct3 ++; break;
            case 4: ct4 ++; break;
            case 5: ct5 ++; break;
            case 6: ct6 ++; break;
        }
        // Saved before overwriting. Two refuse calls in a row therefore swap back and forth
        // between the last two states.
        state_last = this.state;
        this.state = state;
    }

    /**
     * Copies state and counters into a new object. state_last restarts at 0 in the copy.
     */
    public LikeState myClone(){
        return new LikeState(this.state, this.ct1, this.ct2, this.ct3, this.ct4, this.ct5, this.ct6);
    }

    public int sum(){
        return (ct1 + ct2 + ct3 + ct4 + ct5 + ct6);
    }

    /**
     * Reapplies the previous state through setState, so counters are adjusted too, not just the
     * field.
     */
    public void refuse(){
        setState(state_last);
    }
}
