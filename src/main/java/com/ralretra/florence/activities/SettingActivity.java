/*
 * Settings screen: onCreate reads each stored value to set its switch and builds the wind-speed
 * radio buttons at runtime, then two listener methods, one per widget kind, write each change
 * back. Some changes do more than save: the daily switch schedules or cancels the alarm, the
 * ongoing switch starts a service, and the unit and time-format choices call
 * WeatherFormatter.onWeatherDataUpdated. Listeners are attached only after the initial state is
 * set, so loading the screen writes nothing back.
 */
package com.ralretra.florence.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ralretra.florence.BaseApplication;
import com.ralretra.florence.R;
import com.ralretra.florence.database.PreferenceHelper;
import com.ralretra.florence.models.WindSpeed;
import com.ralretra.florence.news.WeatherNewsSettings;
import com.ralretra.florence.service.LocationService;
import com.ralretra.florence.service.NotificationService;
import com.ralretra.florence.utils.WeatherFormatter;
import com.utility.SharedPreference;

import java.util.List;

/**
 * The settings screen: each switch or choice is written under the key, and in the form, its
 * readers read. Opened from a widget, the widget's place (extra KEY_LOCATION_WIDGET) is the title.
 */
public class SettingActivity extends Activity implements CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener {

    public static final String KEY_LOCATION_WIDGET = "KEY_LOCATION_WIDGET";
    public static final String KEY_WIND_SPEED_UNIT = "WIND_SPEED_UNIT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // getStringExtra gives null when the extra is absent; an empty place also falls back to
        // the default title.
        String place = getIntent().getStringExtra(KEY_LOCATION_WIDGET);
        if (place != null && !place.isEmpty()) {
            setTitle(place);
        } else {
            setTitle(R.string.title_settings);
        }

        bindSwitch(R.id.sw_weather_news, WeatherNewsSettings.isWeatherNewsEnabled(this));
        bindSwitch(R.id.sw_lock_screen, PreferenceHelper.isLockScreenEnable(this));
        bindSwitch(R.id.sw_daily_notification,
                PreferenceHelper.getBooleanSPR(BaseApplication.KEY_DAILY_NOTIFICATION, this));
        bindSwitch(R.id.sw_ongoing_notification,
                PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this));
        bindSwitch(R.id.sw_current_location,
                PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this));
        bindSwitch(R.id.sw_fahrenheit, WeatherFormatter.isFahrenheit(this));
        bindSwitch(R.id.sw_time_format_12h, WeatherFormatter.isTwelveHourFormat(this));
        bindSwitch(R.id.sw_full_address, WeatherFormatter.isShowFullAddress(this));

        // one choice per unit, in WindSpeed's order; the default unit is km/h as its readers have it
        RadioGroup windSpeedUnits = (RadioGroup) findViewById(R.id.rg_wind_speed_unit);
        String unit = SharedPreference.getString(this, KEY_WIND_SPEED_UNIT, WindSpeed.Kmh.toString());
        List<String> names = WindSpeed.getList(this);
        for (int i = 0; i < names.size(); i++) {
            RadioButton button = new RadioButton(this);
            // Ids are the index plus one, so the first unit (index 0) gets id 1; they are looked
            // up only inside this group, and none is -1, the id RadioGroup reports for no
            // selection.
            button.setId(i + 1);
            button.setText(names.get(i));
            // The tag holds the enum constant, whose toString() is both what is saved on a change
            // and what the saved unit is compared with below.
            button.setTag(WindSpeed.values()[i]);
            windSpeedUnits.addView(button);
            // When the saved text matches no constant, no button starts checked.
            if (WindSpeed.values()[i].toString().equals(unit)) {
                windSpeedUnits.check(button.getId());
            }
        }
        // Set after the loop, so the check() above neither saves the unit again nor calls
        // onWeatherDataUpdated.
        windSpeedUnits.setOnCheckedChangeListener(this);
    }

    private void bindSwitch(int id, boolean checked) {
        CompoundButton button = (CompoundButton) findViewById(id);
        // setChecked comes before the listener; the other order would fire onCheckedChanged with
        // the stored value on every opening and, for the daily switch, reschedule the alarm each
        // time.
        button.setChecked(checked);
        button.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch bound in onCreate has a case here; any other id falls through and nothing is
        // saved.
        switch (buttonView.getId()) {
            case R.id.sw_weather_news:
                WeatherNewsSettings.setWeatherNewsEnabled(this, isChecked);
                break;
            case R.id.sw_lock_screen:
                PreferenceHelper.setLockScreenEnable(this, isChecked);
                break;
            case R.id.sw_daily_notification:
                // Saved before scheduling; BaseApplication.onCreate reads this same key to
                // schedule the alarm again on the next start.
                PreferenceHelper.saveBooleanSPR(BaseApplication.KEY_DAILY_NOTIFICATION, isChecked, this);
                if (isChecked) {
                    BaseApplication.scheduleDailyNotification(this);
                } else {
                    BaseApplication.cancelDailyNotification(this);
                }
                break;
            case R.id.sw_ongoing_notification:
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", isChecked, this);
                // on: LocationService's detection schedules the 30-minute refresh and posts the
                // notification; off: NotificationService removes it
                startService(new Intent(this, isChecked ? LocationService.class : NotificationService.class));
                break;
            case R.id.sw_current_location:
                PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", isChecked, this);
                break;
            case R.id.sw_fahrenheit:
                // Stored as the text "true" or "false" through saveStringKey, not as a boolean
                // like the other switches.
                PreferenceHelper.saveStringKey(WeatherFormatter.KEY_TEMPERATURE, String.valueOf(isChecked), this);
                WeatherFormatter.onWeatherDataUpdated(this);
                break;
            case R.id.sw_time_format_12h:
                PreferenceHelper.saveBooleanSPR(WeatherFormatter.KEY_TIME_FORMAT_12H, isChecked, this);
                WeatherFormatter.onWeatherDataUpdated(this);
                break;
            case R.id.sw_full_address:
                // Unlike the unit and time-format switches, this one only saves and does not call
                // onWeatherDataUpdated.
                PreferenceHelper.saveBooleanSPR(WeatherFormatter.KEY_SHOW_FULL_ADDRESS, isChecked, this);
                break;
        }
    }

    /** The chosen wind speed unit, stored as WindSpeed's name. */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton button = (RadioButton) group.findViewById(checkedId);
        // A cleared selection passes -1, which matches no button here, so nothing is saved.
        if (button != null) {
            SharedPreference.setString(this, KEY_WIND_SPEED_UNIT, button.getTag().toString());
            WeatherFormatter.onWeatherDataUpdated(this);
        }
    }
}
