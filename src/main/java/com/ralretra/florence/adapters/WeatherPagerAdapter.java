/*
 * Two-page ViewPager adapter for the lock screen. instantiateItem inflates a page's layout, wires
 * the shared buttons to onClick (forwarded to OnItemClickListener) and the page's own touch or
 * click handler, keeps the page in pages and fills it through bindPage from the current weather
 * and addressName. destroyItem empties that slot, so updateData rebinds only the pages that exist
 * at the moment. Temperatures arrive in °F and temperature() converts them to the chosen unit.
 */
package com.ralretra.florence.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralretra.florence.R;
import com.ralretra.florence.models.weather.Currently;
import com.ralretra.florence.models.weather.DataDay;
import com.ralretra.florence.models.weather.WeatherEntity;
import com.ralretra.florence.utils.WeatherFormatter;
import com.ralretra.florence.utils.WeatherLoader;
import com.ralretra.florence.weather.indicator.PageActionListener;
import com.ralretra.florence.weather.listeners.LockScreenListener;

/**
 * The lock screen's two pages: the weather now (place, temperature, summary, with open app and
 * unlock) and the details (humidity, precipitation, UV index, the coming days, with rate, share
 * and done). The page buttons are handed to the OnItemClickListener.
 */
public class WeatherPagerAdapter extends PagerAdapter implements View.OnClickListener {

    public interface OnItemClickListener {
        void onItemClick(View view, boolean isLongClick);
    }

    /**
     * The array order fixes the positions: index 0 is the now page and 1 the details page, which
     * getCount and the position checks in instantiateItem and bindPage rely on.
     */
    private static final int[] PAGE_LAYOUTS = {R.layout.page_lock_now, R.layout.page_lock_details};
    /**
     * Looked up on every page; an id a page's layout lacks is skipped in instantiateItem.
     */
    private static final int[] BUTTON_IDS = {R.id.iv_camera_lock, R.id.iv_unlock, R.id.tvDoneLock,
            R.id.iv_rate_details_lock, R.id.iv_share_details_lock};
    /**
     * Pixels, as setPadding takes them, applied left and right of each day label.
     */
    private static final int DAY_PADDING = 24;

    private final Context context;
    private final OnItemClickListener onItemClickListener;
    private final LockScreenListener lockScreenListener;
    private final PageActionListener pageActionListener;
    private final WeatherLoader weatherLoader;
    private final ViewPager viewPager;
    /**
     * One slot per position; null while that page is not instantiated.
     */
    private final View[] pages = new View[PAGE_LAYOUTS.length];
    private WeatherEntity weather;
    private String addressName;

    public WeatherPagerAdapter(Context context, WeatherEntity weather, String addressName,
                               OnItemClickListener onItemClickListener,
                               LockScreenListener lockScreenListener,
                               PageActionListener pageActionListener, WeatherLoader weatherLoader,
                               ViewPager viewPager) {
        this.context = context;
        this.weather = weather;
        this.addressName = addressName;
        this.onItemClickListener = onItemClickListener;
        this.lockScreenListener = lockScreenListener;
        this.pageActionListener = pageActionListener;
        this.weatherLoader = weatherLoader;
        this.viewPager = viewPager;
    }

