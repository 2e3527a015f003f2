/*
 * Fixes the core UserDetails gender type to ApiUserGender; both constructors only delegate to the
 * parent.
 */
package ir.beltetra.android.sdk

import androidx.annotation.Keep
import org.json.JSONObject

@Keep
class UserDetails : sdk.main.core.UserDetails<ApiUserGender> {

    constructor() : super()

    constructor(jsonObject: JSONObject) : super(jsonObject)

}
