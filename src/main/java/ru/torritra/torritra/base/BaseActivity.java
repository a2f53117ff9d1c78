/*
 * Gives every screen a shared setup: onCreate inflates the subclass layout, wires the toolbar,
 * then calls initContent. A rotation to landscape hides the action bar and goes fullscreen, and a
 * rotation to portrait undoes it. setSensorLandscape and lockPortrait pin an orientation and set
 * orientationMode, and the sensor listener steps that mode forward as the device is physically
 * turned. Once the device has been turned to match and then back, the listener releases the lock
 * and disables itself. Keep-screen-on is set on create and resume and cleared on pause.
 */
package ru.torritra.torritra.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.HashMap;

import ru.torritra.torritra.MainActivity;
import ru.torritra.torritra.R;

/**
 * Базовая Activity.
 *
 * Настраивает тулбар с возвратом на главный экран, включает полноэкранный режим
 * в альбомной ориентации и следит за поворотом устройства после смены ориентации.
 */
public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * Created on first lookup, keyed by view id. It lives as long as the activity, so it assumes
	 * the content view is set once.
	 */
	private HashMap<Integer, View> viewCache;
	private Toast toast;
	private OrientationEventListener orientationListener;
	/**
	 * The lock phase the sensor callback acts on. Null means no lock is being tracked and events
	 * are ignored; 0 and 1 belong to the landscape lock, 2 and 3 to the portrait lock.
	 */
	private Integer orientationMode;

	/**
	 * Must run after setContentView, because the layout has to contain both toolbar ids. The
	 * navigation button starts a new MainActivity and finishes this screen instead of popping the
	 * back stack.
	 */
	private void setupToolbar() {
		setSupportActionBar((MaterialToolbar) findCachedView(R.id.app_main_toolbar));
		((TextView) findCachedView(R.id.app_main_toolbar_title))
			.setText(getTitleText());
		((MaterialToolbar) findCachedView(R.id.app_main_toolbar))
			.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getApplicationContext(), MainActivity.class));
					finish();
				}
			});
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@SuppressWarnings("SameParameterValue")
	public final void setOrientationMode(Integer orientationMode) {
		this.orientationMode = orientationMode;
	}

	@SuppressWarnings("SameParameterValue")
	public final void startOrientationListener(boolean enable) {
		orientationListener = new OrientationEventListener(BaseActivity.this,
			SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				if (orientationMode == null) {
					return;
				}

				// 0 и 2: ориентация зафиксирована, ждём, пока устройство повернут так же;
				// 1 и 3: снимаем фиксацию, когда устройство повернут обратно
				switch (orientationMode) {

					case 0:
						// Waiting after setSensorLandscape: a reading inside either sideways band
						// (e.g. 90 or 270 degrees) means the device is now held in landscape, so
						// the phase moves to 1.
						if ((60 <= orientation && 120 >= orientation)
							|| (240 <= orientation && 300 >= orientation)) {
							orientationMode = 1;
						}
						break;
					case 1:
						// Landscape is released only when the device comes back near upright, at
						// 40 degrees or less or 320 or more. For example, 350 unlocks and 200
						// keeps the lock. Disabling the listener stops further sensor callbacks
						// until a lock method re-enables it.
						if (!((40 < orientation && 320 > orientation))) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
							orientationMode = null;
							if (orientationListener != null) {
								orientationListener.disable();
							}
						}
						break;
					case 2:
						// Waiting after lockPortrait: a reading between 300 and 359 or between 0
						// and 45 means the device is held upright, so the phase moves to 3.
						if ((300 <= orientation && 359 >= orientation)
							|| (0 <= orientation && 45 >= orientation)) {
							orientationMode = 3;
						}
						break;
					case 3:
						// Portrait is released only when the device is turned sideways again, into
						// 240–300 or 60–130 degrees. For example, 100 unlocks and 180 returns with
						// the lock kept.
						if (!(240 <= orientation && 300 >= orientation)
							&& !(60 <= orientation && 130 >= orientation)) {
							return;
						}
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						orientationMode = null;
						if (orientationListener != null) {
							orientationListener.disable();
						}
						break;

					default:
						break;
				}
			}
		};
		if (enable && orientationListener != null) {
			orientationListener.enable();
		}
	}

	public abstract int getLayoutResId();

	public abstract String getTitleText();

	public abstract void initContent();

	/**
	 * A null result is stored, but the get returns null again, so a missing id is looked up on
	 * every call. Only found views are effectively cached.
	 */
	public View findCachedView(int id) {
		if (viewCache == null) {
			viewCache = new HashMap<>();
		}

		View result = viewCache.get(id);
		if (result == null) {
			result = findViewById(id);
			viewCache.put(id, result);
		}
		return result;
	}

	public void enterFullscreen() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		// The action bar is hidden first, then the window switches to fullscreen by adding
		// FULLSCREEN and dropping FORCE_NOT_FULLSCREEN.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		// The toast is kept in a field so that the next configuration change can cancel it before
		// a new one shows.
		toast = Toast.makeText(getBaseContext(), getString(R.string.msg_disable_fullscreen_mode),
			Toast.LENGTH_LONG);
		if (toast != null) {
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
		}
		if (toast != null) {
			toast.show();
		}
	}

	public void exitFullscreen() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().show();
		}
		// Mirrors enterFullscreen with the two flags swapped. It does not cancel the hint toast;
		// onConfigurationChanged does that.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
	public final OrientationEventListener getOrientationListener() {
		return orientationListener;
	}

	public final Integer getOrientationMode() {
		return orientationMode;
	}

	@SuppressLint("SourceLockedOrientationActivity")
	public final void lockPortrait() {
		// Phase 2 makes the listener wait until the device is upright and then turned sideways
		// again before it lets the sensor choose. An existing listener is re-enabled rather than
		// rebuilt.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		orientationMode = 2;
		if (orientationListener == null) {
			startOrientationListener(true);
		} else {
			orientationListener.enable();
		}
	}

	@SuppressWarnings("WeakerAccess")
	@SuppressLint("SourceLockedOrientationActivity")
	public final void setSensorLandscape() {
		// SENSOR_LANDSCAPE lets either landscape side be used. Phase 0 starts the landscape
		// release sequence.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		orientationMode = 0;
		if (orientationListener == null) {
			startOrientationListener(true);
		} else {
			orientationListener.enable();
		}
	}

	@Override
	public void onBackPressed() {
		final Resources resources = getResources();
		// In landscape, Back does not leave the screen. It forces portrait instead, so a second
		// press is needed to go back.
		if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			lockPortrait();
		} else {
			super.onBackPressed();
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (toast != null) {
			toast.cancel();
		}
		// Other orientation values leave the window flags as they are.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			enterFullscreen();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			exitFullscreen();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Zero animation ids remove the enter transition.
		overridePendingTransition(0, 0);
		setContentView(getLayoutResId());
		// The flag is added here and again in onResume, and removed in onPause.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setupToolbar();
		// Runs last, so subclasses see the layout and toolbar already in place.
		initContent();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops sensor delivery. An enabled listener would otherwise keep calling back into a
		// destroyed activity.
		if (orientationListener != null) {
			orientationListener.disable();
		}
	}

}
