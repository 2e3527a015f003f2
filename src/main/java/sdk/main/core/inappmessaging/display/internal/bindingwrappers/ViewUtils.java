/*
 * Maps a FontFamily to a bundled font resource. It returns null when the family is null, below API
 * 26 where Resources.getFont is unavailable, or when the family matches no case.
 */
package sdk.main.core.inappmessaging.display.internal.bindingwrappers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;

import io.reactivex.annotations.Nullable;

import ir.beltetra.android.sdk.R;

import sdk.main.core.inappmessaging.FontFamily;

class ViewUtils {
  @SuppressLint("NewApi")
  public static Typeface getTypeface(Context context, @Nullable FontFamily fontFamily) {
    if (fontFamily == null) {
      return null;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        switch (fontFamily) {
          case B_YEKAN:
            return context.getResources().getFont(R.font.byekan);
          case VAZIR:
            return context.getResources().getFont(R.font.vazirregular);
          case IRANYEKAN:
            return context.getResources().getFont(R.font.iranyekanregular);
          // Default resolves to the same font as IRANYEKAN.
          case Default:
            return context.getResources().getFont(R.font.iranyekanregular);
          case IRANSANS:
            return context.getResources().getFont(R.font.iransans);
        }
      }catch (Resources.NotFoundException e){
        return  context.getResources().getFont(R.font.iranyekanregular);
      }
    }
    // Also reached on API 26 and above by any family the switch does not list.
    return null;
  }
}
