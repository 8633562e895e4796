/*
 * Shows a title-less, non-cancelable system-alert dialog with the current weather for the first
 * saved address, then records that it was shown today. show() inflates the layout, binds the views
 * through ButterKnife, builds the settings-link text, shows the dialog and calls
 * loadWeatherData(). loadWeatherData() fills the views from the weather entity for that address,
 * or dismisses the dialog when there is no address or the data can't be read. dismissDialog() sets
 * the dialog field to null, and show() checks that field after loading to decide whether to do its
 * daily bookkeeping. Ads added later resize the background image, and the buttons may open the
 * main activity before dismissing.
 */
package com.ralretra.florence.news;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.text.html.builder.HtmlBuilder;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.ralretra.florence.BaseApplication;
import com.ralretra.florence.MainActivity;
import com.ralretra.florence.R;
import com.ralretra.florence.utils.AdLoader;
import com.ralretra.florence.utils.TimeFormatter;
import com.ralretra.florence.utils.WeatherFormatter;
import com.ralretra.florence.database.ApplicationModules;
import com.ralretra.florence.models.Location.Address;
import com.ralretra.florence.models.WindSpeed;
import com.ralretra.florence.models.weather.Currently;
import com.ralretra.florence.models.weather.DataDay;
import com.ralretra.florence.models.weather.WeatherEntity;
import com.ralretra.florence.service.LockScreen;
import com.ralretra.florence.weather.customview.TextViewIos;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WeatherNewsDialog {
    /**
     * The BindView fields are assigned by the generated binding class when show() calls
     * ButterKnife.bind, and set back to null by unbindViews(). They can only be used between those
     * two calls.
     */
    @BindView(R.id.tv_address_name)
    TextView tvAddressName;
    @BindView(R.id.tvTemperature)
    TextViewIos tvTemperature;
    @BindView(R.id.tvDate)
    TextView tvDate;
    @BindView(R.id.tvHour)
    TextView tvHour;
    @BindView(R.id.tvHourType)
    TextView tvHourType;
    @BindView(R.id.tvSummary)
    TextView tvSummary;
    @BindView(R.id.iv_background_weather_news)
    ImageView ivBackgroundWeatherNews;
    @BindView(R.id.tvMinTemperature)
    TextView tvMinTemperature;
    @BindView(R.id.tvMaxTemperature)
    TextView tvMaxTemperature;
    @BindView(R.id.tvTypeTemperature)
    TextView tvTypeTemperature;
    @BindView(R.id.ivPrecipType)
    ImageView ivSummary;
    @BindView(R.id.tvWind)
    TextView tvWind;
    @BindView(R.id.tv_rain_probability)
    TextView tvRainProbability;
    @BindView(R.id.tv_link_app_settings)
    TextView tvLinkToAppSettings;
    @BindView(R.id.ll_ads_weather_news)
    LinearLayout llAdsWeatherNews;
    @BindView(R.id.ll_turn_off_feature)
    LinearLayout llTurnOffFeature;
    @BindView(R.id.container_weather_news)
    CardView containerWeatherNews;
    private Unbinder unbinder;
    private Dialog dialog;
    private Context context;
    private Address address;
    private WeatherEntity weatherEntity;
    private Currently currently;
    /**
     * Offset from UTC in milliseconds, worked out in loadWeatherData() and passed to TimeFormatter
     * for the date and hour labels.
     */
    private int timeZoneOffset = 0;

    /**
     * The dismiss listener runs on every dismissal, including one caused by a failed load inside
     * this method. Any exception thrown while building or showing the dialog is logged and not
     * rethrown.
     */
    public void show(Context mContext, DialogInterface.OnDismissListener onDismissListener) {

        try {
            DebugLog.loge("");
            this.context = mContext;
            View view = LayoutInflater.from(context).inflate(R.layout.view_weather_news, null);
            // Every view field is null until this bind, so nothing above this line may touch them.
            unbinder = ButterKnife.bind(this, view);

            HtmlBuilder htmlBuilder = new HtmlBuilder();

            // Builds the white description text, then a space, then the app-settings label in
            // blue, and hands the HTML to the link TextView.
            htmlBuilder.font().color(Color.WHITE).text(mContext.getString(R.string.lbl_turn_off_feature_description))
                    .close().text(" ");
            htmlBuilder.close().font().color(Color.parseColor("#42A8D0")).text(mContext.getString(R.string.lbl_app_settings)).close();

            // The fromHtml overload with a mode flag exists only from API 24 (N), so older devices
            // use the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvLinkToAppSettings.setText(Html.fromHtml(htmlBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                tvLinkToAppSettings.setText(Html.fromHtml(htmlBuilder.toString()));
            }

            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The back key can't close the dialog, so it only goes away through the buttons or a
            // failed load.
            dialog.setCancelable(false);
            dialog.setContentView(view);
            // TYPE_SYSTEM_ALERT lets the dialog appear over other apps without an Activity window.
            // This window type needs the overlay permission.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.setOnDismissListener(onDismissListener);

            // Copies the window's current attributes and overrides only the size and gravity, so
            // the dialog spans the full width and is as tall as its content.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);

            // Shown before loading, so a load that fails dismisses it (the listener then runs) and
            // today is not marked as shown.
            dialog.show();

            loadWeatherData();
            // A failed load dismisses the dialog and sets this field to null. Returning here skips
            // the turn-off count and the shown-today mark, so the dialog can still appear later
            // the same day.
            if (dialog == null) {
                return;
            }

            // The count goes up once after each successful show, so the turn-off row is visible
            // only while the count is 0 or 1, which means the first two shows.
            if (WeatherNewsSettings.canShowTurnOffDescription(context)) {
                llTurnOffFeature.setVisibility(View.VISIBLE);
            } else {
                llTurnOffFeature.setVisibility(View.GONE);
            }

            //inc turn off count
            WeatherNewsSettings.incrementTurnOffCount(context);

            WeatherNewsSettings.markWeatherNewsShownToday(context);

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public void unbindViews() {
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    public void showInstallAdView(NativeAppInstallAdView nativeInsallAdView) {
        if (nativeInsallAdView != null) {
            AdLoader.addAdView(llAdsWeatherNews, nativeInsallAdView);
            setAdHeight(160);
        }
    }

    public void showContentAdView(NativeContentAdView nativeContentAdView) {
        if (nativeContentAdView != null) {
            AdLoader.addAdView(llAdsWeatherNews, nativeContentAdView);
            setAdHeight(180);
        }
    }

    /**
     * Makes the background image as tall as the card plus the ad: 310 + 160 = 470 dp for an
     * install ad and 310 + 180 = 490 dp for a content ad, converted to pixels. The cast requires
     * the image's parent to be a FrameLayout.
     */
    private void setAdHeight(int adHeight) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();
        layoutParams.height = UtilsLib.convertDPtoPixel(context, 310 + adHeight);
        ivBackgroundWeatherNews.setLayoutParams(layoutParams);
    }

    public void loadWeatherData() {
        // The card stays hidden until the address, the entity and today's daily entry have all
        // been read.
        containerWeatherNews.setVisibility(View.GONE);

        final List<Address> mAddresses = ApplicationModules.getAddressList(context);
        if (mAddresses == null || mAddresses.isEmpty()) {
            dismissDialog();
            return;
        }

        try {
            // Only the first saved address is used.
            address = mAddresses.get(0);
            weatherEntity = ApplicationModules
                    .getInstants()
                    .getWeatherData(context, address.getGeometry().getLocation()
                            .getLat(), address.getGeometry().getLocation()
                            .getLng());

            currently = weatherEntity.getCurrently();
            // Any missing piece throws and ends up in the catch at the bottom, which dismisses the
            // dialog. Examples are a null entity, a null currently block or an empty daily list.
            DataDay todayData = weatherEntity.getDaily().getData().get(0);

            containerWeatherNews.setVisibility(View.VISIBLE);

            // set time offset
            try {
                // The offset string is in hours, so "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms.
                // If parsing fails, the previous value is kept, which is 0 on the first load.
                timeZoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {
            }

            // Both branches end with timeZoneOffset equal to the zone's raw offset plus its DST
            // savings when DST is in effect now. For a zone at +1 h in summer with 1 h of DST,
            // that is 7,200,000 ms. The current address uses the device's default zone, and any
            // other address uses the entity's zone ID.
            if (address.isCurrentAddress) {
                int offset = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    offset += TimeZone.getDefault().getDSTSavings();
                }

                if (timeZoneOffset != offset) {
                    timeZoneOffset = offset;
                }
            } else {
                // TimeZone.getTimeZone returns GMT for an ID it does not recognise, which gives an
                // offset of 0.
                TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
                int offset = tz.getRawOffset();
                if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                    offset += tz.getDSTSavings();
                }

                if (timeZoneOffset != offset) {
                    timeZoneOffset = offset;
                }
            }

            int summaryRes = WeatherFormatter.getIconResource(currently.getIcon());
            // A summary containing "Humid" replaces the icon with the humidity drawable. A null
            // summary throws and leads to dismissal.
            if (currently.getSummary().contains("Humid")) {
                summaryRes = R.drawable.humidity;
            }
            ivBackgroundWeatherNews.setImageResource(WeatherFormatter.getBackgroundResource(currently.getIcon()));
            ivSummary.setImageResource(summaryRes);
            tvDate.setText(TimeFormatter.formatTime(timeZoneOffset, "EEE." + WeatherFormatter.getDatePattern(context)));
            tvHour.setText(TimeFormatter.formatTime(timeZoneOffset, "HH:mm"));
            // The default is a 24-hour clock with an empty AM/PM label. The 12-hour setting
            // rewrites the hour and fills the label using pattern "a".
            tvHourType.setText("");

            if (WeatherFormatter.isTwelveHourFormat(context)) {
                tvHour.setText(TimeFormatter.formatTime(timeZoneOffset, "hh:mm"));
                tvHourType.setText(TimeFormatter.formatTime(timeZoneOffset, "a"));
            }

            tvSummary.setText(WeatherFormatter.translateSummary(currently.getSummary(), context));
            tvAddressName.setText(address.getFormatted_address());

            // The entity's temperatures are treated as Fahrenheit. The Fahrenheit path rounds them
            // directly, so 68.4 becomes 68. The Celsius path converts first and then rounds.
            if (WeatherFormatter.isFahrenheit(context)) {
                tvTemperature.setText(String.valueOf(Math.round(currently.getTemperature())));
                tvMinTemperature.setText(String.valueOf(Math.round(todayData.getTemperatureMin())));
                tvMaxTemperature.setText(String.valueOf(Math.round(todayData.getTemperatureMax())));
                tvTypeTemperature.setText("F");
            } else {
                tvTemperature.setText(WeatherFormatter.formatTemperature(Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature()))));
                tvMinTemperature.setText(String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(todayData.getTemperatureMin()))));
                tvMaxTemperature.setText(String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(todayData.getTemperatureMax()))));
                tvTypeTemperature.setText("C");
            }

            StringBuilder stringWind = new StringBuilder();
            // The entity's wind speed is in mph, and the unit preference defaults to Kmh. Kmh and
            // Ms are converted, and any other stored value shows the raw mph figure with the mi
            // label, so 7.6 shows as 8.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                stringWind.append(String.valueOf(Math.round(WeatherFormatter.mphToKmh(currently.getWindSpeed()))));
                stringWind.append(" ").append(context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                stringWind.append(String.valueOf(Math.round(WeatherFormatter.mphToMs(currently.getWindSpeed()))));
                stringWind.append(" ").append(context.getString(R.string.distance_ms));
            } else {
                stringWind.append(String.valueOf(Math.round((currently.getWindSpeed()))));
                stringWind.append(" ").append(context.getString(R.string.distance_mi));
            }

            stringWind.append(", ").append(WeatherFormatter.getWindDirection(currently.getWindBearing(), context));
            tvWind.setText(stringWind.toString());

            StringBuilder rainPercent = new StringBuilder();
            rainPercent.append("(")
                    .append(WeatherFormatter.getPrecipTypeText(context, currently.getPrecipType()))
                    .append(")");
            try {
                // A probability of "0.35" gives 35, which is shown as "(<precip type text>) 35%".
                // A null value is treated as "0", and a string that can't be parsed adds " 0"
                // instead.
                rainPercent.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                rainPercent.append(" 0");
            }
            rainPercent.append("%");
            tvRainProbability.setText(rainPercent.toString().trim());
        } catch (Exception e) {
            // Any failure while filling the views dismisses the dialog, which runs the dismiss
            // listener and sets the field to null for show().
            dismissDialog();
            e.printStackTrace();
        }
    }

    /**
     * Only a showing dialog is dismissed and the field nulled. After that, further calls do
     * nothing.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Stops the lock screen service only if WeatherFormatter reports it as running. Failures are
     * logged.
     */
    public void stopLockScreenService() {
        try {
            if (WeatherFormatter.isServiceRunning(context, LockScreen.class)) {
                context.stopService(new Intent(context, LockScreen.class));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Opens MainActivity with the OPEN_APP_SETTINGS extra only when it is not already running.
     * NEW_TASK is required because the context may not be an Activity. The lock screen service is
     * then stopped and the dialog dismissed either way.
     */
    @OnClick(R.id.tv_link_app_settings)
    void onOpenAppSettings() {
        if (!BaseApplication.isMainActivityRunning()) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }

        stopLockScreenService();
        dismissDialog();
    }

    @OnClick(R.id.btn_got_it)
    void onGotIt() {
        dismissDialog();
    }

    /**
     * Works the same way as the settings link, but opens MainActivity without the settings extra.
     */
    @OnClick(R.id.btn_more_details)
    void onMoreDetails() {
        if (!BaseApplication.isMainActivityRunning()) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }

        stopLockScreenService();
        dismissDialog();
    }
}
