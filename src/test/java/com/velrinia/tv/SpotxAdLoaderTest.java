package com.velrinia.tv;

import static com.velrinia.tv.SpotxTestSupport.awaitAdServerHits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brarevio.v3.SpotX;
import com.brarevio.v3.SpotXAdGroup;
import com.velrinia.tv.model.Film;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class SpotxAdLoaderTest {

    @Test
    public void loadsAGroupOfAdsFromTheAdServerAsThePlayerAsks() {
        TestSupport.startStubs();
        SpotX.initialize(Robolectric.buildActivity(Activity.class).setup().get());
        Film film = new Film();
        film.setId(7);
        film.setTitle("Night Train");
        List<Object> calls = new ArrayList<>();
        new SpotxAdLoader(film, "YOUR_SPOTX_CHANNEL_ID", 3, 7L, new SpotxAdLoader.Callback() {
            @Override
            public void adLoadingStarted() {
                calls.add("started");
            }

            @Override
            public void adLoadingFinished(SpotXAdGroup adGroup) {
                calls.add(adGroup);
            }
        }).execute();

        assertTrue(TestSupport.idleUntil(() -> calls.size() == 2, 15000));
        assertEquals("started", calls.get(0));
        SpotXAdGroup group = (SpotXAdGroup) calls.get(1);
        assertEquals(3, group.ads.size());
        assertEquals(5.0, group.ads.get(2).duration, 0);
        awaitAdServerHits("vast/2.0/YOUR_SPOTX_CHANNEL_ID?token%5Bvideo_title%5D=Night%2520Train&token%5Bmedia_id%5D=7");
    }
}
