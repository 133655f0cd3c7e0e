/*
 * On every scroll event of a ViewPager2, runs a replaceable PageTransformer over each page the
 * LinearLayoutManager currently has attached, giving each page a position relative to the scroll.
 * With no transformer set, scroll events do nothing.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Locale;

public final class PageTransformerCallback extends ViewPager2.OnPageChangeCallback {
   public final LinearLayoutManager layoutManager;
   public ViewPager2.PageTransformer transformer;

   public PageTransformerCallback(LinearLayoutManager layoutManager) {
      this.layoutManager = layoutManager;
   }

   public ViewPager2.PageTransformer getTransformer() {
      return this.transformer;
   }

   @Override
   public void onPageSelected(int value) {}

   @Override
   public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      if (this.transformer == null) {
         return;
      }

      // The position value passed to each page is its adapter position minus the current position
      // minus positionOffset. For example, at position 2 with offset 0.25, page 2 gets -0.25 and
      // page 3 gets 0.75.
      float offset = -positionOffset;

      // Hands every attached page its position relative to the current scroll offset
      for(int index = 0; index < this.layoutManager.getChildCount(); ++index) {
         View page = this.layoutManager.getChildAt(index);
         // A missing child means the layout manager's child count and its children disagree, so
         // the loop stops with an exception instead of skipping the page.
         if (page == null) {
            throw new IllegalStateException(String.format(Locale.US, "LayoutManager returned a null child at pos %d/%d while transforming pages", index, this.layoutManager.getChildCount()));
         }

         int pagePosition = this.layoutManager.getPosition(page);
         this.transformer.transformPage(page, pagePosition - position + offset);
      }

   }

   @Override
   public void onPageScrollStateChanged(int value) {}

   public void setTransformer(ViewPager2.PageTransformer transformer) {
      this.transformer = transformer;
   }
}
