package sdk.main.core.inappmessaging.display.internal.bindingwrappers;

import android.view.LayoutInflater;

import androidx.annotation.LayoutRes;
import androidx.annotation.RestrictTo;

import ir.beltetra.android.sdk.R;

import sdk.main.core.inappmessaging.display.internal.InAppMessageLayoutConfig;
import sdk.main.core.inappmessaging.display.internal.injection.scopes.InAppMessageScope;
import sdk.main.core.inappmessaging.model.InAppMessage;

/**
 * Binds a BannerRTLMessage the way BannerBindingWrapper binds a banner, into the right-to-left
 * banner layout, which holds the same view ids.
 */
@InAppMessageScope
public class BannerRTLBindingWrapper extends BannerBindingWrapper {

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public BannerRTLBindingWrapper(InAppMessageLayoutConfig config, LayoutInflater inflater, InAppMessage message) {
        // Same binding as the parent. Only getLayoutId differs.
        super(config, inflater, message);
    }

    @LayoutRes
    @Override
    int getLayoutId() {
        // This layout must hold every id BannerBindingWrapper.inflate looks up, or binding throws.
        return R.layout.banner_rtl_message_layout;
    }
}
