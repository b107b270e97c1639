/*
 * Lets the user pick a rating from zero to five in half-star steps, using five star images. Each
 * star's click handler moves that star through EMPTY, HALF and FULL in turn, fills every lower
 * star, empties every higher star, and then sets rating from calcRating. A value passed to
 * setRating is drawn only once, by updateRating in onCreateView, and the five state fields start
 * as EMPTY whatever that value is. Submit passes the rating to the listener only when it is above
 * zero, and Cancel calls onRatingCancel.
 */
package com.privitia.lecturecapturelib.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.utils.PrivitiaButton;

public class RateVideoDialogFragment extends DialogFragment {

    /**
     * getStarRating gives each state a value: EMPTY is 0, HALF is 0.5 and FULL is 1.
     */
    private enum starState {
        EMPTY,
        HALF,
        FULL
    }

    /**
     * These fields, not the images, are what calcRating adds up. After any click, the stars below
     * the clicked one are FULL and the stars above it are EMPTY.
     */
    private starState rate1State = starState.EMPTY;
    private starState rate2State = starState.EMPTY;
    private starState rate3State = starState.EMPTY;
    private starState rate4State = starState.EMPTY;
    private starState rate5State = starState.EMPTY;
    /**
     * After a click this holds a multiple of 0.5 from 0 to 5. setRating can store any value.
     */
    private double rating;

    private ImageView star1Img;
    private ImageView star2Img;
    private ImageView star3Img;
    private ImageView star4Img;
    private ImageView star5Img;

    /**
     * Submit needs a rating strictly greater than this value, so a dialog with every star empty
     * cannot submit.
     */
    private static final float NO_RATING = 0;

    public interface OnRatingSetListener {
        void onRatingSet(double newRating);
        void onRatingCancel();
    }

    /**
     * The listener may be null, and each call site checks for that before using it.
     */
    public OnRatingSetListener listener;

    public RateVideoDialogFragment() {}

    /**
     * Star 1 has no lower stars, so its handler only cycles its own state and empties stars 2 to
     * 5. For example, clicking star 1 while it is HALF gives FULL and a rating of 1.0.
     */
    private View.OnClickListener star1Listener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (rate1State) {
                case EMPTY:
                    star1Img.setImageResource(R.drawable.ic_star_half_36dp);
                    rate1State = starState.HALF;
                    break;

                case HALF:
                    star1Img.setImageResource(R.drawable.ic_star_full_36dp);
                    rate1State = starState.FULL;
                    break;

                case FULL:
                    star1Img.setImageResource(R.drawable.ic_star_empty_36dp);
                    rate1State = starState.EMPTY;
                    break;
            }

