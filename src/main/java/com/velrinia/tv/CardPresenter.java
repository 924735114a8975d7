/*
 * Builds leanback image cards for Film items and binds each film's title, maturity text, a status
 * badge and its poster into them. onCreateViewHolder creates the card and installs a focus
 * listener that widens the info area and allows three title lines while the card is focused. It
 * then wraps the card in a ViewHolder that adds the badge TextView. onBindViewHolder fills the
 * card and starts a Picasso load into the holder's PicassoImageCardViewTarget, which swaps the
 * main image between placeholder, loaded bitmap and error drawable. The holders and targets read a
 * static context that onCreateViewHolder sets.
 */
package com.velrinia.tv;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrinia.tv.model.Film;
import com.velrinia.tv.model.User;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.net.URI;

/*
 * A CardPresenter is used to generate Views and bind Objects to them on demand.
 * It contains an ImageCardView.
 */
public class CardPresenter extends Presenter {
    private static final String TAG = "CardPresenter";

    /**
     * Set in onCreateViewHolder and read by ViewHolder and PicassoImageCardViewTarget; being
     * static, it is shared by all presenters and holds the context of the latest parent.
     */
    private static Context mContext;

    /**
     * Poster size in pixels, passed to setMainImageDimensions on each bind.
     */
    private static int CARD_WIDTH = 256;
    private static int CARD_HEIGHT = 374;

    /**
     * Holds the card, its badge and the Picasso target. Keeping the target in a field lets the
     * same object be cancelled later, and it keeps the target referenced while a load runs, since
     * Picasso holds targets only weakly.
     */
    static class ViewHolder extends Presenter.ViewHolder {
        private Film mMovie;
        private ImageCardView mCardView;
        private Drawable mDefaultCardImage;
        private PicassoImageCardViewTarget mImageCardViewTarget;
        private TextView badgeText;


