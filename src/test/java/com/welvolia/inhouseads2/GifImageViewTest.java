package com.welvolia.inhouseads2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

/** Robolectric has no GIF decoder for Movie, so this follows what runs there: the size. */
@RunWith(RobolectricTestRunner.class)
public class GifImageViewTest {

    @Test
    public void viewFromALayoutMeasuresAtTheSizeItsSetterGives() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As a game's layout gives it: an id, then a colour background.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.id, "@+id/banner")
                .addAttribute(android.R.attr.background, "#ff0000")
                .addAttribute(android.R.attr.layout_width, "wrap_content")
                .addAttribute(android.R.attr.layout_height, "wrap_content")
                .build();
        GifImageView view = new GifImageView(activity, attrs);

        view.setGifImageResource(new ByteArrayInputStream(new byte[0]), 320, 70, 1);
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(320, view.getMeasuredWidth());
        assertEquals(70, view.getMeasuredHeight());
    }
}
