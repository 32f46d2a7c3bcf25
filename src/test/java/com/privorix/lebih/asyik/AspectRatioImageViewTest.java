/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each uses a 200x100 drawable, so
 * the image ratio is 2:1, and builds its attributes in code instead of a layout file.
 */
package com.privorix.lebih.asyik;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    /**
     * Builds the view from a ratio flag string and a widthMultiplier; parentId always names the
     * content id, which only the second test supplies as an ancestor.
     */
    private static AspectRatioImageView view(String ratio, String widthMultiplier)
    {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratio, ratio)
                .addAttribute(R.attr.widthMultiplier, widthMultiplier)
                .addAttribute(R.attr.parentId, "@android:id/content")
                .build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void widthFlagDerivesTheHeight()
    {
        AspectRatioImageView view = view("width", "1");
        // Width is exact at 300, so the height follows the drawable's ratio: 300 × 100 / 200 =
        // 150, well under the 1000 AT_MOST cap.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void bothFlagsFitInsideTheAncestorShare()
    {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        // Only the ancestor's layout params give a size; the expected width of 200 equals this 400
        // times the 0.5 multiplier.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        AspectRatioImageView view = view("width|height", "0.5");
        parent.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        // Width 200 at the 2:1 ratio gives height 100, both inside the 300 AT_MOST bounds.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
