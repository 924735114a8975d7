/*
 * Fills the leanback details description for a Film with the title, a subtitle joining the
 * maturity rating and the runtime, and the description as the body.
 */
package com.velrinia.tv;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import com.velrinia.tv.model.Film;

/**
 * Description Presenter for Details Fragment
 */
public class DetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter
{
    @Override
    protected void onBindDescription(AbstractDetailsDescriptionPresenter.ViewHolder vh, Object item)
    {
        Film video = (Film) item;
        if (video != null)
        {
            // Set Title
            vh.getTitle().setText(video.getTitle());
            // Two spaces separate the parts, giving "Rated: X  Runtime: Y"; a null item leaves the
            // views unchanged.
            String maturity = "Rated: " + video.getMaturity() + "  ";
            maturity += "Runtime: " + video.getRunTime();
            vh.getSubtitle().setText(maturity);
            vh.getBody().setText(video.getDescription());
        }
    }
}
