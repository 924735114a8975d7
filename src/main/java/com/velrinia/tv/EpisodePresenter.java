/*
 * Presents Film episodes as leanback image cards. onCreateViewHolder builds an ImageCardView whose
 * focus listener lets the title grow to three lines, and the ViewHolder adds a badge TextView to
 * the card's info area. onBindViewHolder fills the title, maturity and badge, then loads the photo
 * through Picasso into a target that sets the card's main image. The static mContext is set on
 * each holder creation and is read by the ViewHolder constructor and the Picasso target, so it
 * must be assigned before either runs.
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

/**
 * Presenter for Episodes
 */
public class EpisodePresenter extends Presenter {
    private static final String TAG = "EpisodeCardPresenter";

    /**
     * Main image size in pixels passed to setMainImageDimensions on every bound card: 374 wide by
     * 250 high.
     */
    private static int CARD_WIDTH = 374;
    private static int CARD_HEIGHT = 250;
    /**
     * Static, so all presenter instances share the context from the latest onCreateViewHolder
     * call; ViewHolder and PicassoImageCardViewTarget read it as well.
     */
    private static Context mContext;

    /**
     * On Create view holder for card
     *
     * @param parent Parent
     * @return View Holder
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Log.d(TAG, "onCreateViewHolder");
        mContext = parent.getContext();

        final ImageCardView cardView = new ImageCardView(mContext);
        cardView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Looks up the card's leanback views by id; on focus the title may wrap to three
                // lines, the info field becomes full width with wrapped height, and the content
                // text moves below the title.
                View text_field = view.findViewById(R.id.info_field);
                TextView content = (TextView) view.findViewById(R.id.content_text);
                TextView title = (TextView) view.findViewById(R.id.title_text);
                ImageView image = (ImageView) view.findViewById(R.id.main_image);

                Drawable img = image.getDrawable();

                if (hasFocus) {
                    TextView title_text = (TextView) cardView.findViewById(R.id.title_text);
                    title_text.setMaxLines(3);
                    text_field.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    text_field.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    // A new params object replaces the content text's params, so any rules it had
                    // before give way to BELOW title_text alone.
                    RelativeLayout.LayoutParams content_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    content_params.addRule(RelativeLayout.BELOW, R.id.title_text);
                    content.setLayoutParams(content_params);

                } else {
                    // Reset back to the way it was
                    TextView title_text = (TextView) cardView.findViewById(R.id.title_text);
                    // Losing focus restores only the one-line title; the info field size and the
                    // content placement set on focus remain.
                    title_text.setMaxLines(1);
                }
            }
        });

        // Focusable in both modes so D-pad and touch can focus the card and trigger the listener
        // above.
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setBackgroundColor(mContext.getResources().getColor(R.color.fastlane_background));
        return new EpisodePresenter.ViewHolder(cardView);
    }

    /**
     * On Create View Holder Original Code
     *
     * @param parent Parent
     * @return View Holder
     */
    public ViewHolder onCreateViewHolderOriginal(ViewGroup parent) {
        // Builds the same card without the focus listener, so its title line count never changes;
        // it does not override a Presenter method, so the framework calls onCreateViewHolder
        // instead.
        Log.d(TAG, "onCreateViewHolder");
        mContext = parent.getContext();

        ImageCardView cardView = new ImageCardView(mContext);
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setBackgroundColor(mContext.getResources().getColor(R.color.fastlane_background));
        return new EpisodePresenter.ViewHolder(cardView);
    }

