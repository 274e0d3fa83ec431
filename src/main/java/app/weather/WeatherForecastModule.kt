/*
 * Shows a weather forecast for one OOI as a swipeable pager with one page per day and dot tabs
 * that track the current page. The factory packs the OOI id, type, title and starting day into the
 * arguments, and onCreate reads them back. onCreateView then builds the pager, its adapter and the
 * dots. The adapter creates each page fragment from the same OOI id and type plus the page
 * position.
 */
package app.weather

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.ui.binding.LayoutHolder
import com.google.android.material.tabs.TabLayout
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.framework.ToolbarFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R

class WeatherForecastModule : ToolbarFragment() {

    private var pager: ViewPager? = null
    private var dotsTabLayout: TabLayout? = null

    private var ooiId: String? = null
    private var ooiType: OoiType = OoiType.OTHER
    private var weatherDay: Int = -1

    companion object FACTORY {

        fun create(ooiId: String, moduleTitle: String?, ooiType: OoiType, day: Int): WeatherForecastModule {
            val module = WeatherForecastModule()
            val args = Bundle().apply {
                // A given title string is stored as it is; otherwise the title falls back to the
                // weather forecast resource id.
                moduleTitle?.let {
                    putString("module_title", it)
                } ?: run {
                    putInt("module_title_id", com.zendelix.navigation.R.string.weather_forecast)
                }
                putString("ooi_id", ooiId)
                putSerializable("ooi_type", ooiType)
                putInt("weather_day", day)
            }
            module.arguments = args
            return module
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ooiId = arguments?.getString("ooi_id")
        ooiType = arguments?.getSerializable("ooi_type") as OoiType
        // A missing bundle or key leaves weatherDay at -1.
        weatherDay = arguments?.getInt("weather_day", -1) ?: -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_weather_day_view_pager_module, inflater, container)
        val containerView = layoutHolder.view

        setupToolbar(containerView.findViewById(R.id.toolbar))

        pager = containerView.findViewById(R.id.weather_day_view_pager)
        // The adapter is set only when an OOI id was read; without one the pager stays empty.
        ooiId?.let {
            pager?.setAdapter(WeatherDayPagerAdapter(childFragmentManager, it, ooiType))
        }
        // Selects the starting page. Once an adapter is set, ViewPager clamps an out-of-range
        // index such as -1 to the nearest valid page.
        pager?.setCurrentItem(weatherDay)
        dotsTabLayout = containerView.findViewById(R.id.weather_day_view_pager_dots)
        // Passing true lets the dots rebuild when the adapter's data changes.
        dotsTabLayout?.setupWithViewPager(pager, true)

        return containerView.apply { markInsetsHandled(this) }
    }

    inner class WeatherDayPagerAdapter(fragmentManager: FragmentManager, private val ooiId: String, private val ooiType: OoiType) : FragmentStatePagerAdapter(fragmentManager) {

        override fun getItem(position: Int): Fragment {
            // The position is used directly as the day, so page 0 shows day 0 and page 9 shows day
            // 9.
            return WeatherDayPageFragment.create(ooiId, null, ooiType, position)
        }

        override fun getCount(): Int {
            // one page per forecast day
            return 10
        }

    }

}
