package sdk.main.core.inappmessaging.display.internal.injection.scopes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks classes that live for the display of a single message, such as the binding wrappers.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface InAppMessageScope {
}
