package app.banner

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.incentives.ProfileBanner
import formatting.TextFormatter

/**
 * A section that shows a list of profile banners.
 */
public interface BannerSection {
    /**
     * Shows the given list of banners in this section.
     */
    public fun showBanners(
        oa: OAX, glideRequests: GlideRequests,
        formatter: TextFormatter, banners: List<ProfileBanner>
    )

    /**
     * The listener is told the url when a banner button is selected.
     */
    public fun setButtonListener(listener: ButtonUrlListener)
}