            star2Img.setImageResource(R.drawable.ic_star_empty_36dp);
            star3Img.setImageResource(R.drawable.ic_star_empty_36dp);
            star4Img.setImageResource(R.drawable.ic_star_empty_36dp);
            star5Img.setImageResource(R.drawable.ic_star_empty_36dp);
            rate2State = starState.EMPTY;
            rate3State = starState.EMPTY;
            rate4State = starState.EMPTY;
            rate5State = starState.EMPTY;
            rating = calcRating();
        }
    };


    private View.OnClickListener star2Listener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Star 1 is forced to FULL here. If an earlier click on star 3 left star 2 FULL,
            // clicking star 2 cycles it to EMPTY and the rating becomes 1.0.
            star1Img.setImageResource(R.drawable.ic_star_full_36dp);
            switch (rate2State) {
                case EMPTY:
                    star2Img.setImageResource(R.drawable.ic_star_half_36dp);
                    rate2State = starState.HALF;
                    break;

                case HALF:
                    star2Img.setImageResource(R.drawable.ic_star_full_36dp);
                    rate2State = starState.FULL;
                    break;

                case FULL:
                    star2Img.setImageResource(R.drawable.ic_star_empty_36dp);
                    rate2State = starState.EMPTY;
                    break;
            }

            star3Img.setImageResource(R.drawable.ic_star_empty_36dp);
            star4Img.setImageResource(R.drawable.ic_star_empty_36dp);
            star5Img.setImageResource(R.drawable.ic_star_empty_36dp);
            rate1State = starState.FULL;
            rate3State = starState.EMPTY;
            rate4State = starState.EMPTY;
            rate5State = starState.EMPTY;
            rating = calcRating();
        }
    };

    private View.OnClickListener star3Listener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Stars 1 and 2 become FULL. Clicking an EMPTY star 3 makes it HALF, which gives 2.5.
            star1Img.setImageResource(R.drawable.ic_star_full_36dp);
            star2Img.setImageResource(R.drawable.ic_star_full_36dp);
            switch (rate3State) {
                case EMPTY:
                    star3Img.setImageResource(R.drawable.ic_star_half_36dp);
                    rate3State = starState.HALF;
                    break;

                case HALF:
                    star3Img.setImageResource(R.drawable.ic_star_full_36dp);
                    rate3State = starState.FULL;
                    break;

                case FULL:
                    star3Img.setImageResource(R.drawable.ic_star_empty_36dp);
                    rate3State = starState.EMPTY;
                    break;
            }

            star4Img.setImageResource(R.drawable.ic_star_empty_36dp);
            star5Img.setImageResource(R.drawable.ic_star_empty_36dp);
            rate1State = starState.FULL;
            rate2State = starState.FULL;
            rate4State = starState.EMPTY;
            rate5State = starState.EMPTY;
            rating = calcRating();
        }
    };

    private View.OnClickListener star4Listener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            star1Img.setImageResource(R.drawable.ic_star_full_36dp);
            star2Img.setImageResource(R.drawable.ic_star_full_36dp);
            star3Img.setImageResource(R.drawable.ic_star_full_36dp);
            // Clicking an EMPTY star 4 gives 3 + 0.5 = 3.5. A second click makes it FULL and gives
            // 4.0.
            switch (rate4State) {
                case EMPTY:
                    star4Img.setImageResource(R.drawable.ic_star_half_36dp);
                    rate4State = starState.HALF;
                    break;

                case HALF:
                    star4Img.setImageResource(R.drawable.ic_star_full_36dp);
                    rate4State = starState.FULL;
                    break;

                case FULL:
                    star4Img.setImageResource(R.drawable.ic_star_empty_36dp);
                    rate4State = starState.EMPTY;
                    break;
            }

            star5Img.setImageResource(R.drawable.ic_star_empty_36dp);
            rate1State = starState.FULL;
            rate2State = starState.FULL;
            rate3State = starState.FULL;
            rate5State = starState.EMPTY;
            rating = calcRating();
        }
    };

    private View.OnClickListener star5Listener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            star1Img.setImageResource(R.drawable.ic_star_full_36dp);
            star2Img.setImageResource(R.drawable.ic_star_full_36dp);
            star3Img.setImageResource(R.drawable.ic_star_full_36dp);
            star4Img.setImageResource(R.drawable.ic_star_full_36dp);
            // Star 5 has no higher stars to clear. Clicking it when HALF gives FULL, which is 4 +
            // 1 = 5.0, and clicking it again when FULL drops the rating to 4.0.
            switch (rate5State) {
                case EMPTY:
                    star5Img.setImageResource(R.drawable.ic_star_half_36dp);
                    rate5State = starState.HALF;
                    break;

                case HALF:
                    star5Img.setImageResource(R.drawable.ic_star_full_36dp);
                    rate5State = starState.FULL;
                    break;

                case FULL:
                    star5Img.setImageResource(R.drawable.ic_star_empty_36dp);
                    rate5State = starState.EMPTY;
                    break;
            }

            rate1State = starState.FULL;
            rate2State = starState.FULL;
            rate3State = starState.FULL;
            rate4State = starState.FULL;
            rating = calcRating();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dlg_rate_video, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        star1Img = view.findViewById(R.id.star1);
        star1Img.setOnClickListener(star1Listener);

        star2Img = view.findViewById(R.id.star2);
        star2Img.setOnClickListener(star2Listener);

        star3Img = view.findViewById(R.id.star3);
        star3Img.setOnClickListener(star3Listener);

        star4Img = view.findViewById(R.id.star4);
        star4Img.setOnClickListener(star4Listener);

        star5Img = view.findViewById(R.id.star5);
        star5Img.setOnClickListener(star5Listener);

        // This draws the preset rating once the five image fields have been assigned. It changes
        // only the images and leaves the state fields as they are.
        updateRating();

        PrivitiaButton cnclBtn = view.findViewById(R.id.cancel);
        PrivitiaButton submitBtn = view.findViewById(R.id.submit);
        cnclBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onRatingCancel();
                }
                dismiss();
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the rating is zero the click does nothing, and the dialog stays open.
                if (rating > NO_RATING) {
                    if (listener != null) {
                        listener.onRatingSet(rating);
                    }
                    dismiss();
                }
            }
        });

        return view;
    }

    /**
     * This must be called before onCreateView for the stars to show the value. A call made later
     * changes only the value that Submit passes on, not the images.
     */
    public void setRating(double rating) {
        this.rating = rating;
    }

    private void updateRating() {
        // The same value is reduced by one for each following star. For example, 3.5 draws stars 1
        // to 3 full (3.5, 2.5, 1.5), star 4 half (0.5) and star 5 empty (-0.5).
        double tempRating = rating;
        setStarRating(star1Img, tempRating);
        tempRating -= 1;
        setStarRating(star2Img, tempRating);
        tempRating -= 1;
        setStarRating(star3Img, tempRating);
        tempRating -= 1;
        setStarRating(star4Img, tempRating);
        tempRating -= 1;
        setStarRating(star5Img, tempRating);
    }

    /**
     * A remaining value of at least 1 shows a full star, and at least 0.5 shows a half star.
     * Anything lower, including negative values, shows an empty star.
     */
    private void setStarRating(ImageView star, double rating) {
        if (rating >= 1) {
            star.setImageResource(R.drawable.ic_star_full_36dp);
        } else if (rating >= 0.5) {
            star.setImageResource(R.drawable.ic_star_half_36dp);
        } else {
            star.setImageResource(R.drawable.ic_star_empty_36dp);
        }
    }

    /**
     * The sum is built as a float and widened to double when stored in rating. Multiples of 0.5 up
     * to 5 are represented exactly.
     */
    private float calcRating() {
        float tempRating = (float) (0);
        tempRating += getStarRating(rate1State);
        tempRating += getStarRating(rate2State);
        tempRating += getStarRating(rate3State);
        tempRating += getStarRating(rate4State);
        tempRating += getStarRating(rate5State);
        return tempRating;
    }

    /**
     * EMPTY and the default branch both leave the result at 0.
     */
    private double getStarRating(starState state) {
        double result = 0;
        switch (state) {
            case HALF:
                result = 0.5;
                break;
            case FULL:
                result = 1;
                break;
            case EMPTY:
                break;
            default:
                break;
        }
        return result;
    }

    public void setOnRatingSetListener(OnRatingSetListener l) {
        listener = l;
    }

}