    /** Shows the weather the loader has now; the weather given before stays when it has none. */
    public void updateData() {
        WeatherEntity loaded = weatherLoader.loadWeather();
        if (loaded != null) {
            weather = loaded;
            // A loaded weather without a formatted address keeps the previous place name.
            if (loaded.getAddressFormatted() != null) {
                addressName = loaded.getAddressFormatted();
            }
        }
        // Rebinding runs even when the loader returned nothing, redrawing the existing pages from
        // the kept data.
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] != null) {
                bindPage(pages[i], i);
            }
        }
    }

    /** Takes the pages out of the pager. */
    public void destroy() {
        // With the adapter removed the pager destroys its items, which empties pages through
        // destroyItem.
        viewPager.setAdapter(null);
    }

    @Override
    public int getCount() {
        return PAGE_LAYOUTS.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Not attached here (false): instantiateItem must add the page to the container itself,
        // done after binding.
        View page = LayoutInflater.from(context).inflate(PAGE_LAYOUTS[position], container, false);
        for (int id : BUTTON_IDS) {
            View button = page.findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        // Position 0 is the now page; the else branch sets up the details page.
        if (position == 0) {
            page.findViewById(R.id.ll_weather_lock).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lockScreenListener.onOpenApp();
                }
            });
        } else {
            // the row of days scrolls sideways itself: the pager and the swipe-out must not take it
            page.findViewById(R.id.hsv_days_lock).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_DOWN asks the parents not to intercept; returning false leaves
                    // every event to the scroll view, so it still scrolls.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        pageActionListener.disallowIntercept();
                    }
                    return false;
                }
            });
        }
        // Kept so updateData can rebind this page later without recreating it.
        pages[position] = page;
        bindPage(page, position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        pages[position] = null;
    }

    @Override
    public void onClick(View view) {
        // No long-click listener is set, so isLongClick is always false.
        onItemClickListener.onItemClick(view, false);
    }

    private void bindPage(View page, int position) {
        // Null when either the weather or its current conditions are absent; each field below then
        // shows empty text or the no-temperature placeholder.
        Currently currently = weather == null ? null : weather.getCurrently();
        if (position == 0) {
            ((TextView) page.findViewById(R.id.tv_place_lock)).setText(addressName == null ? "" : addressName);
            ((ImageView) page.findViewById(R.id.iv_icon_lock)).setImageResource(
                    WeatherFormatter.getIconResource(currently == null ? null : currently.getIcon()));
            ((TextView) page.findViewById(R.id.tv_temperature_lock)).setText(currently == null
                    ? context.getString(R.string.lock_no_temperature) : temperature(currently.getTemperature()));
            ((TextView) page.findViewById(R.id.tv_summary_lock)).setText(currently == null ? ""
                    : WeatherFormatter.translateSummary(currently.getSummary(), context));
            // The now page has no day row, so the details binding below is skipped.
            return;
        }
        ((TextView) page.findViewById(R.id.tv_details_lock)).setText(currently == null ? ""
                : context.getString(R.string.lock_details, Math.round(currently.getHumidity() * 100),
                WeatherFormatter.getPrecipTypeText(context, currently.getPrecipType()),
                WeatherFormatter.getUvIndexText(context, currently.getUvIndex())));
        LinearLayout days = (LinearLayout) page.findViewById(R.id.ll_days_lock);
        // Cleared first so a rebind from updateData replaces the days instead of adding a second
        // row.
        days.removeAllViews();
        if (weather == null || weather.getDaily() == null || weather.getDaily().getData() == null) {
            return;
        }
        for (DataDay day : weather.getDaily().getData()) {
            TextView dayView = new TextView(context);
            dayView.setGravity(Gravity.CENTER);
            dayView.setTextColor(Color.WHITE);
            dayView.setPadding(DAY_PADDING, 0, DAY_PADDING, 0);
            // Multiplying by 1000L turns the seconds the day carries into milliseconds in long
            // arithmetic; "EEE" asks for the short weekday name.
            dayView.setText(context.getString(R.string.lock_day,
                    WeatherFormatter.formatDayLabel(day.getTime() * 1000L, weather.getTimezone(), "EEE"),
                    temperature(day.getTemperatureMax()), temperature(day.getTemperatureMin())));
            days.addView(dayView);
        }
    }

    /** °F as the service sends it, shown in the unit the user chose. */
    private String temperature(double fahrenheit) {
        // Math.round rounds halves up, so 20.5 shows as 21 and -0.5 as 0.
        double value = WeatherFormatter.isFahrenheit(context) ? fahrenheit
                : WeatherFormatter.fahrenheitToCelsius(fahrenheit);
        return WeatherFormatter.formatTemperature(Math.round(value)) + "°";
    }
}