        public ViewHolder(View view) {
            super(view);
            mCardView = (ImageCardView) view;


            mImageCardViewTarget = new PicassoImageCardViewTarget(mCardView);
            // Reads mContext, so a holder can only be built after onCreateViewHolder has set it.
            mDefaultCardImage = mContext.getResources().getDrawable(R.drawable.place_holder_cover_medium);

            final Resources res = mContext.getResources();

            // Card badge

            badgeText = new TextView(mContext);
            // Set the maximum number of lines
            badgeText.setMaxLines(1);
            // Set the text size in pixels, providing the dimension value in pixels.
            badgeText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    res.getDimension(R.dimen.lb_basic_card_content_text_size));
            // Place the badge at the bottom right of the info field

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Anchors the badge to the bottom-right of the info field, with the info-text margin
            // on its left and bottom edges.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layoutParams.setMargins(
                    (int) mContext.getResources().getDimension(R.dimen.lb_basic_card_info_text_margin), 0, 0,
                    (int) mContext.getResources().getDimension(R.dimen.lb_basic_card_info_text_margin));
            // The badge goes into the card's own info_field, which the cast requires to be a
            // RelativeLayout so the rules above apply.
            RelativeLayout rl_container = (RelativeLayout) view.findViewById(R.id.info_field);
            rl_container.addView(badgeText, layoutParams);
        }

        public void setMovie(Film movie) {
            mMovie = movie;
        }

        public Film getMovie() {
            return mMovie;
        }

        public ImageCardView getCardView() {
            return mCardView;
        }

        /**
         * Shows the default cover first, hides the fade mask, then loads the poster. The error
         * drawable is the same default cover, so a failed load leaves it in place.
         */
        protected void updateCardViewImage(URI posterUri) {
            mImageCardViewTarget.setPlaceHolder(mDefaultCardImage);

            ImageView fadeMask = ((ImageView) mCardView.findViewById(R.id.fade_mask));
            fadeMask.setVisibility(View.GONE);

            RelativeLayout rl_container = (RelativeLayout) mCardView.findViewById(R.id.info_field);

            Picasso.with(mContext)
                    .load(posterUri.toString())
                    .error(mDefaultCardImage)
                    .into(mImageCardViewTarget);
        }
    }

    /**
     * A Picasso Target that writes each stage of a load into the card's main image.
     */
    public static class PicassoImageCardViewTarget implements Target {
        private ImageCardView mImageCardView;

        public PicassoImageCardViewTarget(ImageCardView imageCardView) {
            mImageCardView = imageCardView;
        }

        /**
         * Wraps the bitmap with the shared context's resources so the drawable takes on the
         * display density.
         */
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            Drawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
            mImageCardView.setMainImage(bitmapDrawable);
        }

        public void setPlaceHolder(Drawable placeHolderDrawable) {
            mImageCardView.setMainImage(placeHolderDrawable);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            mImageCardView.setMainImage(errorDrawable);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // Do nothing, default_card image is used
        }
    }

    /**
     * Sets mContext from the parent on every call before the card is built, since the ViewHolder
     * constructor reads it.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Log.d(TAG, "onCreateViewHolder");

        mContext = parent.getContext();
        ImageCardView cardView = new ImageCardView(mContext);

        // On focus the title may wrap to three lines, the info field grows to full width and
        // content height, and the content text moves below the title. On losing focus only the
        // title goes back to one line; the layout changes remain.
        cardView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                View rl_container = v.findViewById(R.id.info_field);
                TextView text_cardview = (TextView) v.findViewById(R.id.content_text);
                TextView title_card = (TextView) v.findViewById(R.id.title_text);

                ImageView mainimage_card = (ImageView) v.findViewById(R.id.main_image);
                Drawable mainimage_poster = mainimage_card.getDrawable();

                if (hasFocus) {

                    TextView tv = (TextView) cardView.findViewById(R.id.title_text);
                    tv.setMaxLines(3);
                    rl_container.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    rl_container.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.title_text);

                    text_cardview.setLayoutParams(layoutParams);

                } else {
                    TextView tv = (TextView) cardView.findViewById(R.id.title_text);
                    tv.setMaxLines(1);
                }


            }
        });
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setBackgroundColor(mContext.getResources().getColor(R.color.fastlane_background));


        return new ViewHolder(cardView);
    }


    /**
     * Builds a card the same way as onCreateViewHolder but without the focus listener.
     */
    public ViewHolder onCreateViewHolderOriginal(ViewGroup parent) {
        Log.d(TAG, "onCreateViewHolder");

        mContext = parent.getContext();
        ImageCardView cardView = new ImageCardView(mContext);
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setBackgroundColor(mContext.getResources().getColor(R.color.fastlane_background));
        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // The casts mean that only Film items and this presenter's own ViewHolder may be bound
        // here.
        Film movie = (Film) item;
        ViewHolder holder = (ViewHolder) viewHolder;
        holder.setMovie(movie);

        // Items without a card image URL get a cleared card with the default cover.
        if (movie.getCardImageUrl() != null) {
            holder.mCardView.setTitleText(movie.getTitle());
            holder.mCardView.setContentText(movie.getMaturity());

            holder.mCardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT);

            final Resources res = mContext.getResources();

            TextView bt = holder.badgeText;

            // For users who are not premium, films with getAdEnabled() equal to 1 show FREE in the
            // normal text colour, and any other value shows PREMIUM in yellow. Premium users see
            // the film's run time instead.
            if (!User.isPremium()) {
                if (movie.getAdEnabled() == 1) {
                    bt.setTextColor(res.getColor(R.color.lb_basic_card_content_text_color));
                    bt.setText("FREE");
                } else {
                    bt.setTextColor(res.getColor(R.color.yellow)); // Should be Yellow
                    bt.setText("PREMIUM");
                }
            } else {
                bt.setTextColor(res.getColor(R.color.lb_basic_card_content_text_color));
                bt.setText(movie.getRunTime());
            }

            // The poster load starts after the texts are set, and the placeholder shows while it
            // runs.
            holder.updateCardViewImage(movie.getCardImageURI());
        } else {
            // Clears all text and cancels any pending load into this holder's target. A recycled
            // card then shows the default cover and cannot receive an earlier film's poster.
            holder.mCardView.setTitleText(null);
            holder.mCardView.setContentText(null);
            holder.badgeText.setText(null);
            Picasso.with(mContext).cancelRequest(holder.mImageCardViewTarget);
            holder.mImageCardViewTarget.setPlaceHolder(holder.mDefaultCardImage);
        }
    }

    @Override
    public void onViewAttachedToWindow(Presenter.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }


    /**
     * Nothing is released on unbind; a pending load is cancelled only when the holder is rebound
     * to a film without a card image URL.
     */
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }
}