    /**
     * On Bind View Holder
     *
     * @param viewHolder View Holder
     * @param item       Film item
     */
    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {

        // Casts without checking, so the row adapter must supply Film items; the film is kept on
        // the holder for getMovie.
        Film film = (Film) item;
        ViewHolder vh = (ViewHolder) viewHolder;

        vh.setMovie(film);

        // Films without a card image URL get a cleared card with the default cover.
        if (film.getCardImageUrl() != null) {

            // Film name
            vh.mCardView.setTitleText(film.getEpisodeNo() + " - " + film.getTitle());
            // Maturity
            vh.mCardView.setContentText(film.getMaturity());

            // Set the card dimensions
            vh.mCardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT);

            Resources res = mContext.getResources();

            // Free or Premium
            TextView badge = vh.badgeText;
            // For users without premium, a film with adEnabled 1 shows FREE in the normal content
            // colour and any other value shows PREMIUM in yellow; premium users see the runtime
            // instead.
            if (!User.isPremium()) {
                if (film.getAdEnabled() == 1) {
                    badge.setTextColor(res.getColor(R.color.lb_basic_card_content_text_color));
                    badge.setText("FREE");
                } else {
                    badge.setTextColor(res.getColor(R.color.yellow));
                    badge.setText("PREMIUM");
                }
            } else {
                // Length
                badge.setTextColor(res.getColor(R.color.lb_basic_card_content_text_color));
                badge.setText(film.getRunTime());
            }

            // Update image
            vh.updateCardViewImage(film.getPhotoImageURI());
        } else {
            vh.mCardView.setTitleText(null);
            vh.mCardView.setContentText(null);
            vh.badgeText.setText(null);
            // Any pending load for this holder's target is cancelled so a late bitmap does not
            // replace the placeholder on this reused card.
            Picasso.with(mContext).cancelRequest(vh.mImageCardViewTarget);
            vh.mImageCardViewTarget.setPlaceHolder(vh.mDefaultCardImage);
        }
    }

    /**
     * View attached to window
     *
     * @param view Card View
     */
    @Override
    public void onViewAttachedToWindow(Presenter.ViewHolder view) {
        super.onViewAttachedToWindow(view);
    }

    /**
     * Unbinding leaves the card as it is; the next bind overwrites its text, badge and image.
     */
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }

    // Custom target class
    public static class PicassoImageCardViewTarget implements Target {
        /**
         * Picasso target that writes into one card; each ViewHolder creates one, so cancelRequest
         * can name it.
         */
        private ImageCardView mImageCardView;

        public PicassoImageCardViewTarget(ImageCardView imageCardView) {
            mImageCardView = imageCardView;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Wraps the bitmap with the resources of the static presenter context.
            Drawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
            mImageCardView.setMainImage(bitmapDrawable);
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
            // Receives the error drawable configured in updateCardViewImage, which is the default
            // cover.
            mImageCardView.setMainImage(drawable);
        }

        /**
         * Nothing happens before loading, because updateCardViewImage has already set the
         * placeholder.
         */
        @Override
        public void onPrepareLoad(Drawable drawable) {
        }

        /**
         * Use this method to set the default placeholder image when using resizing using Picasso.
         *
         * @param drawable to show while the main image is being downloaded
         */
        public void setPlaceHolder(Drawable drawable) {
            mImageCardView.setMainImage(drawable);
        }

    }

    /**
     * Holds one card with its default cover, Picasso target, bound film and badge; it is
     * constructed only from onCreateViewHolder, after mContext is set.
     */
    static class ViewHolder extends Presenter.ViewHolder {
        private ImageCardView mCardView;
        private Drawable mDefaultCardImage;
        private PicassoImageCardViewTarget mImageCardViewTarget;
        private Film mMovie;
        private TextView badgeText;

        public ViewHolder(View view) {
            super(view);
            mCardView = (ImageCardView) view;
            mImageCardViewTarget = new PicassoImageCardViewTarget(mCardView);
            mDefaultCardImage = mContext.getResources().getDrawable(R.drawable.place_holder_cover_medium);

            // Add in the badge text view
            Resources res = mContext.getResources();

            // The badge is added into leanback's info_field RelativeLayout, anchored bottom-right
            // with left and bottom margins taken from the card info text margin.
            RelativeLayout info_layout = (RelativeLayout) view.findViewById(R.id.info_field);

            badgeText = new TextView(mContext);
            badgeText.setMaxLines(1);
            float bSize = res.getDimension(R.dimen.lb_basic_card_content_text_size);
            // The dimension is already in pixels, so COMPLEX_UNIT_PX applies it unchanged,
            // matching the card's content text size.
            badgeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bSize);

            // FREE + Length
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            int margin = (int) mContext.getResources().
                    getDimension(R.dimen.lb_basic_card_info_text_margin);
            params.setMargins(margin, 0, 0, margin);
            info_layout.addView(badgeText, params);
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
         * Called from onBindViewHolder; it resets to the default cover, hides the fade mask, then
         * loads asynchronously with the default cover as the error image. The uri must not be
         * null, since toString is called on it.
         */
        protected void updateCardViewImage(URI uri) {
            // Clear the old card image
            mImageCardViewTarget.setPlaceHolder(mDefaultCardImage);

            // Clear image
            ImageView fadeMask = (ImageView) mCardView.findViewById(R.id.fade_mask);
            fadeMask.setVisibility(View.GONE);

            // Load the image
            Picasso.with(mContext)
                    .load(uri.toString())
                    .error(mDefaultCardImage)
                    .into(mImageCardViewTarget);
        }
    }
}
