/*
 * Plain holder of the colors and font used to style an in-app message; all fields are public and
 * mutable, and the constructor takes the title and description colors before the background color.
 */
package sdk.main.core;

import javax.annotation.Nullable;

import sdk.main.core.inappmessaging.FontFamily;

public class InAppMessageTheme {
     public @Nullable String bgColor;
     public  @Nullable String titleColor;
     public @Nullable String descriptionColor;
     public @Nullable String actionLabelColor;
     public @Nullable String actionBgColor;
     public FontFamily font;
    public InAppMessageTheme(String titleColor, String descriptionColor, String bgColor,String actionLabelColor,String actionBgColor,FontFamily font) {
        this.titleColor = titleColor;
        this.descriptionColor = descriptionColor;
        this.bgColor=bgColor;
        this.actionLabelColor=actionLabelColor;
        this.actionBgColor=actionBgColor;
        this.font = font;
    }
}
