/*
 * Measures AspectRatioImageView under Robolectric with a 200×100 drawable, a 2:1 ratio, and reads
 * the result as a "WxH" string so one assertion checks both sides. The first test varies the fit
 * attribute and the measure specs and compares against a plain ImageView when no fit is given. The
 * second puts the view in a 400×400 FrameLayout whose id the view's parentId names, with
 * widthRatio capping the width to a share of that ancestor.
 */
package com.garvevik.crying;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AspectRatioImageView sizes itself from a 200×100 drawable by its XML attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * The activity is only created as an object, with no lifecycle run, and serves as the views'
     * context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /**
     * 200 wide and 100 tall, so every expected height below is half the image width.
     */
    private static ShapeDrawable drawable() {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        return drawable;
    }

    private AspectRatioImageView view(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(drawable());
        return view;
    }

    private static String measure(ImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void fitsTheDrawablesRatio() {
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Exact width 300 with fit width: the height follows as 300 / 2 = 150.
        assertEquals("300x150", measure(view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width").build()), exactly300, unspecified));
        // With both sides at most 300, the width binds: 300 wide gives 150 tall, which fits, while
        // filling 300 tall would need 600 wide.
        assertEquals("300x150", measure(view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height").build()), atMost300, atMost300));
        // in a vertical scroll the height is unspecified and limits nothing
        assertEquals("300x150", measure(view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height").build()), exactly300, unspecified));

        // With no fit attribute the view must measure exactly as a plain ImageView does under the
        // same specs.
        ImageView plain = new ImageView(activity);
        plain.setImageDrawable(drawable());
        assertEquals(measure(plain, atMost300, exactly300),
                measure(view(Robolectric.buildAttributeSet().build()), atMost300, exactly300));
    }

    @Test
    public void capsTheSpaceToARatioOfTheAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured or laid out, so its 400 comes only from these layout
        // params.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        view.setPadding(20, 0, 0, 0);
        ancestor.addView(view);

        int atMost1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        view.measure(atMost1000, atMost1000);
        // The cap 0.5 × 400 = 200 includes the 20 of left padding, leaving 180 for the image; its
        // height is 180 / 2 = 90, there being no vertical padding.
        assertEquals(180, view.getMeasuredWidth() - view.getPaddingLeft());
        assertEquals(90, view.getMeasuredHeight());

        // fit width: the width is capped too, so the height keeps the ratio
        AspectRatioImageView fitWidth = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        ancestor.addView(fitWidth);
        // An exact 1000 is asked, but the cap of 200 wins, giving 200 wide and 200 / 2 = 100 tall.
        assertEquals("200x100", measure(fitWidth, MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)));
    }
}
